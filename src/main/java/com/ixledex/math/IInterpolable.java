package com.ixledex.math;

/**
 * A value that can be set between two others.
 */
public interface IInterpolable<T> {
	/**
	 * Sets this value between a and b: a for t = 0, b for t = 1.
	 * 
	 * @return this value
	 */
	T interpolate(T a, T b, float t);
}
