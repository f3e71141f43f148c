/*
 * Builds bounding volumes (axis-aligned box, sphere, cylinder, capsule) around the first n points
 * of a Vec3Array. compute picks one of four shared computers by VolumeType and calls its
 * computeVolume. The sphere radius comes from computeSphere, and the cylinder and capsule radii
 * from computeRadius, which does the same search in the xz-plane. Both scan shuffled copies of the
 * points, grow a small support set whenever a point falls outside, and let fitSphere or
 * fitSphereXZ cut that set back using the index-subset tables. Throughout these searches a
 * Sphere's radius field holds a squared radius, and the square root is taken only once at the end.
 */
package com.ixledex.visibility;

import static com.ixledex.math.MathFunc.abs;
import static com.ixledex.math.MathFunc.max;
import static com.ixledex.math.MathFunc.min;
import static com.ixledex.math.MathFunc.sqrt;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryStack;

import java.util.Random;

/**
 * Base of the four computers: each subclass implements computeVolume, while the static search
 * helpers are shared by all of them.
 */
public abstract class VolumeComputer {

	/**
	 * The computers hold no fields, so compute reuses these single instances for every call.
	 */
	private static final BoxComputer boxComputer = new BoxComputer();
	private static final SphereComputer sphereComputer = new SphereComputer();
	private static final CylinderComputer cylinderComputer = new CylinderComputer();
	private static final CapsuleComputer capsuleComputer = new CapsuleComputer();

	/**
	 * Candidate subsets used when a third point joins two support points; index 2 is always the
	 * newly added point, and two-index entries give a diameter sphere while three-index entries
	 * give a circumcircle.
	 */
	private static final int[][] triangleSubsets = new int[][] { { 0, 2 }, { 1, 2 }, { 0, 1, 2 }, { 0, 1 }, };
	/**
	 * Candidates for three support points plus the new point at index 3; the four-index entry
	 * builds a circumsphere in fitSphere, while fitSphereXZ skips it.
	 */
	private static final int[][] quadSubsets = new int[][] { { 0, 3 }, { 1, 3 }, { 2, 3 }, { 0, 1, 3 }, { 0, 2, 3 },
			{ 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 0, 1, 2 }, };

	/**
	 * Candidates for four support points plus the new point at index 4, used only by the 3D
	 * fitSphere; no entry has five indices, so a reduced support set holds at most four points.
	 */
	private static final int[][] pentaSubsets = new int[][] { { 0, 4 }, { 1, 4 }, { 2, 4 }, { 3, 4 }, { 0, 1, 4 },
			{ 0, 2, 4 }, { 0, 3, 4 }, { 1, 2, 4 }, { 1, 3, 4 }, { 2, 3, 4 }, { 0, 1, 2, 4 }, { 0, 1, 3, 4 },
			{ 0, 2, 3, 4 }, { 1, 2, 3, 4 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 1, 3 }, { 2, 3 }, { 0, 1, 2 },
			{ 0, 1, 3 }, { 0, 2, 3 }, { 1, 2, 3 }, { 0, 1, 2, 3 }, };

	/**
	 * Squared distance with y ignored, so the xz search fits a circle as seen from above.
	 */
	private final static float squaredDistanceXZ(final Vec3 p0, final Vec3 p1) {
		final float xDist = p1.x - p0.x;
		final float zDist = p1.z - p0.z;

		return xDist * xDist + zDist * zDist;
	}

	/**
	 * Finds the smallest enclosing circle of the first n points projected onto the xz-plane,
	 * writes its center (y = 0) to outCenter and returns its true radius; for n == 0 it returns 0
	 * and leaves outCenter unchanged.
	 */
	static float computeRadius(Vec3 outCenter, final Vec3Array points, final int n) {
		// Start from an empty sphere whose center is at the origin with
		// radius 0
		final Sphere s = Sphere.empty();

		// Prepare cache temp spheres
		final Sphere sCache = Sphere.empty();

		if (n == 0) {
			return 0.0f;
		}

		// Set up the support points on the xz-plane
		final Vec3[] supportPoints = new Vec3[4];
		final int[] nSupportPoints = { 0 };

		// Pick and shuffle points (Fisher-Yates shuffle algorithm)
		final Vec3[] tmpPoints = new Vec3[n];

		// Each point is read into its own Vec3, so the shuffle and the support bookkeeping reorder
		// only these local references and never the caller's array.
		for (int i = 0; i < n; i++) {
			tmpPoints[i] = new Vec3();
			points.get(i, tmpPoints[i]);
		}
		shuffle(tmpPoints);

		// Compute the center on the xz-plane
		supportPoints[0] = tmpPoints[0];
		// The first shuffled point starts as the only support point, giving a circle of radius 0
		// at its xz position.
		nSupportPoints[0] = 1;

		setSpherePointXZ(sCache, supportPoints[0]);

		s.set(sCache);

		// The scan runs cyclically from index 1, and last marks where the circle last grew, so the
		// loop ends once a full pass over the other n-1 points brings no growth. With n == 1, i is
		// 1 % 1 = 0 == last, the loop is skipped and the radius stays 0.
		int i = (0 + 1) % n;
		int last = 0;

		while (i != last) {
			final Vec3 p = tmpPoints[i];

			// Check if p is already a support point or on or inside the sphere
			final int m = nSupportPoints[0];
			int nEquivalentPts = 0;

			// A point within squared xz distance 1e-05 of an existing support point counts as a
			// duplicate and is not added, which keeps coincident points out of fitSphereXZ.
			for (int j = 0; j < m && nEquivalentPts == 0; j++) {
				final Vec3 q = supportPoints[j];
				nEquivalentPts |= (p == q) || (squaredDistanceXZ(p, q) <= 1e-05f) ? 1 : 0;
			}

			// Only a point outside the current circle extends the support set; it goes in the slot
			// right after the current support points, so it holds the highest index that the
			// subset tables refer to.
			if (nEquivalentPts == 0 && !containsPointXZ(s, p)) {

				supportPoints[nSupportPoints[0]] = p;

				// One support point plus the new one simply form a diameter; with two or three,
				// fitSphereXZ picks the best subset, moves it to the front and updates
				// nSupportPoints.
				switch (nSupportPoints[0]) {
				case 1:
					nSupportPoints[0] = 2;
					break;
				case 2:
					fitSphereXZ(sCache, supportPoints, nSupportPoints, triangleSubsets);
					break;
				case 3:
					fitSphereXZ(sCache, supportPoints, nSupportPoints, quadSubsets);
					break;
				}
				// Rebuilds the candidate circle from the possibly reduced support set; the radius
				// stored here is squared.
				switch (nSupportPoints[0]) {
				case 1:
					setSpherePointXZ(sCache, supportPoints[0]);
					break;
				case 2:
					setDiameterSphereXZ(sCache, supportPoints[0], supportPoints[1]);
					break;
				case 3:
					setCircumcircleXZ(sCache, supportPoints[0], supportPoints[1], supportPoints[2]);
					break;
				}
				// A candidate is accepted only if it is larger, and resetting last to i forces
				// another full pass before the loop can end.
				if (sCache.getRadius() > s.getRadius()) {
					s.set(sCache);
					last = i;
				}
			}

			i = ++i % n;
		}

		// Converts the squared radius kept during the scan into the radius that is returned.
		s.setRadius(sqrt(s.getRadius()));

		outCenter.set(s.getCenter());

		return s.getRadius();
	}

	// distances
	private final static float squaredDistanceXZToCenter(final Sphere s, final Vec3 p) {
		return squaredDistanceXZ(s.getCenter(), p);
	}

	/**
	 * The largest squared xz distance from the center to the three points becomes the stored
	 * squared radius, so all three still test as contained despite rounding.
	 */
	private final static float maxSquaredDistanceXZ(final Sphere s, final Vec3 p0, final Vec3 p1, final Vec3 p2) {
		return max(max(squaredDistanceXZToCenter(s, p0), squaredDistanceXZToCenter(s, p1)), squaredDistanceXZToCenter(s, p2));
	}

	/**
	 * Used as the squared radius of circumspheres and as the four-point error in fitSphere.
	 */
	private final static float maxSquaredDistance(final Sphere s, final Vec3 p0, final Vec3 p1, final Vec3 p2,
			final Vec3 p3) {
		return max(max(squaredDistanceToCenter(s, p0), squaredDistanceToCenter(s, p1)),
				max(squaredDistanceToCenter(s, p2), squaredDistanceToCenter(s, p3)));
	}

	// setters
	private final static void setSpherePointXZ(final Sphere s, final Vec3 a) {
		// y is forced to 0, so every xz circle is centered on the plane y = 0.
		s.getCenter().set(a.x, 0.0f, a.z);
		s.setRadius(0.0f);
	}

	private final static void setDiameterSphereXZ(final Sphere s, final Vec3 a, final Vec3 b) {
		final float ax = a.x;
		final float az = a.z;
		final float bx = b.x;
		final float bz = b.z;

		// Midpoint of a and b; the squared radius is the larger of the two squared half-distances,
		// which can differ only by rounding.
		final float centerX = (ax + bx) * 0.5f;
		final float centerZ = (az + bz) * 0.5f;

		final float adx = ax - centerX;
		final float adz = az - centerZ;
		final float bdx = bx - centerX;
		final float bdz = bz - centerZ;

		final float as = adx * adx + adz * adz;
		final float bs = bdx * bdx + bdz * bdz;

		final float squaredRadius = max(as, bs);

		s.getCenter().set(centerX, 0.0f, centerZ);
		s.setRadius(squaredRadius);
	}

	/**
	 * Circle through a, b and c in the xz-plane, found relative to a by solving 2x·(b−a) = |b−a|²
	 * and 2x·(c−a) = |c−a|² with Cramer's rule. Example: a = (0,0), b = (2,0), c = (0,2) give det
	 * 4 and bs = cs = 2, so the offset is (1,1), the center is (1,1) and the squared radius is 2.
	 */
	private final static void setCircumcircleXZ(final Sphere s, final Vec3 a, final Vec3 b, final Vec3 c) {
		final float ax = a.x;
		final float az = a.z;

		final float bdx = b.x - ax;
		final float bdz = b.z - az;

		final float cdx = c.x - ax;
		final float cdz = c.z - az;

		final float det = bdx * cdz - bdz * cdx;
		float squaredRadius;

		// Near-collinear points (|det| ≤ 1e-05) give no usable circle; the center is zeroed and
		// the squared radius is set to Float.MAX_VALUE, which the fit methods treat as a marker to
		// skip the candidate.
		if (abs(det) > 1e-05f) {
			final float bs = (bdx * bdx + bdz * bdz) * 0.5f;
			final float cs = (cdx * cdx + cdz * cdz) * 0.5f;

			final float cx = (cdz * bs - bdz * cs) / det;
			final float cz = (bdx * cs - cdx * bs) / det;

			s.getCenter().set(ax + cx, 0.0f, az + cz);

			squaredRadius = maxSquaredDistanceXZ(s, a, b, c);
		} else {
			s.getCenter().setZero();
			squaredRadius = Float.MAX_VALUE;
		}
		s.setRadius(squaredRadius);
	}

	/**
	 * Sphere through four points: the offsets of a, b and c from d form the matrix rows, tcs holds
	 * half their squared lengths, and the center offset x solves M·x = tcs.
	 */
	private final static void setCircumsphere(final Sphere s, final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d) {
		// temps
		final Vec3 t0 = MemoryStack.useVec3();
		final Vec3 t1 = MemoryStack.useVec3();
		final Vec3 t2 = MemoryStack.useVec3();
		final Vec3 tcs = MemoryStack.useVec3();
		final Vec3 t4 = MemoryStack.useVec3();
		final Mat4x4 tMat = MemoryStack.useMat();

		t0.subtract(a, d);
		t1.subtract(b, d);
		t2.subtract(c, d);

		// @formatter:off
		tMat.m[0] = t0.x; tMat.m[1] = t0.y; tMat.m[2] = t0.z;
		tMat.m[4] = t1.x; tMat.m[5] = t1.y; tMat.m[6] = t1.z;
		tMat.m[8] = t2.x; tMat.m[9] = t2.y; tMat.m[10] = t2.z;
		// @formatter:on

		tcs.set(t0.dot(t0), t1.dot(t1), t2.dot(t2));
		tcs.multiply(0.5f);

		final float detM = tMat.determinant3x3();
		float squaredRadius;

		// When |det| ≤ 0.001 the four points are nearly coplanar, and the sphere gets the same
		// Float.MAX_VALUE marker as a degenerate circle.
		if (abs(detM) > 0.001f) {
			// The inverse overwrites tMat; the two transforms turn tcs into weights l1..l3 for a,
			// b and c, and l4 makes the four weights sum to one, so the center is their weighted
			// sum.
			tMat.inverse3x3(tMat);
			tMat.transformTransposed(t4, tcs);
			tMat.transform(t4, t4);

			final float l1 = t4.x;
			final float l2 = t4.y;
			final float l3 = t4.z;
			final float l4 = 1.0f - l1 - l2 - l3;

			final Vec3 center = s.getCenter();
			center.multiply(a, l1);
			center.addScale(center, b, l2);
			center.addScale(center, c, l3);
			center.addScale(center, d, l4);

			squaredRadius = maxSquaredDistance(s, a, b, c, d);
		} else {
			s.getCenter().setZero();
			squaredRadius = Float.MAX_VALUE;
		}
		s.setRadius(squaredRadius);

		// Every temporary taken from MemoryStack at the top is returned here on both branches; an
		// early return added before this point would leave them taken.
		MemoryStack.freeVec3(t0);
		MemoryStack.freeVec3(t1);
		MemoryStack.freeVec3(t2);
		MemoryStack.freeVec3(tcs);
		MemoryStack.freeVec3(t4);
		MemoryStack.freeMat(tMat);
	}

	/**
	 * Same cyclic support-set scan as computeRadius, but in full 3D with up to four support
	 * points, writing the result into sphere; for n == 0 the sphere is left as passed.
	 */
	static void computeSphere(final Sphere sphere, final Vec3Array points, final int n) {
		final Sphere s = sphere;

		// Prepare cache temp spheres
		final Sphere sCache = Sphere.empty();

		if (n == 0) {
			return;
		}

		// Set up the support points
		final Vec3[] supportPoints = new Vec3[5];
		final int[] nSupportPoints = { 0 };

		// Pick and shuffle points (Fisher-Yates shuffle algorithm)
		final Vec3[] tmpPoints = new Vec3[n];

		for (int i = 0; i < n; i++) {
			tmpPoints[i] = new Vec3();
			points.get(i, tmpPoints[i]);
		}

		shuffle(tmpPoints);

		// Compute the center
		supportPoints[0] = tmpPoints[0];
		nSupportPoints[0] = 1;

		setSpherePoint(sCache, supportPoints[0]);

		s.set(sCache);

		int i = (0 + 1) % n;
		int last = 0;

		while (i != last) {
			final Vec3 p = tmpPoints[i];

			// Check if p is already a support point or on or inside the sphere
			final int m = nSupportPoints[0];
			int nEquivalentPts = 0;

			for (int j = 0; j < m && nEquivalentPts == 0; j++) {
				final Vec3 q = supportPoints[j];
				// Duplicates are judged by full 3D squared distance, with the same 1e-05
				// tolerance.
				nEquivalentPts |= (p == q) || (p.distanceSqr(q) <= 1e-05f) ? 1 : 0;
			}

			if (nEquivalentPts == 0 && !containsPoint(s, p)) {

				supportPoints[nSupportPoints[0]] = p;

				// With four support points, the fifth goes through pentaSubsets; its largest
				// subsets hold four points, so after reduction the five-slot array never holds
				// more than four.
				switch (nSupportPoints[0]) {
				case 1:
					nSupportPoints[0] = 2;
					break;
				case 2:
					fitSphere(sCache, supportPoints, nSupportPoints, triangleSubsets);
					break;
				case 3:
					fitSphere(sCache, supportPoints, nSupportPoints, quadSubsets);
					break;
				case 4:
					fitSphere(sCache, supportPoints, nSupportPoints, pentaSubsets);
					break;
				}
				switch (nSupportPoints[0]) {
				case 1:
					setSpherePoint(sCache, supportPoints[0]);
					break;
				case 2:
					setDiameterSphere(sCache, supportPoints[0], supportPoints[1]);
					break;
				case 3:
					setCircumcircle(sCache, supportPoints[0], supportPoints[1], supportPoints[2]);
					break;
				case 4:
					setCircumsphere(sCache, supportPoints[0], supportPoints[1], supportPoints[2], supportPoints[3]);
					break;
				}
				if (sCache.getRadius() > s.getRadius()) {
					s.set(sCache);
					last = i;
				}
			}

			i = ++i % n;
		}

		// Converts the squared radius kept during the scan into the true radius.
		s.setRadius(MathFunc.sqrt(s.getRadius()));

	}

	/**
	 * Tries each subset of the sn+1 points (the old support plus the new point) as a diameter
	 * circle or circumcircle. Among circles enclosing all of them it keeps the smallest; if none
	 * encloses them, it falls back to the circle whose farthest point overshoots least, and the
	 * chosen subset becomes the new support set.
	 */
	private final static void fitSphereXZ(final Sphere s, final Vec3[] p, final int[] size, final int[][] subsets) {
		final int sn = size[0];
		int bestSubset = -1;
		int bestOutside = -1;
		float bestRadius = Float.MAX_VALUE;
		float bestExtError = Float.MAX_VALUE;

		for (int i = 0; i < subsets.length; i++) {
			final int[] subset = subsets[i];

			switch (subset.length) {
			case 2:
				setDiameterSphereXZ(s, p[subset[0]], p[subset[1]]);
				break;
			case 3:
				setCircumcircleXZ(s, p[subset[0]], p[subset[1]], p[subset[2]]);
				break;
			default:
				continue;
			}

			if (s.getRadius() == Float.MAX_VALUE)
				continue;

			// Only circles smaller than the best enclosing one so far are tested for enclosure;
			// larger ones go straight to the overshoot test.
			if (s.getRadius() < bestRadius) {
				// test if current sphere encloses all points from the
				// set
				boolean enclosing = false;

				switch (sn + 1) {
				case 3:
					enclosing = containsPointXZ(s, p[0])
							&& containsPointXZ(s, p[1])
							&& containsPointXZ(s, p[2]);
					break;
				case 4:
					enclosing = containsPointXZ(s, p[0])
							&& containsPointXZ(s, p[1])
							&& containsPointXZ(s, p[2]) && containsPointXZ(s, p[3]);
					break;
				}

				if (enclosing) {
					bestRadius = s.getRadius();
					bestSubset = i;
					continue;
				}
			}

			// test how much the point outside the enclosing sphere
			// would cost and update
			final float maxSqDistance;

			switch (sn + 1) {
			case 3:
				maxSqDistance = maxSquaredDistanceXZ(s, p[0], p[1], p[2]);
				break;
			case 4:
				final Vec3 p0 = p[0];
				final Vec3 p1 = p[1];
				final Vec3 p2 = p[2];
				final Vec3 p3 = p[3];

				maxSqDistance = max(max(squaredDistanceXZToCenter(s, p0), squaredDistanceXZToCenter(s, p1)),
						max(squaredDistanceXZToCenter(s, p2), squaredDistanceXZToCenter(s, p3)));
				break;
			default:
				maxSqDistance = Float.MAX_VALUE;
			}

			// The overshoot is the squared distance to the farthest point minus the squared
			// radius, and the smallest one is kept as the fallback.
			final float extError = maxSqDistance - s.getRadius();

			if (extError < bestExtError) {
				bestExtError = extError;
				bestOutside = i;
			}
		}

		// Copy the best
		final int[] bestIndices = subsets[bestSubset == -1 ? bestOutside : bestSubset];

		copySupportPoints(p, size, bestIndices);
	}

	/**
	 * Fisher–Yates shuffle: going from the end, each slot i swaps with a slot j drawn uniformly
	 * from [0, i].
	 */
	private final static void shuffle(final Vec3[] supportPoints) {
		final Random r = MathFunc.random();

		for (int i = supportPoints.length - 1; i > 0; i--) {
			final int j = r.nextInt(i + 1);

			final Vec3 t = supportPoints[i];
			supportPoints[i] = supportPoints[j];
			supportPoints[j] = t;
		}
	}

	/**
	 * Moves the points named by subset to the front of vec3Array and sets size to the subset
	 * length. The picks are gathered into a new array first so that writing one slot cannot
	 * overwrite a point still to be read; subset {1, 2} turns [p0, p1, p2] into [p1, p2, p2] with
	 * size 2, and later slots are left as they were.
	 */
	private final static void copySupportPoints(final Vec3[] vec3Array, final int[] size, final int[] subset) {
		final Vec3 supportPoints[];

		switch (subset.length) {
		case 2: {
			final Vec3 a = vec3Array[subset[0]];
			final Vec3 b = vec3Array[subset[1]];

			supportPoints = new Vec3[] { a, b };
		}
			break;
		case 3: {
			final Vec3 a = vec3Array[subset[0]];
			final Vec3 b = vec3Array[subset[1]];
			final Vec3 c = vec3Array[subset[2]];

			supportPoints = new Vec3[] { a, b, c };
		}
			break;
		case 4: {
			final Vec3 a = vec3Array[subset[0]];
			final Vec3 b = vec3Array[subset[1]];
			final Vec3 c = vec3Array[subset[2]];
			final Vec3 d = vec3Array[subset[3]];

			supportPoints = new Vec3[] { a, b, c, d };
		}
			break;
		default:
			supportPoints = null;
		}
		if (supportPoints != null)
			for (int i = 0; i < supportPoints.length; i++)
				vec3Array[i] = supportPoints[i];

		size[0] = subset.length;
	}

	/**
	 * Compares against the radius field, which the callers keep squared during their scans; points
	 * exactly on the boundary count as inside.
	 */
	private final static boolean containsPointXZ(final Sphere s, final Vec3 p) {
		return squaredDistanceXZToCenter(s, p) <= s.getRadius();
	}

	// distances
	private final static float squaredDistanceToCenter(final Sphere s, final Vec3 p) {
		return s.getCenter().distanceSqr(p);
	}

	private final static float maxSquaredDistance3(final Sphere s, final Vec3 p0, final Vec3 p1, final Vec3 p2) {
		return max(max(squaredDistanceToCenter(s, p0), squaredDistanceToCenter(s, p1)), squaredDistanceToCenter(s, p2));
	}

	// setters
	private final static void setSpherePoint(final Sphere s, final Vec3 a) {
		// Unlike setSpherePointXZ, the y coordinate is kept.
		s.getCenter().set(a);
		s.setRadius(0.0f);
	}

	private final static void setDiameterSphere(final Sphere s, final Vec3 a, final Vec3 b) {
		final float ax = a.x;
		final float ay = a.y;
		final float az = a.z;
		final float bx = b.x;
		final float by = b.y;
		final float bz = b.z;

		final float centerX = (ax + bx) * 0.5f;
		final float centerY = (ay + by) * 0.5f;
		final float centerZ = (az + bz) * 0.5f;

		final float adx = ax - centerX;
		final float ady = ay - centerY;
		final float adz = az - centerZ;
		final float bdx = bx - centerX;
		final float bdy = by - centerY;
		final float bdz = bz - centerZ;

		final float as = adx * adx + ady * ady + adz * adz;
		final float bs = bdx * bdx + bdy * bdy + bdz * bdz;

		final float squaredRadius = max(as, bs);

		s.getCenter().set(centerX, centerY, centerZ);
		s.setRadius(squaredRadius);
	}

	/**
	 * Circle through three points in 3D, found relative to c: the center is c + l1·(a−c) +
	 * l2·(b−c), where equal distances require the Gram system [a11 a12; a12 a22]·(l1, l2) =
	 * (a11/2, a22/2).
	 */
	private final static void setCircumcircle(final Sphere s, final Vec3 a, final Vec3 b, final Vec3 c) {
		final Vec3 t0 = MemoryStack.useVec3();
		final Vec3 t1 = MemoryStack.useVec3();
		final Vec3 tcs = MemoryStack.useVec3();

		t0.subtract(a, c);
		t1.subtract(b, c);

		final float a11 = t0.dot(t0);
		final float a12 = t0.dot(t1);
		final float a22 = t1.dot(t1);
		final float det = a11 * a22 - a12 * a12;
		float squaredRadius;

		// Near-collinear triples (|det| ≤ 0.001) get the Float.MAX_VALUE marker, as in
		// setCircumcircleXZ.
		if (abs(det) > 0.001f) {
			float r1 = 0.5f;
			float r2;
			float scale;
			float m22;
			float m12;
			float m11;

			// For accuracy, the system is divided by max(a11, a22)
			if (a11 >= a22) {
				// After the division, scale = (larger entry)² / det is the reciprocal of the
				// scaled determinant, so the weights below need no further division.
				m22 = a22 / a11;
				r2 = m22 * 0.5f;
				scale = a11 * a11 / det;
				m12 = a12 / a11;
				m11 = 1.0f;
			} else {
				m11 = a11 / a22;
				m22 = 1.0f;
				scale = a22 * a22 / det;
				m12 = a12 / a22;
				r1 = m11 * 0.5f;
				r2 = 0.5f;
			}

			// barycentric weights of the center (Cramer's rule)
			final float l1 = (m22 * r1 - m12 * r2) * scale;
			// Example: a = (2,0,0), b = (0,2,0), c = (0,0,0) give a11 = a22 = 4, a12 = 0, det = 16
			// and scale 1, so l1 = l2 = 0.5 and l3 = 0, the center is (1,1,0) and the squared
			// radius is 2.
			final float l2 = scale * (m11 * r2 - m12 * r1);
			final float l3 = 1.0f - l1 - l2;

			final Vec3 center = s.getCenter();
			center.multiply(a, l1);
			center.addScale(center, b, l2);
			center.addScale(center, c, l3);

			squaredRadius = maxSquaredDistance3(s, a, b, c);
		} else {
			s.getCenter().setZero();
			squaredRadius = Float.MAX_VALUE;
		}
		s.setRadius(squaredRadius);

		MemoryStack.freeVec3(t0);
		MemoryStack.freeVec3(t1);
		MemoryStack.freeVec3(tcs);
	}

	/**
	 * 3D form of fitSphereXZ that also tries four-point circumspheres and handles up to five
	 * points (sn + 1 = 5).
	 */
	private final static void fitSphere(final Sphere s, final Vec3[] p, final int[] size, final int[][] subsets) {
		final int sn = size[0];
		int bestSubset = -1;
		int bestOutside = -1;
		float bestRadius = Float.MAX_VALUE;
		float bestExtError = Float.MAX_VALUE;

		for (int i = 0; i < subsets.length; i++) {
			final int[] subset = subsets[i];

			switch (subset.length) {
			case 2:
				setDiameterSphere(s, p[subset[0]], p[subset[1]]);
				break;
			case 3:
				setCircumcircle(s, p[subset[0]], p[subset[1]], p[subset[2]]);
				break;
			case 4:
				setCircumsphere(s, p[subset[0]], p[subset[1]], p[subset[2]], p[subset[3]]);
				break;
			default:
				continue;
			}

			if (s.getRadius() == Float.MAX_VALUE)
				continue;

			if (s.getRadius() < bestRadius) {
				// test if current sphere encloses all points from
				// the set
				boolean enclosing = false;

				switch (sn + 1) {
				case 3:
					enclosing = containsPoint(s, p[0])
							&& containsPoint(s, p[1])
							&& containsPoint(s, p[2]);
					break;
				case 4:
					enclosing = containsPoint(s, p[0])
							&& containsPoint(s, p[1])
							&& containsPoint(s, p[2]) && containsPoint(s, p[3]);
					break;
				case 5:
					enclosing = containsPoint(s, p[0])
							&& containsPoint(s, p[1])
							&& containsPoint(s, p[2]) && containsPoint(s, p[3])
							&& containsPoint(s, p[4]);
					break;
				}

				if (enclosing) {
					bestRadius = s.getRadius();
					bestSubset = i;
					continue;
				}
			}

			// test how much the point outside the enclosing sphere
			// would cost & update
			final float maxSqDistance;

			switch (sn + 1) {
			case 3:
				maxSqDistance = maxSquaredDistance3(s, p[0], p[1], p[2]);
				break;
			case 4:
				maxSqDistance = maxSquaredDistance(s, p[0], p[1], p[2], p[3]);
				break;
			case 5:
				final Vec3 p0 = p[0];
				final Vec3 p1 = p[1];
				final Vec3 p2 = p[2];
				final Vec3 p3 = p[3];
				final Vec3 p4 = p[4];

				maxSqDistance = max(max(max(squaredDistanceToCenter(s, p0), squaredDistanceToCenter(s, p1)),
						max(squaredDistanceToCenter(s, p2), squaredDistanceToCenter(s, p3))),
						squaredDistanceToCenter(s, p4));
				break;
			default:
				maxSqDistance = Float.MAX_VALUE;
			}

			final float extError = maxSqDistance - s.getRadius();

			if (extError < bestExtError) {
				bestExtError = extError;
				bestOutside = i;
			}
		}

		// copy the best
		final int[] bestIndices = subsets[bestSubset == -1 ? bestOutside : bestSubset];

		copySupportPoints(p, size, bestIndices);
	}

	private final static boolean containsPoint(final Sphere s, final Vec3 p) {
		return squaredDistanceToCenter(s, p) <= s.getRadius();
	}

	/**
	 * Computes a bounding volume using all the axis aligned vertices.
	 * 
	 * @param type
	 *            the {@link VolumeType} used enum.
	 * @param vertices
	 *            a dirty {@link Vec3Array}.
	 * @return the {@link IVolume} computed.
	 */
	public static IVolume<?> compute(final VolumeType type, final Vec3Array vertices) {
		// Passes the full array length as the vertex count.
		return compute(type, vertices, vertices.length);
	}

	/**
	 * Computes a bounding volume using all the axis aligned vertices.
	 * 
	 * @param type
	 *            the {@link VolumeType} used enum.
	 * @param vertices
	 *            a dirty {@link Vec3Array}.
	 * @param length
	 *            - the number of vertices to take.
	 * @return the {@link IVolume} computed.
	 */
	public static IVolume<?> compute(final VolumeType type, final Vec3Array vertices, final int length) {
		// A null array, or a count larger than the array, yields null instead of a volume.
		if (vertices == null || vertices.length < length) {
			return null;
		}

		VolumeComputer c = null;

		if (type == VolumeType.BOX) {
			c = boxComputer;
		} else if (type == VolumeType.SPHERE) {
			c = sphereComputer;
		} else if (type == VolumeType.CYLINDER) {
			c = cylinderComputer;
		} else if (type == VolumeType.CAPSULE) {
			c = capsuleComputer;
		}

		return c.computeVolume(vertices, length);
	}

	abstract IVolume<?> computeVolume(Vec3Array verticesArray, int length);

	static final class BoxComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(final Vec3Array verticesArray, final int length) {
			// Min and max are widened componentwise by every vertex, giving the axis-aligned
			// extents of the first length vertices.
			final Box box = Box.notInitialized();
			final Vec3 min = box.getMin();
			final Vec3 max = box.getMax();

			final Vec3 v = new Vec3();

			for (int i = 0; i < length; i++) {
				verticesArray.get(i, v);
				min.min(min, v);
				max.max(max, v);
			}

			return box;
		}

	}

	static final class SphereComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(final Vec3Array verticesArray, final int length) {
			final Vec3 v = new Vec3();
			final Box box = Box.notInitialized();
			final Vec3 min = box.getMin();
			final Vec3 max = box.getMax();

			for (int i = 0; i < length; i++) {
				verticesArray.get(i, v);
				min.min(min, v);
				max.max(max, v);
			}

			// The returned sphere comes entirely from computeSphere over the first length
			// vertices.
			final Sphere sphere = Sphere.empty();

			computeSphere(sphere, verticesArray, length);

			return sphere;
		}

	}

	static final class CylinderComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(final Vec3Array verticesArray, final int length) {
			final Vec3 v = new Vec3();
			// The y extremes start at opposite ends of the float range, so the first vertex sets
			// both.
			float minYValue = Float.MAX_VALUE;
			float maxYValue = -Float.MAX_VALUE;

			for (int i = 0; i < length; i++) {
				verticesArray.get(i, v);

				minYValue = MathFunc.min(minYValue, v.y);
				maxYValue = MathFunc.max(maxYValue, v.y);
			}

			// The height is the full y extent, while the xz position and radius come from the xz
			// circle.
			final float height = maxYValue - minYValue;

			// compute a sphere on the XZ -plane. Thus the Sphere's center won't hold
			// height information
			final Vec3 center = new Vec3();
			final float squaredRadius = computeRadius(center, verticesArray, length);

			// update the Sphere's center to hold the height
			center.y = minYValue;

			// The center keeps the circle's xz position with y at the lowest vertex, so it marks
			// the base; the radius argument is computeRadius's return value, already
			// square-rooted.
			return new Cylinder(center, squaredRadius, height);
		}
	}

	static final class CapsuleComputer extends VolumeComputer {

		/**
		 * Fits an xz circle of radius r (the value computeRadius returns, held in squaredRadius),
		 * then places the top and bottom cap-sphere centers on that circle's vertical axis and
		 * joins them with the body.
		 */
		@Override
		final IVolume<?> computeVolume(final Vec3Array verticesArray, final int length) {
			final Vec3 tmp = new Vec3();
			final Box box = Box.notInitialized();
			final Vec3 min = box.getMin();
			final Vec3 max = box.getMax();

			for (int i = 0; i < length; i++) {
				verticesArray.get(i, tmp);
				min.min(min, tmp);
				max.max(max, tmp);
			}

			final Vec3 center = new Vec3();
			final Vec3 vertex = new Vec3();

			// compute a sphere on the XZ -plane. Thus the Sphere's center won't hold
			// height information
			final float squaredRadius = computeRadius(center, verticesArray, length);

			// min0 and max0 are the bottom and top cap centers; their y values start at opposite
			// extremes, so the first vertex moves both.
			final Vec3 min0 = center.clone();
			min0.y = Float.MAX_VALUE;

			final Vec3 max0 = center.clone();
			max0.y = -Float.MAX_VALUE;

			final Vec3 cutVertex = new Vec3();

			for (int i = 0; i < length; i++) {
				verticesArray.get(i, vertex);

				final float vY = vertex.y;

				// Only a vertex above the current top center can push it up; the center is first
				// raised to at least vY − r, the height at which a vertex on the axis would touch
				// the cap.
				if (vY > max0.y) {
					final float maxY = vY - squaredRadius;

					if (maxY > max0.y)
						max0.y = maxY;

					cutVertex.subtract(vertex, max0);

					// If the vertex still lies outside the cap sphere, the center rises until the
					// vertex lies on the cap sphere.
					if (cutVertex.magnitude() > squaredRadius) {
						final float cutY = cutVertex.y;
						cutVertex.y = 0f;

						// The new center y is vY − sqrt(r² − h²), where h is the vertex's xz
						// distance from the axis, so the vertex lands on the cap; the max with 0
						// keeps the root real when h exceeds r. Example: r = 2, axis at x = z = 0,
						// vertex (0.6, 5, 0.8): h² = 1, the center first goes to 3, the offset
						// length √5 exceeds 2, so the center ends at about 3.268 and the distance
						// is exactly 2.
						max0.y += cutY - sqrt(max(squaredRadius * squaredRadius - cutVertex.magnitudeSqr(), 0f));
					}
				}

				// Mirror case for the bottom cap: the center drops to at most vY + r, and if the
				// vertex is still outside, the center moves to vY + sqrt(r² − h²), because cutY is
				// negative here.
				if (vY < min0.y) {
					final float minY = vY + squaredRadius;

					if (minY < min0.y)
						min0.y = minY;

					cutVertex.subtract(vertex, min0);

					if (cutVertex.magnitude() > squaredRadius) {
						final float cutY = cutVertex.y;
						cutVertex.y = 0f;

						min0.y += cutY + sqrt(max(squaredRadius * squaredRadius - cutVertex.magnitudeSqr(), 0f));
					}
				}
			}

			// capsule's height ( cylinder body )
			final float height = max(max0.y - min0.y, 0.0f);
			// update the Sphere's center to hold the height
			center.y = min(min0.y, max0.y) - squaredRadius;

			return new Capsule(center, squaredRadius, height);
		}
	}

}
