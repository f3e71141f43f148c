/*
 * A mutable OrientedVolume whose volume and matrix can be overwritten through internalSet, so one
 * object can stand for each placed volume in turn during a walk instead of one object being
 * allocated per node.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * An oriented volume that can be set again and again, so that one instance serves a whole
 * traversal.
 */
@SuppressWarnings("rawtypes")
public final class MOrientedVolume extends OrientedVolume {

	public MOrientedVolume() {
		super();
	}

	/**
	 * Places the volume by the matrix. The volume is kept as given (an oriented volume is not
	 * unwrapped) and the matrix is copied.
	 */
	@SuppressWarnings("unchecked")
	public void internalSet(IVolume<?> volume, Mat4x4 matrix) {
		// Unlike OrientedVolume.of, a nested oriented volume is not multiplied out, and the volume
		// is held by reference, not copied.
		this.volume = volume;
		this.matrix.set(matrix);
	}

}
