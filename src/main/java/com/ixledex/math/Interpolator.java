/*
 * Provides static linear interpolation for floats and ints, both computed as a + (b - a) * t.
 */
package com.ixledex.math;

/**
 * Linear interpolation of numbers.
 */
public final class Interpolator {
	private Interpolator() {}
	
	
	/**
	 * Returns the value between a and b: a for t = 0, b for t = 1; t outside [0, 1] extrapolates.
	 */
	public static float interpolate(float a, float b, float t) {
		return a + (b - a) * t;
	}
	
	/**
	 * Returns the value between a and b, rounded to the nearest int: a for t = 0, b for t = 1.
	 */
	public static int interpolate(int a, int b, float t) {
		// The int difference is scaled as a float and then rounded: a = 0, b = 3, t = 0.5 gives
		// 1.5, which rounds to 2.
		return Math.round(a + (b - a) * t);
	}
}
