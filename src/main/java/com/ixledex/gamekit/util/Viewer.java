/*
 * Implements IMovable by delegating the transform to a wrapped ITransformable, which is its own
 * Transform by default, and keeps a speed vector that it stores and copies but does not apply.
 * getLookAt and setLookAt convert between that transform and a view matrix, keeping scale out of
 * the view and preserving it when the view changes. getVolume places the bounds in world space by
 * the same transform.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

/**
 * A movable point of view: a transform (its own, or that of a wrapped object), a bounding volume
 * carried along with it, and a speed. The view looks from the position of the transform along its
 * orientation.
 */
public class Viewer implements IMovable {

	private final IBoundable bounds;

	private final ITransformable transformable;

	private final Vec3 speed = new Vec3();

	/**
	 * A viewer with its own transform, at the origin.
	 * 
	 * @param bounds the volume of the viewer, in its own space
	 */
	public Viewer(IBoundable bounds) {
		// Starts at the origin, because a new Transform becomes the wrapped object.
		this(bounds, new Transform());
	}

	/**
	 * A viewer that moves the given object.
	 * 
	 * @param bounds the volume of the viewer, in its own space
	 */
	public Viewer(IBoundable bounds, ITransformable transformable) {
		// Rejected because every transform method dereferences it; bounds may be null, and then
		// getVolume returns null.
		if (transformable == null) {
			throw new IllegalArgumentException();
		}
		this.bounds = bounds;
		this.transformable = transformable;
	}

	@Override
	public Transform getTransform(Transform out) {
		return transformable.getTransform(out);
	}

	@Override
	public void setTransform(Transform transform) {
		transformable.setTransform(transform);
	}

	@Override
	public Mat4x4 getLookAt(Mat4x4 result) {
		// Works on a fresh Transform filled by getTransform, so clearing the scale only affects
		// the view matrix.
		final Transform t = getTransform(new Transform());
		// the view is built from position and rotation only
		t.setScale(null);
		return t.getLookAtMatrix(result);
	}

	/**
	 * Places the viewer at the given view, keeping its scale.
	 */
	@Override
	public void setLookAt(Mat4x4 lookAt) {
		final Transform t = getTransform(new Transform());
		// Scale and its rotation are saved before setLookAtMatrix and restored after it, so moving
		// the view never changes the viewer's size or shape.
		final Vec3 scale = t.getScale(new Vec3());
		final Quat scaleRotate = t.getScaleRotate(new Quat());
		// setLookAtMatrix resets the scale
		t.setLookAtMatrix(lookAt);
		t.setScale(scale);
		t.setScaleRotate(scaleRotate);
		// The result is written back through setTransform, so a wrapped object receives the new
		// placement.
		setTransform(t);
	}

	@Override
	public Vec3 getSpeed(Vec3 out) {
		// Both the getter and setSpeed copy values, so callers never share the internal vector.
		out.set(speed);
		return out;
	}

	@Override
	public void setSpeed(Vec3 speed) {
		this.speed.set(speed);
	}

	/**
	 * The volume of the viewer; unless an oriented volume is asked for, it is placed by the
	 * transform of the viewer.
	 */
	@Override
	public IVolume<?> getVolume(int options) {
		if (bounds == null) {
			return null;
		}
		final IVolume<?> volume = bounds.getVolume(VolumeOptions.withOrientedFlag(options));
		if (volume == null || VolumeOptions.hasOrientedFlag(options)) {
			return volume;
		}
		// Uses the full transform matrix, scale included, unlike getLookAt, which drops the scale.
		return OrientedVolume.of(volume, getTransform(new Transform()).getMatrix(new Mat4x4()));
	}
}
