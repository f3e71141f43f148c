/*
 * Maps light property constants to case numbers 1 to 14, in the order listed, for use in switch
 * statements. The table is indexed by enum ordinal. Each assignment sits in its own try block, so
 * a constant absent at run time keeps the value 0 and the rest of the table is still filled.
 */
package collada;

import com.ixledex.light.LightProperty;

public final class LightPropertySwitchMap2 {

	/**
	 * One slot per constant, so any ordinal indexes safely. Properties not listed here map to 0.
	 */
	public static final int[] LIGHT_PROPERTY_CASES = new int[LightProperty.values().length];

	static {
		try {
			// A NoSuchFieldError means the constant does not exist at run time. The error is
			// ignored, so the remaining assignments still run.
			LIGHT_PROPERTY_CASES[LightProperty.positionOrDirection.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.positionOrDirectionMv.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.ambient.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.color.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.diffuse.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.specular.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.shininess.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.exponentialAttenuation.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.linearAttenuation.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.spotCutoff.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.spotDirection.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.spotDirectionMv.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.spotExponent.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			LIGHT_PROPERTY_CASES[LightProperty.screenProj.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
	}

}
