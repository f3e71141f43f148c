/*
 * Declares copy-out and replace access to a Transform, and builds transform() from those two calls
 * as read, modify, write.
 */
package com.ixledex.math;

/**
 * An object placed by a {@link Transform}.
 */
public interface ITransformable {
	/**
	 * Copies the transform of this object into out.
	 * 
	 * @return out
	 */
	Transform getTransform(Transform out);
	
	/**
	 * Replaces the transform of this object.
	 */
	void setTransform(Transform transform);
	
	/**
	 * Applies a transform in the local frame of this object, after its own.
	 */
	default void transform(Transform transform) {
		// The copy goes into a new Transform, so the object's own transform changes only at the
		// setTransform call, after the two transforms are composed.
		Transform current = getTransform(new Transform());
		current.transform(transform);
		setTransform(current);
	}
}
