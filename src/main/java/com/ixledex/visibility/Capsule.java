/*
 * Models an upright capsule by its lowest point, its radius and its cylinder height. The
 * arithmetic and interpolation methods rewrite all three in place from two other capsules,
 * combining the scalars the same way as the bottom vector. The centre, volume and plane extents
 * are derived on demand, with the axis segment running from bottom.y + radius to bottom.y + radius
 * + height.
 */
package com.ixledex.visibility;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * An upright capsule: a cylinder part of the given height along +Y, closed by two half spheres of
 * the given radius. Its bottom is the lowest point of the lower half sphere, so the capsule spans
 * height + 2 * radius upward from there.
 */
public final class Capsule implements IVolume<Capsule>, IData<Capsule> {

	private final Vec3 bottom;
	private float radius;
	private float height;

	/**
	 * Copies the bottom.
	 * 
	 * @param bottom the lowest point of the capsule
	 * @param height the height of the cylinder part
	 */
	public Capsule(Vec3 bottom, float radius, float height) {
		// The bottom is copied so the capsule does not share the caller's vector. The scalars are
		// stored unchecked, so a negative radius or height is kept as given.
		this.bottom = new Vec3().set(bottom);
		this.radius = radius;
		this.height = height;
	}

	/** A capsule of zero size at the origin. */
	public static Capsule empty() {
		return new Capsule(Vec3.ZERO, 0f, 0f);
	}

	@Override
	public Capsule addScale(IVolume<?> a, IVolume<?> b, float k) {
		final Capsule ca = (Capsule) a;
		final Capsule cb = (Capsule) b;
		bottom.addScale(ca.bottom, cb.bottom, k);
		// Combines the scalars as a + b * k, like the vector. A radius of 1 plus 0.5 scaled by 2
		// gives 2.
		radius = ca.radius + cb.radius * k;
		height = ca.height + cb.height * k;
		return this;
	}

	@Override
	public Capsule clone() {
		return new Capsule(bottom, radius, height);
	}

	@Override
	public float distanceToPlane(Plane plane, boolean near) {
		return extent(plane.getA(), plane.getB(), plane.getC(), !near) + plane.getD();
	}

	/** The smallest (max false) or largest (max true) value of a*x + b*y + c*z over the capsule. */
	float extent(float a, float b, float c, boolean max) {
		// The capsule is the segment between the centres of its half spheres, grown by the radius.
		final float dLow = a * bottom.x + b * (bottom.y + radius) + c * bottom.z;
		// dLow is the linear form at the lower sphere centre. Moving up by height changes it by b
		// * height, which gives its value at the upper centre.
		final float dHigh = dLow + b * height;
		// Over a sphere, the linear form deviates from its centre value by at most the radius
		// times the length of (a, b, c). With a unit normal this is just the radius.
		final float r = radius * MathFunc.sqrt(a * a + b * b + c * c);
		// Example: a = c = 0, b = 1, bottom y = 0, radius 1, height 2 gives dLow = 1, dHigh = 3
		// and r = 1. The maximum is 4 and the minimum 0, matching the span of height + 2 * radius.
		return max ? MathFunc.max(dLow, dHigh) + r : MathFunc.min(dLow, dHigh) - r;
	}

	/** @return out, set to the lowest point of the capsule. */
	public Vec3 getBottom(Vec3 out) {
		return out.set(bottom);
	}

	/** @return out, set to the centre of the capsule. */
	public Vec3 getCenter(Vec3 out) {
		// The centre lies half the cylinder height above the lower sphere centre, which itself
		// sits one radius above the bottom.
		return out.set(bottom.x, bottom.y + radius + height * 0.5f, bottom.z);
	}

	/** @return the height of the cylinder part. */
	public float getHeight() {
		return height;
	}

	public float getRadius() {
		return radius;
	}

	@Override
	public float getVolume() {
		// The cylinder gives πr²h, and the two half spheres make one sphere of 4/3 πr³. Radius 1
		// and height 2 give π * (2 + 4/3), about 10.47.
		return MathFunc.PI * radius * radius * (height + 4f / 3f * radius);
	}

	@Override
	public Capsule interpolate(Capsule a, Capsule b, float t) {
		return interpolate((IVolume<?>) a, (IVolume<?>) b, t);
	}

	@Override
	public Capsule interpolate(IVolume<?> a, IVolume<?> b, float t) {
		final Capsule ca = (Capsule) a;
		final Capsule cb = (Capsule) b;
		bottom.interpolateNoCheck(ca.bottom, cb.bottom, t);
		// A linear blend: t = 0 gives a's radius and t = 1 gives b's, and the height blends the
		// same way.
		radius = ca.radius + (cb.radius - ca.radius) * t;
		height = ca.height + (cb.height - ca.height) * t;
		return this;
	}

	/** Copies the other capsule. */
	@Override
	public Capsule set(Capsule other) {
		bottom.set(other.bottom);
		radius = other.radius;
		height = other.height;
		return this;
	}

	/** Copies the bottom. */
	public Capsule setBottom(Vec3 bottom) {
		this.bottom.set(bottom);
		return this;
	}

	public Capsule setHeight(float height) {
		this.height = height;
		return this;
	}

	public Capsule setRadius(float radius) {
		this.radius = radius;
		return this;
	}

	@Override
	public Capsule subtract(IVolume<?> a, IVolume<?> b) {
		final Capsule ca = (Capsule) a;
		final Capsule cb = (Capsule) b;
		bottom.subtract(ca.bottom, cb.bottom);
		radius = ca.radius - cb.radius;
		height = ca.height - cb.height;
		return this;
	}

	@Override
	public String toString() {
		return "Capsule(" + bottom + ", " + radius + ", " + height + ")";
	}

}
