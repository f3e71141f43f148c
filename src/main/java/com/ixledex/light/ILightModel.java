package com.ixledex.light;

import com.ixledex.visibility.IVolume;

/**
 * The lighting model of a renderer: takes the properties it needs from lights.
 */
public interface ILightModel extends ILightPropertyReceiver {

	/**
	 * Intensity of the light at the volume, to rank the lights of an object.
	 */
	float getLightIntensityAt(ILight light, IVolume<?> volume);

	/**
	 * Maximum number of lights the model takes at once.
	 */
	int getMaxNumLights();

	/**
	 * Takes the properties of a light.
	 *
	 * @param modelview true for positions and directions in modelview space.
	 * @return false when the light lacks a needed property or does not fit the model.
	 */
	boolean setLightProperties(ILight light, boolean modelview);
}
