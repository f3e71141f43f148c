/*
 * Models an axis-aligned box as two mutable corner vectors owned by the box. The constructor and
 * set copy their inputs, so the box never shares the vectors passed in, while getMin and getMax
 * expose the owned corners for in-place edits. The arithmetic and interpolation methods write into
 * this box corner by corner from two other boxes, so one instance can be reused per frame. Plane
 * distances come from extent, which picks per axis the coordinate that minimises or maximises the
 * plane's linear part.
 */
package com.ixledex.visibility;

import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * An axis-aligned box given by its min and max corners.
 */
public final class Box implements IVolume<Box>, IData<Box> {

	private final Vec3 min;
	private final Vec3 max;

	/** Copies the corners. */
	public Box(Vec3 min, Vec3 max) {
		this.min = new Vec3().set(min);
		this.max = new Vec3().set(max);
	}

	/** A box of zero size at the origin. */
	public static Box empty() {
		return new Box(Vec3.ZERO, Vec3.ZERO);
	}

	/**
	 * A box whose min corner is at +infinity and max corner at -infinity, so that growing it with
	 * min/max over points gives their bounds.
	 */
	public static Box notInitialized() {
		return new Box(Vec3.MAX_VALUE, Vec3.MIN_VALUE);
	}

	@Override
	public Box addScale(IVolume<?> a, IVolume<?> b, float k) {
		// The casts throw ClassCastException if either volume is not a Box, so volume kinds cannot
		// be mixed.
		final Box ba = (Box) a;
		final Box bb = (Box) b;
		min.addScale(ba.min, bb.min, k);
		max.addScale(ba.max, bb.max, k);
		return this;
	}

	@Override
	public Box clone() {
		return new Box(min, max);
	}

	@Override
	public float distanceToPlane(Plane plane, boolean near) {
		// Passing !near makes extent return the largest value when the far side is wanted. With a
		// = 1, b = c = 0, getD() = -5 and a box spanning 0 to 2 in x, near gives 0 - 5 = -5 and
		// far gives 2 - 5 = -3.
		return extent(plane.getA(), plane.getB(), plane.getC(), !near) + plane.getD();
	}

	/** The smallest (max false) or largest (max true) value of a*x + b*y + c*z over the box. */
	float extent(float a, float b, float c, boolean max) {
		final Vec3 lo = this.min;
		final Vec3 hi = this.max;
		if (max) {
			// On each axis, a non-negative coefficient peaks at the max coordinate and a negative
			// one at the min. Summing these gives the value at the extreme corner without testing
			// all eight corners. For example, a = -1 over x in [0, 2] contributes -1 * 0 = 0 to
			// the maximum.
			return (a >= 0 ? a * hi.x : a * lo.x) + (b >= 0 ? b * hi.y : b * lo.y) + (c >= 0 ? c * hi.z : c * lo.z);
		}
		return (a >= 0 ? a * lo.x : a * hi.x) + (b >= 0 ? b * lo.y : b * hi.y) + (c >= 0 ? c * lo.z : c * hi.z);
	}


	/** @return out, set to the centre of the box. */
	public Vec3 getCenter(Vec3 out) {
		return out.set((min.x + max.x) * 0.5f, (min.y + max.y) * 0.5f, (min.z + max.z) * 0.5f);
	}

	/** @return the max corner itself, not a copy. */
	public Vec3 getMax() {
		return max;
	}

	/** @return the min corner itself, not a copy. */
	public Vec3 getMin() {
		return min;
	}

	/** @return out, set to the edge lengths of the box. */
	public Vec3 getSize(Vec3 out) {
		return out.subtract(max, min);
	}

	@Override
	public float getVolume() {
		final float dx = max.x - min.x;
		final float dy = max.y - min.y;
		final float dz = max.z - min.z;
		// An inverted (not initialized) box holds nothing.
		if (dx < 0 || dy < 0 || dz < 0) {
			return 0;
		}
		return dx * dy * dz;
	}


	@Override
	public Box interpolate(Box a, Box b, float t) {
		// The casts select the IVolume overload, so both signatures share one implementation.
		// Without them this call would resolve to itself and recurse.
		return interpolate((IVolume<?>) a, (IVolume<?>) b, t);
	}

	@Override
	public Box interpolate(IVolume<?> a, IVolume<?> b, float t) {
		final Box ba = (Box) a;
		final Box bb = (Box) b;
		min.interpolateNoCheck(ba.min, bb.min, t);
		max.interpolateNoCheck(ba.max, bb.max, t);
		return this;
	}

	/**
	 * @return {@link IntersectTest#Inside} when this box lies wholly inside the other,
	 *         {@link IntersectTest#Outside} when they do not meet, {@link IntersectTest#Intersect}
	 *         otherwise.
	 */
	public IntersectTest intersectTest(Box other) {
		// The boxes are disjoint as soon as they are separated on any one axis. The comparisons
		// are strict, so boxes that only touch at a face count as meeting.
		if (max.x < other.min.x || min.x > other.max.x || max.y < other.min.y || min.y > other.max.y
				|| max.z < other.min.z || min.z > other.max.z) {
			return IntersectTest.Outside;
		}
		// Containment uses inclusive bounds, so a box equal to the other is Inside.
		if (min.x >= other.min.x && max.x <= other.max.x && min.y >= other.min.y && max.y <= other.max.y
				&& min.z >= other.min.z && max.z <= other.max.z) {
			return IntersectTest.Inside;
		}
		return IntersectTest.Intersect;
	}

	/** Copies the corners of the other box. */
	@Override
	public Box set(Box other) {
		min.set(other.min);
		max.set(other.max);
		return this;
	}

	/**
	 * Places the box around a centre.
	 * 
	 * @param size the edge lengths
	 * @return this box
	 */
	public Box setCenterAndSize(Vec3 center, Vec3 size) {
		// Spreads half the size to each side: centre (0, 0, 0) with size (2, 4, 6) gives min (-1,
		// -2, -3) and max (1, 2, 3).
		min.set(center.x - size.x * 0.5f, center.y - size.y * 0.5f, center.z - size.z * 0.5f);
		max.set(center.x + size.x * 0.5f, center.y + size.y * 0.5f, center.z + size.z * 0.5f);
		return this;
	}

	public Box setMax(Vec3 max) {
		this.max.set(max);
		return this;
	}

	public Box setMin(Vec3 min) {
		this.min.set(min);
		return this;
	}

	@Override
	public Box subtract(IVolume<?> a, IVolume<?> b) {
		final Box ba = (Box) a;
		final Box bb = (Box) b;
		min.subtract(ba.min, bb.min);
		max.subtract(ba.max, bb.max);
		return this;
	}

	@Override
	public String toString() {
		return "Box(" + min + ", " + max + ")";
	}


}
