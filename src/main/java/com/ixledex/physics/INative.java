package com.ixledex.physics;

/**
 * A Java wrapper that owns native memory of the physics library; destroy releases it.
 */
public interface INative {

	/**
	 * Releases the native object. Calling it again does nothing.
	 */
	public void destroy();
}
