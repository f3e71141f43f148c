/*
 * Defines what every bounding volume shares: arithmetic on the parameters for blending, and a
 * signed distance to a plane. Implementations supply distanceToPlane, and the default
 * insideFrustum and intersectTest are built only from it.
 */
package com.ixledex.visibility;

import com.ixledex.math.Plane;

/**
 * A bounding volume. The arithmetic methods (interpolate, subtract, addScale) work on the
 * parameters of the volume, one by one, and write into this volume; their operands must be
 * volumes of the same kind as this one.
 * 
 * @param <T> the implementing volume
 */
public interface IVolume<T extends IVolume<T>> {

	/**
	 * Sets this volume to a + b * k.
	 * 
	 * @return this volume
	 */
	T addScale(IVolume<?> a, IVolume<?> b, float k);

	T clone();

	/**
	 * The signed distance of the volume to the plane: of its point nearest to the back side of the
	 * plane when near is true, or of its point farthest in front of the plane otherwise. The
	 * distance is measured like {@link Plane#distance}, so it is a true distance when the plane's
	 * normal has unit length.
	 */
	float distanceToPlane(Plane plane, boolean near);

	/** @return the content of the volume, in cubic units. */
	float getVolume();

	/** @return false when the volume lies wholly outside the frustum. */
	default boolean insideFrustum(Frustum frustum) {
		for (int i = 0; i < Frustum.NUM_PLANES; i++) {
			// near false gives the point farthest in front of the plane; if even that point lies
			// behind a plane whose normal points inward, the whole volume is outside. The test is
			// conservative: a volume that lies outside the frustum but not wholly behind any
			// single plane still passes.
			if (distanceToPlane(frustum.getPlane(i), false) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets this volume to a + (b - a) * t.
	 * 
	 * @return this volume
	 */
	T interpolate(IVolume<?> a, IVolume<?> b, float t);

	/**
	 * @return {@link IntersectTest#Inside} when the volume lies wholly in front of the plane,
	 *         {@link IntersectTest#Outside} when wholly behind it, {@link IntersectTest#Intersect}
	 *         otherwise.
	 */
	default IntersectTest intersectTest(Plane plane) {
		// near true gives the point deepest behind the plane; if that point is on or in front of
		// it, every point is, so touching at distance 0 counts as Inside.
		if (distanceToPlane(plane, true) >= 0) {
			return IntersectTest.Inside;
		}
		// Reached only when some point is behind the plane; if even the farthest front point is
		// behind, nothing is in front.
		if (distanceToPlane(plane, false) < 0) {
			return IntersectTest.Outside;
		}
		return IntersectTest.Intersect;
	}

	/**
	 * Sets this volume to a - b.
	 * 
	 * @return this volume
	 */
	T subtract(IVolume<?> a, IVolume<?> b);

}
