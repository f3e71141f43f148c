package com.ixledex.light;

/**
 * Takes the properties a light hands out with {@link ILight#getProperty(ILightPropertyReceiver, LightProperty)}.
 */
public interface ILightPropertyReceiver {

	/**
	 * Takes one property; unused components are 0.
	 *
	 * @return false when the property is not taken.
	 */
	boolean setLightProperty(LightProperty property, float a, float b, float c, float d);
}
