package com.ixledex.math;

public class Circle {

	/**
	 * The radius of <code>Circle</code>.
	 */
	private float radius;

	private final Vec3 center;
	private final Vec3 normal;

	/**
	 * Keeps the given vectors by reference. set() later writes into them, so the caller's vectors
	 * change too.
	 */
	public Circle(Vec3 center, float radius, Vec3 normal) {
		this.center = center;
		this.radius = radius;
		this.normal = normal;
	}

	public final Vec3 getCenter() {
		return center;
	}

	public final Vec3 getNormal() {
		return normal;
	}

	public final Plane getPlane(Plane plane) {
		plane.setFromNormal(normal, center);
		return plane;
	}

	public final float getRadius() {
		return radius;
	}

	/**
	 * Moves point to the radius distance from the center along the
	 * center-to-point direction, storing the result in rt.
	 * 
	 * @param rt vector receiving the result
	 * @param point point to project
	 * @return rt
	 */
	public final Vec3 projectPoint(Vec3 rt, Vec3 point) {
		// With center at the origin and radius 2, the point (3,0,0) maps to (2,0,0).
		rt.subtract(point, center);
		rt.magnitude(radius);
		rt.add(center);
		return rt;
	}

	/**
	 * Sets this circle to match <code>Circle</code>.
	 * 
	 * @param circle <code>Circle</code> to copy from.
	 */

	public final Circle set(Circle circle) {
		// Copies into the existing center and normal vectors instead of sharing circle's.
		center.set(circle.center);
		radius = circle.radius;
		normal.set(circle.normal);

		return this;
	}

	public final void setRadius(float value) {
		radius = value;
	}
}
