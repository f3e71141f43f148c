/*
 * Models an infinite line as an origin and a direction, both owned by the line. The getters return
 * these vectors themselves, so callers can change the line in place. Queries build temporary
 * vectors and write their answers into vectors the caller supplies. The closest-points and
 * plane-intersection methods solve small linear systems, and when the input is degenerate they
 * return false without writing anything.
 */
package com.ixledex.math;

/**
 * A line through an origin along a direction; the points of the line are origin + t * direction.
 * The direction keeps the length it was given.
 */
public class Line {
	private final Vec3 origin = new Vec3();
	private final Vec3 direction = new Vec3(0f, 0f, 1f);
	
	
	/**
	 * Finds the points where this line and another one come closest.
	 * 
	 * @param onThis
	 * 		receives the closest point of this line; may be {@code null}
	 * @param onOther
	 * 		receives the closest point of the other line; may be {@code null}
	 * 
	 * @return {@code false} if the lines are parallel, and the points are left unchanged
	 */
	public final boolean closestDistance(Line other, Vec3 onThis, Vec3 onOther) {
		// Solves for the s and t that minimize the distance between origin + s * direction and
		// other.origin + t * other.direction, using the dot products a to e of the two-line
		// closest-point equations.
		Vec3 w = new Vec3().subtract(origin, other.origin);
		float a = direction.dot(direction);
		float b = direction.dot(other.direction);
		float c = other.direction.dot(other.direction);
		float d = direction.dot(w);
		float e = other.direction.dot(w);
		float denominator = a * c - b * b;
		// The denominator equals |d1|² |d2|² sin²θ, so comparing it with a 1e-12 share of a * c
		// catches near-parallel lines whatever the direction lengths. Zero-length directions are
		// rejected as well.
		if (denominator <= 1e-12f * a * c || a == 0f || c == 0f) {
			return false;
		}
		// Example: this line runs from (0,0,0) along x and the other from (0,0,1) along y. Then w
		// = (0,0,-1), a = c = 1 and b = d = e = 0, so s = t = 0, and the closest points are
		// (0,0,0) and (0,0,1).
		float s = (b * e - c * d) / denominator;
		float t = (a * e - b * d) / denominator;
		if (onThis != null) {
			onThis.addScale(origin, direction, s);
		}
		if (onOther != null) {
			onOther.addScale(other.origin, other.direction, t);
		}
		return true;
	}
	
	/**
	 * Returns the signed distance from the origin to the projection of a point on this line,
	 * positive along the direction.
	 */
	public final float distanceAlongLine(Vec3 point) {
		// Dividing by the length gives world units even though the direction keeps the length it
		// was given.
		float length = direction.magnitude();
		if (length == 0f) {
			return 0f;
		}
		return new Vec3().subtract(point, origin).dot(direction) / length;
	}
	
	public final Vec3 getDirection() {
		// Returns the field itself, so changing the vector moves this line.
		return direction;
	}
	
	public final Vec3 getOrigin() {
		return origin;
	}
	
	/**
	 * Sets this line to the intersection of two planes.
	 * 
	 * @return {@code false} if the planes are parallel, and this line is left unchanged
	 */
	public final boolean intersection(Plane a, Plane b) {
		Vec3 n1 = a.getNormal();
		Vec3 n2 = b.getNormal();
		// The direction is the cross product of the normals, and its length is kept as is.
		Vec3 dir = new Vec3().cross(n1, n2);
		float n11 = n1.dot(n1);
		float n22 = n2.dot(n2);
		float n12 = n1.dot(n2);
		// det is the Gram determinant of the normals. The origin is sought as c1 * n1 + c2 * n2,
		// the point of the line that lies in the normals' span, which is also the point nearest
		// the world origin.
		float det = n11 * n22 - n12 * n12;
		if (dir.magnitudeSqr() == 0f || det == 0f) {
			return false;
		}
		// the planes are n.x + d = 0, so n.x = -d
		float h1 = -a.getD();
		float h2 = -b.getD();
		// Cramer's rule on n1·(c1 n1 + c2 n2) = h1 and n2·(c1 n1 + c2 n2) = h2. Example: the
		// planes z = 0 and x = 0 with d = 0 give h1 = h2 = 0, so the origin is 0 and the direction
		// is (0,0,1) × (1,0,0) = (0,1,0).
		float c1 = (h1 * n22 - h2 * n12) / det;
		float c2 = (h2 * n11 - h1 * n12) / det;
		origin.set(n1).multiply(c1);
		// origin is both the source and the target, so c2 * n2 is added to the c1 * n1 already
		// stored there.
		origin.addScale(origin, n2, c2);
		direction.set(dir);
		return true;
	}
	
	/**
	 * Projects a point orthogonally on this line.
	 * 
	 * @return result
	 */
	public final Vec3 project(Vec3 result, Vec3 point) {
		float lengthSqr = direction.dot(direction);
		if (lengthSqr == 0f) {
			return result.set(origin);
		}
		// Using the squared length avoids a square root; t is measured in units of direction, so
		// the result is origin + t * direction.
		float t = new Vec3().subtract(point, origin).dot(direction) / lengthSqr;
		return result.addScale(origin, direction, t);
	}
	
	/**
	 * Sets the origin and the direction of this line.
	 * 
	 * @return this line
	 */
	public final Line setDirection(Vec3 origin, Vec3 direction) {
		this.origin.set(origin);
		this.direction.set(direction);
		return this;
	}
	
	/**
	 * Sets this line through two points: its origin is the first, and it reaches the second at
	 * t = 1.
	 * 
	 * @return this line
	 */
	public final Line setPoints(Vec3 from, Vec3 to) {
		this.origin.set(from);
		// The direction becomes to - from without normalizing, which is why t = 1 lands on to.
		this.direction.subtract(to, from);
		return this;
	}
	
	@Override
	public String toString() {
		return "Line(" + origin + ", " + direction + ")";
	}
}
