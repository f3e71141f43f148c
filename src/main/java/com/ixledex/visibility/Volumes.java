/*
 * Gathers the geometry between volume kinds: extent sends a projection query to each kind,
 * boundsOf and toAxisAligned turn a placed volume into an axis-aligned one, the as methods convert
 * between kinds, and concatenate merges two volumes into one that holds both. getVolume folds
 * concatenate over an array of boundables, starting from null, which is how an instance bounds a
 * group. Oriented volumes are resolved through toAxisAligned before any merge or conversion, so
 * results are plain volumes in the caller's space.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

/**
 * Conversions and merges of bounding volumes. An instance bounds a group of boundables with the
 * volume holding all of theirs.
 */
public final class Volumes implements IBoundable {

	/** Tolerance for telling whether a matrix keeps a volume upright. */
	private static final float EPSILON = 1e-5f;

	/**
	 * Held by reference, so entries added to the array later are included in the next getVolume.
	 */
	private final Array<? extends IBoundable> boundables;

	/** Bounds the boundables of the array, as it is when a volume is asked for. */
	public Volumes(Array<? extends IBoundable> boundables) {
		this.boundables = boundables;
	}

	/** @return the volume holding the volumes of all boundables, or null when none has one. */
	@Override
	public IVolume<?> getVolume(int options) {
		return getVolume(options, boundables);
	}

	// ------------------------------------------------------------------ conversions

	/**
	 * The axis-aligned box around the volume, which may be oriented; a box is returned as it is.
	 * 
	 * @return the box, or null for a null volume
	 */
	public static Box asBox(IVolume<?> volume) {
		if (volume == null) {
			return null;
		}
		if (volume instanceof Box) {
			return (Box) volume;
		}
		// The extent along each unit axis gives the box's min and max for that axis; for an
		// oriented volume these are its exact axis-aligned bounds.
		final Vec3 min = new Vec3(extent(volume, 1f, 0f, 0f, false), extent(volume, 0f, 1f, 0f, false), extent(volume, 0f, 0f, 1f, false));
		final Vec3 max = new Vec3(extent(volume, 1f, 0f, 0f, true), extent(volume, 0f, 1f, 0f, true), extent(volume, 0f, 0f, 1f, true));
		return new Box(min, max);
	}

	/**
	 * The upright capsule around the volume, which may be oriented; a capsule is returned as it is.
	 * 
	 * @return the capsule, or null for a null volume
	 */
	public static Capsule asCapsule(IVolume<?> volume) {
		// The input is made axis-aligned first, so an oriented capsule comes back as a new upright
		// capsule rather than as itself.
		final IVolume<?> aligned = toAxisAligned(volume);
		if (aligned == null || aligned instanceof Capsule) {
			return (Capsule) aligned;
		}
		final Vec3 bottom = new Vec3();
		if (aligned instanceof Sphere) {
			final Sphere sphere = (Sphere) aligned;
			// A capsule's bottom is its lowest point and its height the length of its segment, so
			// a sphere becomes a capsule with height 0. Example: centre (0,5,0) and radius 2 give
			// the bottom (0,3,0).
			sphere.getCenter(bottom).y -= sphere.getRadius();
			return new Capsule(bottom, sphere.getRadius(), 0f);
		}
		if (aligned instanceof Cylinder) {
			// The segment along the axis, grown by the radius, holds the rims of both discs.
			final Cylinder cylinder = (Cylinder) aligned;
			cylinder.getBottom(bottom).y -= cylinder.getRadius();
			// Example: bottom y 0, radius 1, height 4 gives a segment from 0 to 4 and a capsule
			// reaching from -1 to 5.
			return new Capsule(bottom, cylinder.getRadius(), cylinder.getHeight());
		}
		// Around a box: the half spheres are centred on the bottom and top faces, so their
		// radius, half the horizontal diagonal, reaches the corners.
		final Box box = asBox(aligned);
		final Vec3 size = box.getSize(new Vec3());
		final float radius = 0.5f * MathFunc.sqrt(size.x * size.x + size.z * size.z);
		// Example: a box of size 2 x 6 x 2 gives a radius of sqrt(8) / 2, about 1.414, and a
		// segment 6 high that spans the box.
		box.getCenter(bottom).y = box.getMin().y - radius;
		return new Capsule(bottom, radius, size.y);
	}

	/**
	 * The upright cylinder around the volume, which may be oriented; a cylinder is returned as it
	 * is.
	 * 
	 * @return the cylinder, or null for a null volume
	 */
	public static Cylinder asCylinder(IVolume<?> volume) {
		final IVolume<?> aligned = toAxisAligned(volume);
		if (aligned == null || aligned instanceof Cylinder) {
			return (Cylinder) aligned;
		}
		final Vec3 bottom = new Vec3();
		if (aligned instanceof Sphere) {
			final Sphere sphere = (Sphere) aligned;
			sphere.getCenter(bottom).y -= sphere.getRadius();
			// The base lies one radius below the centre and the height is the diameter.
			return new Cylinder(bottom, sphere.getRadius(), 2f * sphere.getRadius());
		}
		if (aligned instanceof Capsule) {
			final Capsule capsule = (Capsule) aligned;
			capsule.getBottom(bottom);
			// The capsule's segment plus both caps. Example: radius 1 and segment 4 give a
			// cylinder 6 high.
			return new Cylinder(bottom, capsule.getRadius(), capsule.getHeight() + 2f * capsule.getRadius());
		}
		final Box box = asBox(aligned);
		final Vec3 size = box.getSize(new Vec3());
		box.getCenter(bottom).y = box.getMin().y;
		// The base sits at the centre of the bottom face, and the radius is half the horizontal
		// diagonal, so the corners fit.
		return new Cylinder(bottom, 0.5f * MathFunc.sqrt(size.x * size.x + size.z * size.z), size.y);
	}

	/**
	 * The sphere around the volume, which may be oriented; a sphere is returned as it is.
	 * 
	 * @return the sphere, or null for a null volume
	 */
	public static Sphere asSphere(IVolume<?> volume) {
		final IVolume<?> aligned = toAxisAligned(volume);
		if (aligned == null || aligned instanceof Sphere) {
			return (Sphere) aligned;
		}
		final Vec3 center = new Vec3();
		if (aligned instanceof Cylinder) {
			final Cylinder cylinder = (Cylinder) aligned;
			final float halfHeight = 0.5f * cylinder.getHeight();
			final float radius = cylinder.getRadius();
			// The rim of either disc lies farthest from the centre, at sqrt(r^2 + (h/2)^2).
			// Example: r = 3, h = 8 gives 5.
			return new Sphere(cylinder.getCenter(center), MathFunc.sqrt(radius * radius + halfHeight * halfHeight));
		}
		if (aligned instanceof Capsule) {
			final Capsule capsule = (Capsule) aligned;
			// Half the segment plus the radius reaches both tips.
			return new Sphere(capsule.getCenter(center), capsule.getRadius() + 0.5f * capsule.getHeight());
		}
		final Box box = asBox(aligned);
		// Half the diagonal of the box reaches every corner.
		return new Sphere(box.getCenter(center), 0.5f * box.getSize(new Vec3()).magnitude());
	}

	/** @return out, set to the axis-aligned box around the capsule. */
	public static Box convertToBox(Box out, Capsule capsule) {
		final float radius = capsule.getRadius();
		final Vec3 bottom = capsule.getBottom(new Vec3());
		// The capsule's bottom is its lowest point, so the box starts there and rises by the
		// segment plus two radii.
		out.getMin().set(bottom.x - radius, bottom.y, bottom.z - radius);
		out.getMax().set(bottom.x + radius, bottom.y + capsule.getHeight() + 2f * radius, bottom.z + radius);
		return out;
	}

	/** @return out, set to the axis-aligned box around the cylinder. */
	public static Box convertToBox(Box out, Cylinder cylinder) {
		final float radius = cylinder.getRadius();
		final Vec3 bottom = cylinder.getBottom(new Vec3());
		out.getMin().set(bottom.x - radius, bottom.y, bottom.z - radius);
		out.getMax().set(bottom.x + radius, bottom.y + cylinder.getHeight(), bottom.z + radius);
		return out;
	}

	/** @return out, set to the axis-aligned box around the sphere. */
	public static Box convertToBox(Box out, Sphere sphere) {
		final float radius = sphere.getRadius();
		// The live centre is only read here.
		final Vec3 center = sphere.getCenter();
		out.getMin().set(center.x - radius, center.y - radius, center.z - radius);
		out.getMax().set(center.x + radius, center.y + radius, center.z + radius);
		return out;
	}

	/**
	 * A volume of the given type centred on the origin, that just fits in a cube of the given
	 * edge length; {@link VolumeType#DEFAULT} gives a box.
	 */
	public static IVolume<?> createVolume(VolumeType type, float size) {
		// The cylinder stands from -half with radius half. The capsule has radius size/4 and a
		// segment of half the size, so its total height is half + 2 * size/4 = size. Example: size
		// 4 gives a capsule from y -2 to 2 with radius 1.
		final float half = 0.5f * size;
		switch (type) {
		case SPHERE:
			return new Sphere(Vec3.ZERO, half);
		case CYLINDER:
			return new Cylinder(new Vec3(0f, -half, 0f), half, size);
		case CAPSULE:
			return new Capsule(new Vec3(0f, -half, 0f), 0.5f * half, half);
		case BOX:
		case DEFAULT:
		default:
			return Box.empty().setCenterAndSize(Vec3.ZERO, new Vec3(size, size, size));
		}
	}

	/**
	 * The axis-aligned volume, of the same kind, that holds the volume placed by the matrix.
	 */
	static IVolume<?> toAxisAligned(IVolume<?> volume, Mat4x4 matrix) {
		if (volume instanceof OrientedVolume) {
			// Nested placement: the outer matrix applies after the inner one.
			final OrientedVolume<?> oriented = (OrientedVolume<?>) volume;
			return toAxisAligned(oriented.volume, new Mat4x4().multiply(matrix, oriented.matrix));
		}
		final float[] m = matrix.m;
		if (volume instanceof Sphere) {
			final Sphere sphere = (Sphere) volume;
			final Vec3 center = matrix.multiply(new Vec3(), sphere.getCenter());
			// Rotation keeps a sphere a sphere, but non-uniform scale stretches it, so the radius
			// is grown by the largest stretch of the matrix to keep enclosing it.
			return new Sphere(center, sphere.getRadius() * maxStretch(matrix));
		}
		if (volume instanceof Cylinder || volume instanceof Capsule) {
			final boolean capsule = volume instanceof Capsule;
			// sx and sz are the lengths of the images of the local x and z axes (columns 0 and 2);
			// sy is only the y part of the image of the local y axis, signed, since an upright
			// matrix has nothing else in that column.
			final float sx = MathFunc.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
			final float sy = m[5];
			final float sz = MathFunc.sqrt(m[8] * m[8] + m[9] * m[9] + m[10] * m[10]);
			// Relative to the largest scale, so the test works the same at any size.
			final float tolerance = EPSILON * MathFunc.max(MathFunc.max(sx, sz), MathFunc.abs(sy));
			// Upright when the axis stays vertical, the horizontal axes stay horizontal, square
			// and of the same length; a capsule also needs the vertical length to match.
			final boolean upright = MathFunc.abs(m[4]) <= tolerance && MathFunc.abs(m[6]) <= tolerance
					&& MathFunc.abs(m[1]) <= tolerance && MathFunc.abs(m[9]) <= tolerance
					&& MathFunc.abs(m[0] * m[8] + m[2] * m[10]) <= tolerance * MathFunc.max(sx, sz)
					&& MathFunc.abs(sx - sz) <= tolerance && sy != 0f
					&& (!capsule || MathFunc.abs(MathFunc.abs(sy) - sx) <= tolerance);
			// Example: a uniform scale by 2 plus a translation passes, and so does a rotation
			// about Y, since columns 0 and 2 stay horizontal, perpendicular and equal in length; a
			// rotation about X fails.
			if (upright) {
				final float scaleY = MathFunc.abs(sy);
				if (capsule) {
					final Capsule c = (Capsule) volume;
					final Vec3 low = c.getBottom(new Vec3());
					// A negative sy turns the axis over, so the upper half-sphere centre (bottom +
					// radius + height) becomes the lowest one; that end is transformed and then
					// lowered by the new radius. The capsule check above keeps |sy| equal to sx so
					// the caps stay round.
					low.y += c.getRadius() + (sy < 0 ? c.getHeight() : 0f);
					matrix.multiply(low, low);
					final float radius = c.getRadius() * sx;
					low.y -= radius;
					return new Capsule(low, radius, c.getHeight() * scaleY);
				}
				final Cylinder c = (Cylinder) volume;
				final Vec3 low = c.getBottom(new Vec3());
				// With a negative sy the local top disc becomes the world bottom, so its centre is
				// transformed instead.
				low.y += sy < 0 ? c.getHeight() : 0f;
				matrix.multiply(low, low);
				return new Cylinder(low, c.getRadius() * sx, c.getHeight() * scaleY);
			}
			// Not upright: the exact box is taken and wrapped in the same kind.
			final Box box = boundsOf(volume, matrix);
			return capsule ? asCapsule(box) : asCylinder(box);
		}
		// A box, or any other kind, gets its exact axis-aligned box.
		return boundsOf(volume, matrix);
	}

	/**
	 * Resolves an oriented volume to the axis-aligned volume of the same kind that holds it; any
	 * other volume is returned as it is.
	 */
	public static IVolume<?> toAxisAligned(IVolume<?> volume) {
		if (volume instanceof OrientedVolume) {
			return ((OrientedVolume<?>) volume).getAxisAlignedVolume();
		}
		return volume;
	}

	/** The axis-aligned box around the volume placed by the matrix. */
	private static Box boundsOf(IVolume<?> volume, Mat4x4 matrix) {
		final float[] m = matrix.m;
		final Vec3 min = new Vec3();
		final Vec3 max = new Vec3();
		for (int axis = 0; axis < 3; axis++) {
			// The world axis, taken into local space: row 'axis' of the matrix.
			final float a = m[axis];
			final float b = m[4 + axis];
			final float c = m[8 + axis];
			final float t = m[12 + axis];
			// The extent of row 'axis' dotted with the local point gives the world coordinate
			// without the translation, and t adds that back.
			min.set(axis, extent(volume, a, b, c, false) + t);
			max.set(axis, extent(volume, a, b, c, true) + t);
		}
		return new Box(min, max);
	}

	/**
	 * The largest factor by which the 3x3 part of the matrix stretches a vector: the square root
	 * of the largest eigenvalue of M^T M.
	 */
	private static float maxStretch(Mat4x4 matrix) {
		final float[] m = matrix.m;
		// Entries of the symmetric matrix A = M^T M (dot products of the columns).
		final double a00 = dot(m, 0, 0), a11 = dot(m, 4, 4), a22 = dot(m, 8, 8);
		final double a01 = dot(m, 0, 4), a02 = dot(m, 0, 8), a12 = dot(m, 4, 8);
		final double p1 = a01 * a01 + a02 * a02 + a12 * a12;
		final double trace = a00 + a11 + a22;
		// With no off-diagonal entries the eigenvalues are the squared column lengths. Example: a
		// scale by (1,2,3) gives 3.
		if (p1 == 0) {
			return (float) Math.sqrt(Math.max(a00, Math.max(a11, a22)));
		}
		// Closed form for the eigenvalues of a symmetric 3x3 matrix.
		final double q = trace / 3;
		final double p2 = (a00 - q) * (a00 - q) + (a11 - q) * (a11 - q) + (a22 - q) * (a22 - q) + 2 * p1;
		final double p = Math.sqrt(p2 / 6);
		final double b00 = (a00 - q) / p, b11 = (a11 - q) / p, b22 = (a22 - q) / p;
		final double b01 = a01 / p, b02 = a02 / p, b12 = a12 / p;
		final double detB = b00 * (b11 * b22 - b12 * b12) - b01 * (b01 * b22 - b12 * b02) + b02 * (b01 * b12 - b11 * b02);
		// The clamp keeps acos defined when rounding pushes detB / 2 slightly outside -1..1.
		final double r = Math.max(-1, Math.min(1, detB / 2));
		// acos(r) / 3 falls in 0..pi/3, where this choice of root is the largest of the three.
		final double largest = q + 2 * p * Math.cos(Math.acos(r) / 3);
		return (float) Math.sqrt(Math.max(largest, 0));
	}

	private static double dot(float[] m, int column0, int column1) {
		// Summed in double to keep rounding small in the eigenvalue formula.
		return (double) m[column0] * m[column1] + (double) m[column0 + 1] * m[column1 + 1] + (double) m[column0 + 2] * m[column1 + 2];
	}

	/**
	 * The smallest (max false) or largest (max true) value of a*x + b*y + c*z over the volume.
	 */
	static float extent(IVolume<?> volume, float a, float b, float c, boolean max) {
		// Each known kind answers the projection directly.
		if (volume instanceof Box) {
			return ((Box) volume).extent(a, b, c, max);
		}
		if (volume instanceof Sphere) {
			return ((Sphere) volume).extent(a, b, c, max);
		}
		if (volume instanceof Cylinder) {
			return ((Cylinder) volume).extent(a, b, c, max);
		}
		if (volume instanceof Capsule) {
			return ((Capsule) volume).extent(a, b, c, max);
		}
		if (volume instanceof OrientedVolume) {
			// An oriented volume takes the plane through its matrix, with no constant term.
			return ((OrientedVolume<?>) volume).extent(a, b, c, 0f, max);
		}
		// Any other volume is measured through its planes.
		return volume.distanceToPlane(new Plane(a, b, c, 0f), !max);
	}

	// ------------------------------------------------------------------ merges

	/**
	 * The volume holding both volumes. A null volume adds nothing; otherwise both are made
	 * axis-aligned and merged into a new volume of their kind, or into a box when the kinds differ.
	 */
	public static IVolume<?> concatenate(IVolume<?> a, IVolume<?> b) {
		// A null side adds nothing, so folding from null works.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// Oriented volumes are resolved first, so kinds are compared on plain volumes.
		final IVolume<?> va = toAxisAligned(a);
		final IVolume<?> vb = toAxisAligned(b);
		if (va instanceof Sphere && vb instanceof Sphere) {
			return merge((Sphere) va, (Sphere) vb);
		}
		if (va instanceof Cylinder && vb instanceof Cylinder) {
			return merge((Cylinder) va, (Cylinder) vb);
		}
		if (va instanceof Capsule && vb instanceof Capsule) {
			return merge((Capsule) va, (Capsule) vb);
		}
		// Mixed kinds, or two boxes, merge as the union of their boxes.
		final Box ba = asBox(va);
		final Box bb = asBox(vb);
		final Box box = new Box(ba.getMin(), ba.getMax());
		box.getMin().min(box.getMin(), bb.getMin());
		box.getMax().max(box.getMax(), bb.getMax());
		return box;
	}

	/**
	 * The volume holding the first volume and the second one placed by the transform; a null or
	 * identity transform places nothing.
	 */
	public static IVolume<?> concatenate(IVolume<?> a, IVolume<?> b, Mat4x4 transform) {
		if (b == null) {
			return a;
		}
		// An identity transform is skipped so that no needless wrapper is built.
		final IVolume<?> placed = transform == null || transform.isIdentity() ? b : OrientedVolume.of(b, transform);
		return concatenate(a, placed);
	}

	/**
	 * The volume of the given options of all the boundables.
	 * 
	 * @return the volume, or null when none of them has one
	 */
	public static IVolume<?> getVolume(int options, Array<? extends IBoundable> boundables) {
		IVolume<?> volume = null;
		// Null boundables are skipped, and concatenate ignores null volumes. Each step merges
		// pairwise, so the result can be larger than the tightest bound of all the volumes.
		for (int i = 0; i < boundables.size(); i++) {
			final IBoundable boundable = boundables.get(i);
			if (boundable != null) {
				volume = concatenate(volume, boundable.getVolume(options));
			}
		}
		return volume;
	}

	/** The smallest circle holding two circles, as centre x, z and radius. */
	private static float[] mergeCircles(float x0, float z0, float r0, float x1, float z1, float r1) {
		final float dx = x1 - x0;
		final float dz = z1 - z0;
		final float d = MathFunc.sqrt(dx * dx + dz * dz);
		// When one circle holds the other, the larger one is the answer.
		if (d + r1 <= r0) {
			return new float[] { x0, z0, r0 };
		}
		if (d + r0 <= r1) {
			return new float[] { x1, z1, r1 };
		}
		// Example: circles at x 0 and x 4, both of radius 1, give d = 4, radius 3, k = 0.5 and a
		// centre at x 2.
		final float radius = 0.5f * (d + r0 + r1);
		final float k = (radius - r0) / d;
		return new float[] { x0 + dx * k, z0 + dz * k, radius };
	}

	private static Capsule merge(Capsule a, Capsule b) {
		final Vec3 ba = a.getBottom(new Vec3());
		final Vec3 bb = b.getBottom(new Vec3());
		final float[] circle = mergeCircles(ba.x, ba.z, a.getRadius(), bb.x, bb.z, b.getRadius());
		// The centres of all half spheres stay within the new segment, each at most its own
		// radius less than the new radius away from the axis.
		final float low = MathFunc.min(ba.y + a.getRadius(), bb.y + b.getRadius());
		// low and high are the lowest and highest half-sphere centres; the new bottom lies one new
		// radius below low.
		final float high = MathFunc.max(ba.y + a.getRadius() + a.getHeight(), bb.y + b.getRadius() + b.getHeight());
		final float radius = circle[2];
		return new Capsule(new Vec3(circle[0], low - radius, circle[1]), radius, high - low);
	}

	private static Cylinder merge(Cylinder a, Cylinder b) {
		final Vec3 ba = a.getBottom(new Vec3());
		final Vec3 bb = b.getBottom(new Vec3());
		final float[] circle = mergeCircles(ba.x, ba.z, a.getRadius(), bb.x, bb.z, b.getRadius());
		// The vertical span runs from the lowest base to the highest top.
		final float low = MathFunc.min(ba.y, bb.y);
		final float high = MathFunc.max(ba.y + a.getHeight(), bb.y + b.getHeight());
		return new Cylinder(new Vec3(circle[0], low, circle[1]), circle[2], high - low);
	}

	private static Sphere merge(Sphere a, Sphere b) {
		final Vec3 ca = a.getCenter();
		final Vec3 cb = b.getCenter();
		final float d = ca.distance(cb);
		final float ra = a.getRadius();
		final float rb = b.getRadius();
		// Containment returns a copy, so the result never shares an input.
		if (d + rb <= ra) {
			return a.clone();
		}
		if (d + ra <= rb) {
			return b.clone();
		}
		final float radius = 0.5f * (d + ra + rb);
		// Example: centres at x 0 and x 4 with radii 1 give d = 4, radius 3, t = (3 - 1) / 4 = 0.5
		// and a centre at x 2.
		final Vec3 center = new Vec3().interpolateNoCheck(ca, cb, (radius - ra) / d);
		return new Sphere(center, radius);
	}

}
