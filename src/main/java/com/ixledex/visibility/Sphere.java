/*
 * Stores a sphere as a centre and a radius, implements IVolume blending and plane distances on
 * them, and adds two geometric queries: where a line meets the surface, and the circle where two
 * surfaces meet. extent gives the projected range that distanceToPlane uses and that Volumes uses
 * for conversions. The sphere owns its centre vector, but getCenter() hands out that live vector,
 * so changes made through it move the sphere.
 */
package com.ixledex.visibility;

import com.ixledex.math.Circle;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * A sphere given by its centre and radius.
 */
public final class Sphere implements IVolume<Sphere>, IData<Sphere> {

	private final Vec3 center;
	private float radius;

	/** Copies the centre. */
	public Sphere(Vec3 center, float radius) {
		this.center = new Vec3().set(center);
		this.radius = radius;
	}

	/** A sphere of radius 0 at the origin. */
	public static Sphere empty() {
		return new Sphere(Vec3.ZERO, 0f);
	}

	@Override
	public Sphere addScale(IVolume<?> a, IVolume<?> b, float k) {
		final Sphere sa = (Sphere) a;
		final Sphere sb = (Sphere) b;
		center.addScale(sa.center, sb.center, k);
		radius = sa.radius + sb.radius * k;
		return this;
	}

	@Override
	public Sphere clone() {
		return new Sphere(center, radius);
	}

	@Override
	public float distanceToPlane(Plane plane, boolean near) {
		return extent(plane.getA(), plane.getB(), plane.getC(), !near) + plane.getD();
	}

	/** The smallest (max false) or largest (max true) value of a*x + b*y + c*z over the sphere. */
	float extent(float a, float b, float c, boolean max) {
		final float d = a * center.x + b * center.y + c * center.z;
		// Scaled by the length of the direction so the range is right for non-unit directions,
		// which Volumes passes when it uses matrix rows. Example: centre at the origin, radius 2,
		// direction (0,3,4) gives d = 0, r = 10 and the range -10..10.
		final float r = radius * MathFunc.sqrt(a * a + b * b + c * c);
		return max ? d + r : d - r;
	}

	/** @return the centre itself, not a copy. */
	public Vec3 getCenter() {
		return center;
	}

	/** @return out, set to the centre. */
	public Vec3 getCenter(Vec3 out) {
		return out.set(center);
	}

	public float getRadius() {
		return radius;
	}

	@Override
	public float getVolume() {
		// 4/3 pi r cubed.
		return 4f / 3f * MathFunc.PI * radius * radius * radius;
	}

	@Override
	public Sphere interpolate(Sphere a, Sphere b, float t) {
		return interpolate((IVolume<?>) a, (IVolume<?>) b, t);
	}

	@Override
	public Sphere interpolate(IVolume<?> a, IVolume<?> b, float t) {
		final Sphere sa = (Sphere) a;
		final Sphere sb = (Sphere) b;
		center.interpolateNoCheck(sa.center, sb.center, t);
		radius = sa.radius + (sb.radius - sa.radius) * t;
		return this;
	}

	/**
	 * The points where the (endless) line meets the sphere surface, ordered along the line
	 * direction: none when they miss, one when the line touches the sphere, two otherwise.
	 */
	public Vec3[] intersection(Line line) {
		final Vec3 origin = line.getOrigin();
		final Vec3 direction = line.getDirection();
		final Vec3 oc = new Vec3().subtract(origin, center);

		// Solves |origin + t * direction - centre|^2 = r^2, the quadratic a t^2 + b t + c = 0 in
		// t.
		final float a = direction.dot(direction);
		final float b = 2f * direction.dot(oc);
		final float c = oc.dot(oc) - radius * radius;
		// A zero direction spans no line, so it gives no points and avoids a division by zero
		// below.
		if (a == 0f) {
			return new Vec3[0];
		}

		final float discriminant = b * b - 4f * a * c;
		if (discriminant < 0f) {
			return new Vec3[0];
		}
		// Only an exact zero counts as touching; in float arithmetic a line that nearly touches
		// usually gives two points very close together.
		if (discriminant == 0f) {
			return new Vec3[] { new Vec3().addScale(origin, direction, -b / (2f * a)) };
		}

		final float root = MathFunc.sqrt(discriminant);
		// Since a > 0 and root > 0, t1 < t2, which orders the points along the direction. Example:
		// origin (-5,0,0), direction (1,0,0), centre at the origin, radius 1 gives a = 1, b = -10,
		// c = 24, a discriminant of 4, t = 4 and 6, and the points (-1,0,0) and (1,0,0).
		final float t1 = (-b - root) / (2f * a);
		final float t2 = (-b + root) / (2f * a);
		return new Vec3[] { new Vec3().addScale(origin, direction, t1), new Vec3().addScale(origin, direction, t2) };
	}

	/**
	 * The circle where the two sphere surfaces meet. Its normal points from this centre to the
	 * other. When the surfaces do not meet, the circle shrinks to the point of this surface nearest
	 * to (or farthest from, for a sphere inside the other) the other sphere.
	 */
	public Circle intersection(Sphere other) {
		final Vec3 normal = new Vec3().subtract(other.center, center);
		final float d = normal.magnitude();
		if (d == 0f) {
			// Concentric spheres share no plane of their own; any normal will do.
			return new Circle(new Vec3().set(center), radius, new Vec3().set(Vec3.AXIS_Z));
		}
		normal.multiply(1f / d);

		// Distance from this centre to the plane of the circle, kept within the sphere.
		final float a = MathFunc.clamp((d * d + radius * radius - other.radius * other.radius) / (2f * d), -radius, radius);
		// Example: d = 2 and both radii 2 give a = (4 + 4 - 4) / 4 = 1 and h = sqrt(3). Centres
		// farther apart than the radii allow push a past the radius, and the clamp then makes h =
		// 0. The max with 0 keeps rounding from giving the square root a negative number.
		final float h = MathFunc.sqrt(MathFunc.max(radius * radius - a * a, 0f));
		final Vec3 circleCenter = new Vec3().addScale(center, normal, a);
		return new Circle(circleCenter, h, normal);
	}

	/** Copies the other sphere. */
	@Override
	public Sphere set(Sphere other) {
		center.set(other.center);
		radius = other.radius;
		return this;
	}

	/** Copies the centre. */
	public Sphere setCenter(Vec3 center) {
		this.center.set(center);
		return this;
	}

	public Sphere setRadius(float radius) {
		this.radius = radius;
		return this;
	}

	@Override
	public Sphere subtract(IVolume<?> a, IVolume<?> b) {
		final Sphere sa = (Sphere) a;
		final Sphere sb = (Sphere) b;
		center.subtract(sa.center, sb.center);
		radius = sa.radius - sb.radius;
		return this;
	}

	@Override
	public String toString() {
		return "Sphere(" + center + ", " + radius + ")";
	}

}
