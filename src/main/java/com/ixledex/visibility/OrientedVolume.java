/*
 * Wraps a local volume with a 4x4 matrix and answers plane queries by moving the plane into local
 * space rather than the volume into world space. extent builds the local plane from the transposed
 * matrix and hands it to Volumes.extent, which dispatches on the kind of the local volume;
 * Volumes.toAxisAligned reads the matrix when it converts. The static of factories build instances
 * and flatten nesting by multiplying the matrices. The arithmetic methods blend the local volumes
 * and the sixteen matrix entries separately, so all operands must wrap the same kind of volume.
 */
package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;

/**
 * A volume placed by a matrix: the volume is given in its own (local) space and the matrix takes
 * it into the space of the caller. All tests are exact, since a plane can be taken into the local
 * space of the volume instead of the volume into the space of the plane.
 * 
 * @param <V> the local volume
 */
public class OrientedVolume<V extends IVolume<V>> implements IVolume<OrientedVolume<V>> {

	/**
	 * Held by reference: the factories and constructors do not copy it, so changes to the wrapped
	 * volume show through.
	 */
	protected V volume;
	/**
	 * Filled by copying, so a caller may reuse its own matrix afterwards.
	 */
	protected final Mat4x4 matrix = new Mat4x4();

	protected OrientedVolume() {
		matrix.setIdentity();
	}

	/** Copies the matrix. */
	protected OrientedVolume(V volume, Mat4x4 matrix) {
		this.volume = volume;
		this.matrix.set(matrix);
	}

	/**
	 * Places the volume by the matrix; the matrix is copied. An oriented volume gets the product
	 * of both matrices, so the result never nests.
	 * 
	 * @param matrix the placement, or null for none (identity)
	 * @return the oriented volume; the volume itself for a null matrix, null for a null volume
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IVolume<?> of(IVolume<?> volume, Mat4x4 matrix) {
		// A null matrix means no placement, so the bare volume is returned; a null volume comes
		// back as null.
		if (volume == null || matrix == null) {
			return volume;
		}
		if (volume instanceof OrientedVolume) {
			final OrientedVolume<?> oriented = (OrientedVolume<?>) volume;
			// The new matrix times the inner one: the inner placement applies first, and the
			// result wraps the innermost volume directly, so wrappers never nest.
			final Mat4x4 product = new Mat4x4().multiply(matrix, oriented.matrix);
			return new OrientedVolume(oriented.volume, product);
		}
		return new OrientedVolume(volume, matrix);
	}

	/** Places the volume by the current transform of the object. */
	public static IVolume<?> of(IVolume<?> volume, ITransformable transformable) {
		// A fresh Transform receives the object's transform once, so later changes to the object
		// are not followed.
		return of(volume, transformable.getTransform(new Transform()));
	}

	/**
	 * Places the volume by the matrix of the transform.
	 * 
	 * @param transform the placement, or null for none (identity)
	 */
	public static IVolume<?> of(IVolume<?> volume, Transform transform) {
		return transform == null ? volume : of(volume, transform.getMatrix(new Mat4x4()));
	}

	@Override
	public OrientedVolume<V> addScale(IVolume<?> a, IVolume<?> b, float k) {
		final OrientedVolume<?> oa = (OrientedVolume<?>) a;
		final OrientedVolume<?> ob = (OrientedVolume<?>) b;
		volume.addScale(oa.volume, ob.volume, k);
		for (int i = 0; i < 16; i++) {
			// Entry by entry, so the blended matrix need not be a rotation plus translation and
			// may shear or scale.
			matrix.m[i] = oa.matrix.m[i] + ob.matrix.m[i] * k;
		}
		return this;
	}

	@Override
	public OrientedVolume<V> clone() {
		// Copies the local volume deeply, unlike the factories.
		return new OrientedVolume<V>(volume.clone(), matrix);
	}

	@Override
	public float distanceToPlane(Plane plane, boolean near) {
		return extent(plane.getA(), plane.getB(), plane.getC(), plane.getD(), !near);
	}

	/**
	 * The smallest (max false) or largest (max true) value of a*x + b*y + c*z + d over the placed
	 * volume. For a local point p the value is n.(M p) + d, which is the local plane
	 * (M^T n).p + (n.t + d).
	 */
	final float extent(float a, float b, float c, float d, boolean max) {
		final float[] m = matrix.m;
		// la, lb and lc are the columns of the 3x3 part dotted with the normal, which is M^T n; ld
		// adds the translation column. Example: a pure translation by (5,0,0) with the plane
		// (1,0,0,0) gives the local plane (1,0,0,5), so a local extent of 1 becomes 6.
		final float la = a * m[0] + b * m[1] + c * m[2];
		final float lb = a * m[4] + b * m[5] + c * m[6];
		final float lc = a * m[8] + b * m[9] + c * m[10];
		final float ld = a * m[12] + b * m[13] + c * m[14] + d;
		// Volumes.extent has no constant term, so ld is added afterwards.
		return Volumes.extent(volume, la, lb, lc, max) + ld;
	}

	/**
	 * The axis-aligned volume of the same kind that holds the placed volume: the exact bounds for
	 * a box and a sphere; for an upright cylinder or capsule kept upright by the matrix, the
	 * exact bounds as well; otherwise the cylinder or capsule around the axis-aligned box.
	 */
	@SuppressWarnings("unchecked")
	public V getAxisAlignedVolume() {
		return (V) Volumes.toAxisAligned(volume, matrix);
	}



	@Override
	public float getVolume() {
		// The matrix scales the content by its determinant.
		return volume.getVolume() * MathFunc.abs(matrix.determinant3x3());
	}

	@Override
	public OrientedVolume<V> interpolate(IVolume<?> a, IVolume<?> b, float t) {
		final OrientedVolume<?> oa = (OrientedVolume<?>) a;
		final OrientedVolume<?> ob = (OrientedVolume<?>) b;
		volume.interpolate(oa.volume, ob.volume, t);
		for (int i = 0; i < 16; i++) {
			// Same linear blend as the local volume: t = 0 gives a's matrix and t = 1 gives b's.
			matrix.m[i] = oa.matrix.m[i] + (ob.matrix.m[i] - oa.matrix.m[i]) * t;
		}
		return this;
	}

	@Override
	public OrientedVolume<V> subtract(IVolume<?> a, IVolume<?> b) {
		final OrientedVolume<?> oa = (OrientedVolume<?>) a;
		final OrientedVolume<?> ob = (OrientedVolume<?>) b;
		volume.subtract(oa.volume, ob.volume);
		for (int i = 0; i < 16; i++) {
			matrix.m[i] = oa.matrix.m[i] - ob.matrix.m[i];
		}
		return this;
	}

	@Override
	public String toString() {
		return "OrientedVolume(" + volume + ", " + matrix + ")";
	}

}
