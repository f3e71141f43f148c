package com.ixledex.math;

import com.ixledex.memory.MemoryStack;

/**
 * Plane described by a normal and an offset.
 * Equation of the plane: ax + by + cz + d = 0
 */
public class Plane {
    /**
     * Normal to the plane (the perpendicular vector to the plane)
     */
    private final Vec3 normal;
    /**
     * Offset of the plane (the d component of the plane equation)
     */
    private float offset;

    /**
     * Constructs a default plane based on zero offset and the normal vector on the positive axis Z
     */
    public Plane() {
        this(0.0f, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Stores a, b, c as given without normalizing, unlike set(a, b, c, d), so distance() is only a
     * true distance when the normal has unit length.
     */
    public Plane(final float a, final float b, final float c, final float d) {
        this.normal = new Vec3(a, b, c);
        this.offset = d;
    }

    @Override
    public final Plane clone() {
        return new Plane(this.normal.x, this.normal.y, this.normal.z, this.offset);
    }

    /**
     * Returns the distance from the point to the plane
     */
    public final float distance(final Vec3 point) {
        // Signed: positive on the side the normal points to; zero on the plane.
        return point.dot(this.normal) + this.offset;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean retVal;
        if (this == o) {
            retVal = true;
        }
        else if (o == null || this.getClass() != o.getClass()) {
            retVal = false;
        }
        else {
            final Plane plane = (Plane)o;
            if (plane.normal.equals(this.normal)) {
                retVal = (plane.offset == this.offset);
            }
            else {
                retVal = false;
            }
        }
        return retVal;
    }

    public final float getA() {
        return this.normal.x;
    }

    public final float getB() {
        return this.normal.y;
    }

    public final float getC() {
        return this.normal.z;
    }

    public final float getD() {
        return this.offset;
    }

    /**
     * Returns the point on the plane
     */
    public final Vec3 getFixedPointOnPlane(final Vec3 vector) {
        // Solves for the axis with the largest normal component to avoid dividing by a near-zero
        // one; on a tie X is preferred, and a tie between Y and Z falls through to Z.
        Vec3 retVal = null;
        final float a = MathFunc.abs(this.getA());
        final float b = MathFunc.abs(this.getB());
        final float c = MathFunc.abs(this.getC());
        if (a >= b && a >= c) {
            retVal = vector.set(-this.offset / this.getA(), 0.0f, 0.0f);
        }
        else if (b > a && b > c) {
            retVal = vector.set(0.0f, -this.offset / this.getB(), 0.0f);
        }
        else {
            retVal = vector.set(0.0f, 0.0f, -this.offset / this.getC());
        }
        return retVal;
    }

    /**
     * Returns the normal of the plane
     */
    public final Vec3 getNormal() {
        return this.normal;
    }

    /**
     * Picks x and y in [0, 1) and solves for z, so a plane with zero C component gives infinite or
     * NaN z.
     */
    public final Vec3 getRandomPointOnPlane(final Vec3 vector) {
        final float x = (float)Math.random();
        final float y = (float)Math.random();
        final float z = -(this.offset + this.getA() * x + this.getB() * y) / this.getC();
        vector.set(x, y, z);
        return vector;
    }

    /**
     * Retries until the two points are at least one unit apart; on a plane whose sample range
     * cannot reach that spread the loop never ends.
     */
    public final Vec3 getRandomVectorOnPlane(final Vec3 vector) {
        final Vec3 v1 = new Vec3();
        final Vec3 v2 = new Vec3();
        this.getRandomPointOnPlane(v1);
        do {
            this.getRandomPointOnPlane(v2);
        } while (v2.distance(v1) < 1.0f);
        vector.subtract(v2, v1);
        return vector;
    }

    @Override
    public final int hashCode() {
        long n = this.normal.hashCode() + 31L + 1L;
        n = n + (31L * n + Float.floatToIntBits(this.offset));
        return (int)(n ^ n >> 32);
    }

    /**
     * Returns the value of the parameter of the destination point on the ray
     */
    public final boolean intersect(final Percent percent, final Line line) {
        // Solves n.(o + t*d) + offset = 0 for t; part2 is zero when the line runs parallel to the
        // plane.
        final float part1 = this.normal.dot(line.getOrigin()) + this.offset;
        final float part2 = -this.normal.dot(line.getDirection());
        if (part2 == 0.0f) {
            percent.set(0.0f);
            return false;
        }
        // The parameter is not bounded to [0, 1] or to positive values; callers decide how to
        // treat hits behind the origin.
        percent.set(part1 / part2);
        return true;
    }

    /**
     * Returns the intersection point of a ray and a plane
     */
    public final boolean intersect(final Vec3 vector, final Line line) {
        // When parallel, the result is set to the line origin and false is returned.
        final Percent percent = new Percent();
        if (!this.intersect(percent, line)) {
            vector.set(line.getOrigin());
            return false;
        }
        final float p = percent.get(); // parameter of the destination point
        vector.addScale(line.getOrigin(), line.getDirection(), p);
        return true;
    }

    /**
     * Reverse side of the plane
     */
    public void inverseSide() {
        this.normal.multiply(-1.0f);
        this.offset = -this.offset;
    }

    /**
     * Mirroring the orientation relative to the plane
     */
    public final Quat mirrorOrientation(final Quat result, final Quat quat) {
        final Vec3 v1 = new Vec3();
        final Vec3 v2 = new Vec3();
        final Vec3 v3 = new Vec3();
        quat.getAxisX(v1);
        quat.getAxisY(v2);
        this.mirrorVector(v1, v1);
        this.mirrorVector(v2, v2);
        v1.normalize();
        v2.normalize();
        // Rebuilds the third axis from the mirrored X and Y so the basis stays right-handed;
        // mirroring alone would flip it.
        v3.normal(v1, v2);
        result.setAxis(v1, v2, v3);
        return result;
    }

    /**
     * Mirroring the point relative to the plane
     */
    public final Vec3 mirrorPoint(final Vec3 result, final Vec3 point) {
        // Reflects across the plane by subtracting twice the signed distance along the normal;
        // assumes a unit normal.
        final Vec3 tmp = new Vec3();
        final float length = this.distance(point);
        tmp.multiply(this.normal, length * 2.0f);
        result.subtract(point, tmp);
        return result;
    }

    /**
     * Mirroring the vector relative to the plane
     */
    public final Vec3 mirrorVector(final Vec3 result, final Vec3 vector) {
        final Vec3 tmp = new Vec3();
        // Direction-only reflection ignores the offset.
        tmp.multiply(this.normal, vector.dot(this.normal) * 2.0f);
        result.subtract(vector, tmp);
        return result;
    }

    /**
     * Plane.multiply(T, P) = P.multiply(T-1.transpose())
     */
    public Plane multiply(final Mat4x4 matrix, final Plane result) {
        final Mat4x4 mat = MemoryStack.useMat();
        final Vec4 vec = MemoryStack.useVec4();
        // Temporaries come from MemoryStack and must be freed in reverse order of use, as done
        // below.
        mat.inverseTranspose(matrix);
        vec.set(result.getA(), result.getB(), result.getC(), result.getD());
        mat.multiply(vec, vec);
        final float length = (float)Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
        this.set(vec.x, vec.y, vec.z, vec.w / length);
        MemoryStack.freeVec4(vec);
        MemoryStack.freeMat(mat);
        return this;
    }

    /**
     * Plane.multiplyInverse(T, P) = P.multiply(T.transpose())
     */
    public Plane multiplyInv(final Mat4x4 matrix, final Plane result) {
        final Mat4x4 mat = MemoryStack.useMat();
        final Vec4 vec = MemoryStack.useVec4();
        mat.transpose(matrix);
        vec.set(result.getA(), result.getB(), result.getC(), result.getD());
        mat.multiply(vec, vec);
        final float length = (float)Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
        this.set(vec.x, vec.y, vec.z, vec.w / length);
        MemoryStack.freeVec4(vec);
        MemoryStack.freeMat(mat);
        return this;
    }

    /**
     * Projects the vector along the direction to the plane and returns the projection point
     */
    public final Vec3 projectAlongDirection(final Vec3 result, final Vec3 point, final Vec3 direction) {
        return this.projectAlongDirection(result, point, direction, false);
    }

    /**
     * Projects the vector along the direction to the plane and returns the projection point
     */
    public final Vec3 projectAlongDirection(final Vec3 result, final Vec3 point, final Vec3 direction,
            final boolean needTest) {
        result.set(direction);
        float dot = result.dot(this.normal);
        // A direction parallel to the plane would divide by zero; with needTest it is nudged by
        // 0.001 on each axis to get a usable dot product. Without it the result is infinite or
        // NaN.
        if (needTest && dot == 0.0f) {
            result.set(0.001f, 0.001f, 0.001f);
            result.add(direction);
            dot = result.dot(this.normal);
        }
        final float fract = -this.distance(point) / dot;
        result.addScale(point, result, fract);
        return result;
    }

    /**
     * Projects the point along the normal to the plane and returns the projection point
     */
    public final Vec3 projectPoint(final Vec3 result, final Vec3 point) {
        final float length = this.distance(point);
        result.addScale(point, this.normal, -length);
        return result;
    }

    /**
     * Projects the vector along the normal to the plane and returns the projection vector
     */
    public final Vec3 projectVector(final Vec3 result, final Vec3 vector) {
        final float dot = vector.dot(this.normal);
        result.addScale(vector, this.normal, -dot);
        return result;
    }

    /**
     * Sets the plane components
     */
    public Plane set(final float a, final float b, final float c, final float d) {
        // Only the normal is normalized; d is kept as passed, so a plane given with a non-unit
        // normal changes position unless d is scaled by the caller.
        this.normal.set(a, b, c);
        this.normal.normalize();
        this.offset = d;
        return this;
    }

    /**
     * Sets components from an existing plane
     */
    public final Plane set(final Plane plane) {
        this.normal.set(plane.normal);
        this.offset = plane.offset;
        return this;
    }

    /**
     * Sets the distance to the origin
     */
    public Plane setD(final float d) {
        this.offset = d;
        return this;
    }

    /**
     * Sets the plane from the two directions
     */
    public final Plane setFromDirections(final Vec3 v1, final Vec3 v2) {
        return this.setFromDirections(v1, v2, Vec3.ZERO);
    }

    /**
     * Sets the plane from the two directions and point on plane
     */
    public final Plane setFromDirections(final Vec3 v1, final Vec3 v2, final Vec3 point) {
        // The normal comes from the two directions, which must not be parallel.
        this.normal.normal(v1, v2);
        this.offset = -this.normal.dot(point);
        return this;
    }

    /**
     * Sets the plane from the normal and the point on plane
     */
    public final Plane setFromNormal(final Vec3 normal, final Vec3 point) {
        this.normal.normalize(normal);
        this.offset = -this.normal.dot(point);
        return this;
    }

    /**
     * Sets the plane's perpendicular vector
     */
    public final Plane setNormal(final Vec3 vector) {
        // The vector is stored as given, not normalized, and the offset stays, so the plane moves.
        this.normal.set(vector);
        return this;
    }

    @Override
    public final String toString() {
        return "Plane(" + this.normal.x + ", " + this.normal.y + ", " + this.normal.z + ", " + this.offset + ")";
    }
}
