package com.ixledex.physics;

/**
 * Receives every hit of a ray or convex sweep test.
 */
public interface ITestResultCallback {

	/**
	 * Called from the native side for each hit; the result object is reused for the next hit, so it
	 * must not be kept after the call.
	 */
	public void result(TestResult result);
}
