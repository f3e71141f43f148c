/*
 * Holds an upright cylinder as three numbers, the centre of its bottom disc, a radius and a
 * height, and implements the volume arithmetic and plane tests of IVolume on them. distanceToPlane
 * feeds extent, which projects both disc centres onto the plane normal and widens the range by the
 * radius times the horizontal part of the normal. Volumes also calls extent directly when it
 * converts or bounds volumes. The arithmetic methods write into this instance and cast their
 * operands to Cylinder, so they throw ClassCastException for any other kind of volume.
 */
package com.ixledex.visibility;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * An upright cylinder: its axis runs along +Y from the centre of its bottom disc up to the given
 * height.
 */
public final class Cylinder implements IVolume<Cylinder>, IData<Cylinder> {

	/**
	 * Final and filled by copying, so the cylinder owns this vector; the getters copy it out
	 * instead of handing it over.
	 */
	private final Vec3 bottom;
	private float radius;
	private float height;

	/**
	 * Copies the bottom.
	 * 
	 * @param bottom the centre of the bottom disc
	 */
	public Cylinder(Vec3 bottom, float radius, float height) {
		this.bottom = new Vec3().set(bottom);
		this.radius = radius;
		this.height = height;
	}

	/** A cylinder of zero size at the origin. */
	public static Cylinder empty() {
		return new Cylinder(Vec3.ZERO, 0f, 0f);
	}

	@Override
	public Cylinder addScale(IVolume<?> a, IVolume<?> b, float k) {
		// Each parameter is combined on its own, so with k = -1 this gives the same result as
		// subtract; nothing keeps the resulting radius or height positive.
		final Cylinder ca = (Cylinder) a;
		final Cylinder cb = (Cylinder) b;
		bottom.addScale(ca.bottom, cb.bottom, k);
		radius = ca.radius + cb.radius * k;
		height = ca.height + cb.height * k;
		return this;
	}

	@Override
	public Cylinder clone() {
		return new Cylinder(bottom, radius, height);
	}

	@Override
	public float distanceToPlane(Plane plane, boolean near) {
		// near true asks for the point deepest behind the plane, which is the smallest value of
		// the plane expression, so near is inverted into the max flag of extent.
		return extent(plane.getA(), plane.getB(), plane.getC(), !near) + plane.getD();
	}

	/** The smallest (max false) or largest (max true) value of a*x + b*y + c*z over the cylinder. */
	float extent(float a, float b, float c, boolean max) {
		final float dBottom = a * bottom.x + b * bottom.y + c * bottom.z;
		// The top centre differs from the bottom centre only in y, so its projection adds b times
		// the height.
		final float dTop = dBottom + b * height;
		// The discs reach out by the radius in the horizontal part of the direction.
		final float disc = radius * MathFunc.sqrt(a * a + c * c);
		// Taking the min or max of both centres covers a normal pointing down and a negative
		// height alike. Example: normal (1,0,0), radius 2, bottom (0,0,0), height 4 gives disc 2
		// and the range -2..2; normal (0,1,0) gives disc 0 and the range 0..4.
		return max ? MathFunc.max(dBottom, dTop) + disc : MathFunc.min(dBottom, dTop) - disc;
	}

	/** @return out, set to the centre of the bottom disc. */
	public Vec3 getBottom(Vec3 out) {
		return out.set(bottom);
	}

	/** @return out, set to the centre of the cylinder. */
	public Vec3 getCenter(Vec3 out) {
		// The centre lies halfway up the axis.
		return out.set(bottom.x, bottom.y + height * 0.5f, bottom.z);
	}

	public float getHeight() {
		return height;
	}

	public float getRadius() {
		return radius;
	}

	@Override
	public float getVolume() {
		return MathFunc.PI * radius * radius * height;
	}

	@Override
	public Cylinder interpolate(Cylinder a, Cylinder b, float t) {
		return interpolate((IVolume<?>) a, (IVolume<?>) b, t);
	}

	@Override
	public Cylinder interpolate(IVolume<?> a, IVolume<?> b, float t) {
		final Cylinder ca = (Cylinder) a;
		final Cylinder cb = (Cylinder) b;
		bottom.interpolateNoCheck(ca.bottom, cb.bottom, t);
		// Linear in t for radius and height: t = 0 gives a, t = 1 gives b, and values outside 0..1
		// extrapolate.
		radius = ca.radius + (cb.radius - ca.radius) * t;
		height = ca.height + (cb.height - ca.height) * t;
		return this;
	}

	/** Copies the other cylinder. */
	@Override
	public Cylinder set(Cylinder other) {
		bottom.set(other.bottom);
		radius = other.radius;
		height = other.height;
		return this;
	}

	/** Copies the bottom. */
	public Cylinder setBottom(Vec3 bottom) {
		this.bottom.set(bottom);
		return this;
	}

	public Cylinder setHeight(float height) {
		this.height = height;
		return this;
	}

	public Cylinder setRadius(float radius) {
		this.radius = radius;
		return this;
	}

	@Override
	public Cylinder subtract(IVolume<?> a, IVolume<?> b) {
		final Cylinder ca = (Cylinder) a;
		final Cylinder cb = (Cylinder) b;
		bottom.subtract(ca.bottom, cb.bottom);
		radius = ca.radius - cb.radius;
		height = ca.height - cb.height;
		return this;
	}

	@Override
	public String toString() {
		return "Cylinder(" + bottom + ", " + radius + ", " + height + ")";
	}

}
