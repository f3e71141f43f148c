/*
 * Extracts six normalized clipping planes from the product of a projection matrix and a view
 * matrix, so that volumes can be tested against them. update must run before any plane is read: it
 * stores the view, forms clip = projection * view, and calls setPlane once for each bound.
 * IVolume.insideFrustum reads the planes through getPlane, looping up to NUM_PLANES.
 */
package com.ixledex.visibility;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;

/**
 * The six planes bounding what a view sees, in world space, with their normals pointing inward.
 * The planes are ordered left, right, bottom, top, far, near.
 */
public final class Frustum {

	/**
	 * IVolume.insideFrustum loops up to this count, so it must match the length of the planes
	 * array.
	 */
	static final int NUM_PLANES = 6;

	private final Plane[] planes = new Plane[NUM_PLANES];
	private final Mat4x4 view = new Mat4x4();
	private final Mat4x4 clip = new Mat4x4();

	public Frustum() {
		for (int i = 0; i < NUM_PLANES; i++) {
			planes[i] = new Plane();
		}
	}

	/** @return the plane of the given index: 0 left, 1 right, 2 bottom, 3 top, 4 far, 5 near. */
	public Plane getPlane(int index) {
		return planes[index];
	}

	/** @return out, set to the view (look-at) matrix the frustum was built from. */
	public Mat4x4 getView(Mat4x4 out) {
		return out.set(view);
	}

	/** Copies the other frustum. */
	public void set(Frustum other) {
		for (int i = 0; i < NUM_PLANES; i++) {
			planes[i].set(other.planes[i]);
		}
		view.set(other.view);
		clip.set(other.clip);
	}

	/** Sets the plane from the row sum row3 + sign * row of the clip matrix, normalized. */
	private void setPlane(int index, int row, float sign) {
		final float[] m = clip.m;
		// The clip matrix is indexed column by column: row r is m[r], m[4+r], m[8+r], m[12+r], so
		// m[3], m[7], m[11], m[15] is the w row.
		final float a = m[3] + sign * m[row];
		final float b = m[7] + sign * m[4 + row];
		final float c = m[11] + sign * m[8 + row];
		final float d = m[15] + sign * m[12 + row];
		final float length = MathFunc.sqrt(a * a + b * b + c * c);
		// A degenerate row gives an all-zero plane instead of a division by zero; every distance
		// to that plane is then 0, which insideFrustum never counts as outside.
		final float inv = length == 0f ? 0f : 1f / length;
		planes[index].set(a * inv, b * inv, c * inv, d * inv);
	}

	/**
	 * Builds the planes of the frustum that the projection gives from the view (look-at) matrix.
	 */
	public void update(Mat4x4 projection, Mat4x4 view) {
		// Kept as a copy so that getView can return it later.
		this.view.set(view);
		clip.multiply(projection, view);
		// A point p lies inside when -w <= x, y, z <= w for (x, y, z, w) = clip * p.
		setPlane(0, 0, 1f);
		setPlane(1, 0, -1f);
		setPlane(2, 1, 1f);
		setPlane(3, 1, -1f);
		// The far plane is w - z and the near plane w + z, which is why far comes before near in
		// the index order.
		setPlane(4, 2, -1f);
		setPlane(5, 2, 1f);
	}

	/** Builds the planes from the projection and the modelview of the view. */
	public void update(View view) {
		update(view.projection.getMatrix(), view.modelview.getMatrix());
	}

}
