package collada;

import com.ixledex.light.LightProperty;

/**
 * Maps each LightProperty ordinal to a dense case number from 1 to 14, so a switch over the enum
 * can jump on a plain int. Ordinals with no entry stay 0 and fall to the default branch.
 */
public final class LightPropertySwitchMap2 {

	public static final int[] $SwitchMap$com$ixledex$light$LightProperty = new int[LightProperty.values().length];

	static {
		// Each entry sits in its own try so that a constant missing from LightProperty at run time
		// leaves only its slot at 0 instead of failing the whole class initialization.
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.positionOrDirection.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.positionOrDirectionMv.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.ambient.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.color.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.diffuse.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.specular.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.shininess.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.exponentialAttenuation.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.linearAttenuation.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.spotCutoff.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.spotDirection.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.spotDirectionMv.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.spotExponent.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$light$LightProperty[LightProperty.screenProj.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
	}

}
