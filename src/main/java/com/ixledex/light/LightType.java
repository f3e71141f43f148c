/*
 * Classifies a light as directional, positional or spot, with predicates under which spot lights
 * also count as positional.
 */
package com.ixledex.light;

/**
 * Kinds of lights.
 */
public enum LightType {
	/** Light from an infinitely far direction, like the sun. */
	Directional,
	/** Light from a point, in every direction. */
	Positional,
	/** Light from a point, in a cone. */
	Spot;

	public final boolean isDirectional() {
		return this == Directional;
	}

	/** True for the lights that have a position: {@link #Positional} and {@link #Spot}. */
	public final boolean isPositional() {
		return this != Directional;
	}

	public final boolean isSpot() {
		return this == Spot;
	}
}
