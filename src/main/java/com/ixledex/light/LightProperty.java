package com.ixledex.light;

/**
 * The properties a light hands to an {@link ILightPropertyReceiver}, each as up to four floats.
 */
public enum LightProperty {
	/** Color of the ambient term: r, g, b. */
	ambient,
	/** Color of the diffuse term: r, g, b. */
	diffuse,
	/** Color of the specular term: r, g, b. */
	specular,
	/** Single color of the light, for the diffuse and specular terms: r, g, b. */
	color,
	/** Shininess of the specular term. */
	shininess,
	/** Position (w = 1) or direction (w = 0) in world space. */
	positionOrDirection,
	/** Position (w = 1) or direction (w = 0) in modelview space. */
	positionOrDirectionMv,
	/** Spot direction in world space. */
	spotDirection,
	/** Spot direction in modelview space. */
	spotDirectionMv,
	/** Half angle of the spot cone in degrees, 180 for none. */
	spotCutoff,
	/** Spot exponent. */
	spotExponent,
	/** Factor for {@link LightAttenuationFunction#linear}. */
	linearAttenuation,
	/** Constant, linear and quadratic factors for {@link LightAttenuationFunction#exponential}. */
	exponentialAttenuation,
	/** Rectangle of the screen the light reaches: x, y, width, height in normalized device coordinates. */
	screenProj
}
