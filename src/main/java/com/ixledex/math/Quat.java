/*
 * Represents a 3D rotation as a quaternion with vector part x, y, z and scalar part w, and
 * converts it to and from rotation matrices, Euler angle triples, axis-angle pairs, basis axes and
 * look-at frames. Arithmetic and setter methods change this instance and return it for chaining,
 * while conversions write into a caller-supplied Vec3 or Mat4x4. Every matrix-producing method
 * expands the same doubled products (x2 = 2x², xy = 2xy and so on) into one 3x3 rotation, which is
 * only a rotation when the length is 1; normalize restores that. The matrix-reading setters invert
 * this expansion with the trace method and finish with normalize, so getMatrix3x3 followed by
 * setRotationMatrix returns the same rotation up to sign.
 */
package com.ixledex.math;

import com.ixledex.memory.MemoryStack;
import com.ixledex.util.IData;

/**
 * A Quaternion class.
 */
public final class Quat implements IData<Quat> {
    /**
     * x, y and z hold the vector part and w the scalar part, so (0, 0, 0, 1) is the identity; the
     * axis, angle and matrix formulas assume unit length, and a quaternion and its negation
     * describe the same rotation.
     */
    protected float x;
    protected float y;
    protected float z;
    protected float w;

    /**
     * A constant representing an identity quat, or a quat with no rotation.
     */
    public static final Quat IDENTITY = new Quat();

    public Quat() {
        this(0.0f, 0.0f, 0.0f, 1.0f);
    }

    public Quat(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Post-multiplies the 3x3 block of matrix by the rotation of quat (the block getMatrix3x3
     * writes) and stores the product in result. Reading m[c * 4 + r] as row r, column c, each
     * r_mCR entry is row R of matrix dotted with column C of the rotation, e.g. r_m01 is row 1
     * times column 0; indices 3, 7, 11 and 12-15 of result are not written.
     */
    protected static final void multiply(Mat4x4 result, Mat4x4 matrix, Quat quat) {
        final float x2 = quat.x * 2.0f * quat.x;
        final float y2 = quat.y * 2.0f * quat.y;
        final float z2 = quat.z * 2.0f * quat.z;
        final float xy = quat.x * 2.0f * quat.y;
        final float xz = quat.x * 2.0f * quat.z;
        final float xw = quat.x * 2.0f * quat.w;
        final float yz = quat.y * 2.0f * quat.z;
        final float yw = quat.y * 2.0f * quat.w;
        final float zw = quat.z * 2.0f * quat.w;

        // m2_mCR holds the rotation entry at row R, column C, the same values getMatrix3x3 stores
        // at m[C * 4 + R].
        final float m2_m00 = 1.0f - y2 - z2;
        final float m2_m01 = xy + zw;
        final float m2_m02 = xz - yw;
        final float m2_m10 = xy - zw;
        final float m2_m11 = 1.0f - x2 - z2;
        final float m2_m12 = yz + xw;
        final float m2_m20 = xz + yw;
        final float m2_m21 = yz - xw;
        final float m2_m22 = 1.0f - x2 - y2;

        final float r_m00 = matrix.m[0] * m2_m00 + matrix.m[4] * m2_m01 + matrix.m[8] * m2_m02;
        final float r_m01 = matrix.m[1] * m2_m00 + matrix.m[5] * m2_m01 + matrix.m[9] * m2_m02;
        final float r_m02 = matrix.m[2] * m2_m00 + matrix.m[6] * m2_m01 + matrix.m[10] * m2_m02;
        final float r_m10 = matrix.m[0] * m2_m10 + matrix.m[4] * m2_m11 + matrix.m[8] * m2_m12;
        final float r_m11 = matrix.m[1] * m2_m10 + matrix.m[5] * m2_m11 + matrix.m[9] * m2_m12;
        final float r_m12 = matrix.m[2] * m2_m10 + matrix.m[6] * m2_m11 + matrix.m[10] * m2_m12;
        final float r_m20 = matrix.m[0] * m2_m20 + matrix.m[4] * m2_m21 + matrix.m[8] * m2_m22;
        final float r_m21 = matrix.m[1] * m2_m20 + matrix.m[5] * m2_m21 + matrix.m[9] * m2_m22;
        final float r_m22 = matrix.m[2] * m2_m20 + matrix.m[6] * m2_m21 + matrix.m[10] * m2_m22;

        // All nine products are formed before this first write, so result may be the same object
        // as matrix.
        result.m[0] = r_m00;
        result.m[1] = r_m01;
        result.m[2] = r_m02;
        result.m[4] = r_m10;
        result.m[5] = r_m11;
        result.m[6] = r_m12;
        result.m[8] = r_m20;
        result.m[9] = r_m21;
        result.m[10] = r_m22;
    }

    @Override
    public final Quat clone() {
        return new Quat(x, y, z, w);
    }

    /**
     * Negates the vector part in place; for a unit quaternion this is the inverse rotation, the
     * same as invert without the division by the squared length.
     */
    public final Quat conjugate() {
        x = -x;
        y = -y;
        z = -z;
        return this;
    }

    /**
     * Euclidean distance between the two 4-component values, not an angle: the identity and (0, 0,
     * 0, -1) are the same rotation yet lie 2.0 apart.
     */
    public final float distance(Quat other) {
        final float dx = x - other.x;
        final float dy = y - other.y;
        final float dz = z - other.z;
        final float dw = w - other.w;
        return MathFunc.sqrt(dx * dx + dy * dy + dz * dz + dw * dw);
    }

    /**
     * Sets this to dividend times the inverse of divisor in multiply's order, expanded as
     * multiply(dividend, conjugate of divisor) scaled by d = 1 / |divisor|². Dividing a quaternion
     * by itself gives w = |q|² · d = 1 and a zero vector part, the identity.
     */
    public final Quat divide(Quat dividend, Quat divisor) {
        float d = divisor.lengthSqr();
        // When the squared length is at most 0.001 the reciprocal is skipped and d keeps the
        // squared length itself as the factor.
        if (d > 1.0E-3F) {
            d = 1.0F / d;
        }
        // Read all components first so that this may be one of the operands
        final float lx = dividend.x;
        final float ly = dividend.y;
        final float lz = dividend.z;
        final float lw = dividend.w;
        final float rx = divisor.x;
        final float ry = divisor.y;
        final float rz = divisor.z;
        final float rw = divisor.w;
        x = (lx * rw - ly * rz + lz * ry - lw * rx) * d;
        y = (lx * rz + ly * rw - lz * rx - lw * ry) * d;
        z = (-lx * ry + ly * rx + lz * rw - lw * rz) * d;
        w = (lx * rx + ly * ry + lz * rz + lw * rw) * d;
        return this;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Quat q = (Quat) o;
        return x == q.x && y == q.y && z == q.z && w == q.w;
    }

    /**
     * Returns the rotation angle 2·acos(w) scaled by the dot product of the unit rotation axis
     * with direction. For 90° about z, (0, 0, 0.7071, 0.7071), and direction (0, 0, 1) the axis is
     * (0, 0, 1) and the result is π/2, while direction (1, 0, 0) gives 0. A zero vector part
     * returns 0 before the division, and direction's own length scales the result.
     */
    public final float getAngleProjected(Vec3 direction) {
        float len = x * x + y * y + z * z;
        len = MathFunc.sqrt(len);
        if (len == 0.0f) {
            return 0.0f;
        }
        len = 1.0f / len;
        final float nx = x * len;
        final float ny = y * len;
        final float nz = z * len;
        final float angleRad = MathFunc.acos(w) * 2.0f;
        return angleRad * (nx * direction.x + ny * direction.y + nz * direction.z);
    }

    /**
     * Recovers (ax, ay, az) such that setAnglesXYZ(ax, ay, az) rebuilds this rotation, whose
     * matrix is Rx·Ry·Rz. The locals follow getMatrix3x3's naming, so m10 is row 0, column 1 of
     * the rotation and m21 is row 1, column 2.
     */
    public final Vec3 getAnglesXYZ(Vec3 out) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;

        final float m00 = 1.0f - y2 - z2;
        final float m01 = xy + zw;
        final float m10 = xy - zw;
        final float m11 = 1.0f - x2 - z2;
        final float m21 = yz - xw;
        final float m22 = 1.0f - x2 - y2;

        final float ax;
        final float ay;
        final float az;

        // Row 0, column 2 of Rx·Ry·Rz is sin(ay); ax and az then come from atan2 of the other row
        // 0 and column 2 entries, each divided by cos(ay).
        ay = MathFunc.asin(xz + yw);
        final float cos = MathFunc.cos(ay);
        // Near ay = ±90° (|cos| at most 0.001) the x and z turns act about the same axis and
        // cannot be separated, so ax is fixed to 0 and atan2(m01, m11), which then equals
        // atan2(sin az, cos az), puts the whole remaining turn into az.
        if (MathFunc.abs(cos) > 0.001f) {
            final float mcos = 1.0f / cos;
            ax = MathFunc.atan2(-m21 * mcos, m22 * mcos);
            az = MathFunc.atan2(-m10 * mcos, m00 * mcos);
        } else {
            ax = 0.0f;
            az = MathFunc.atan2(m01, m11);
        }

        out.set(ax, ay, az);
        return out;
    }

    /**
     * Returns (acos of rotation row 1, column 1; asin of minus row 2, column 0; 0): the x slot,
     * filled from the local named az, is the angle between the y axis and its rotated image, and
     * the y slot uses the same entry getAnglesZYX passes to asin.
     */
    public final Vec3 getAnglesYX(Vec3 out) {
        final float ay;
        final float az;

        final float xz = x * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float x2 = x * 2.0f * x;
        final float z2 = z * 2.0f * z;

        ay = -(xz - yw);
        final float m22 = 1.0f - x2 - z2;
        az = MathFunc.acos(m22);
        out.set(az, MathFunc.asin(ay), 0.0f);
        return out;
    }

    /**
     * Inverse of setAnglesZYX, whose matrix is Rz·Ry·Rx with -sin(ay) at row 2, column 0, hence
     * asin(-(xz - yw)). ax comes from row 2 (locals m12 and m22 are row 2, columns 1 and 2) and az
     * from column 0 (m01 and m00).
     */
    public final Vec3 getAnglesZYX(Vec3 out) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;

        final float m00 = 1.0f - y2 - z2;
        final float m01 = xy + zw;
        final float m10 = xy - zw;
        final float m11 = 1.0f - x2 - z2;
        final float m12 = yz + xw;
        final float m22 = 1.0f - x2 - y2;

        final float ax;
        final float ay;
        final float az;

        ay = MathFunc.asin(-(xz - yw));
        final float cos = MathFunc.cos(ay);
        // In the gimbal case ax is fixed to 0 and atan2(-m10, m11) reads row 0, column 1 and row
        // 1, column 1, which for Rz·Ry reduce to sin az and cos az.
        if (MathFunc.abs(cos) > 0.001f) {
            final float mcos = 1.0f / cos;
            ax = MathFunc.atan2(m12 * mcos, m22 * mcos);
            az = MathFunc.atan2(m01 * mcos, m00 * mcos);
        } else {
            ax = 0.0f;
            az = MathFunc.atan2(-m10, m11);
        }

        out.set(ax, ay, az);
        return out;
    }

    /**
     * Writes the unit rotation axis to out and returns 2·acos(w), which exceeds π when w is
     * negative. A zero vector part, as for the identity or its negation, yields a zero axis and
     * angle 0.
     */
    public final float getAxisAngle(Vec3 out) {
        float len = x * x + y * y + z * z;
        len = MathFunc.sqrt(len);
        if (len == 0.0f) {
            out.setZero();
            return 0.0f;
        }
        len = 1.0f / len;
        final float nx = x * len;
        final float ny = y * len;
        final float nz = z * len;
        final float angleRad = MathFunc.acos(w) * 2.0f;
        out.set(nx, ny, nz);
        return angleRad;
    }

    /**
     * Returns rotate applied to (1, 0, 0), read straight from column 0 of the rotation; getAxisY
     * and getAxisZ do the same for (0, 1, 0) and (0, 0, 1) with columns 1 and 2.
     */
    public final Vec3 getAxisX(Vec3 out) {
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;
        out.set(1.0f - y2 - z2, xy + zw, xz - yw);
        return out;
    }

    public final Vec3 getAxisY(Vec3 out) {
        final float x2 = x * 2.0f * x;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float zw = z * 2.0f * w;
        out.set(xy - zw, 1.0f - x2 - z2, yz + xw);
        return out;
    }

    public final Vec3 getAxisZ(Vec3 out) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float xw = x * 2.0f * w;
        out.set(xz + yw, yz - xw, 1.0f - x2 - y2);
        return out;
    }

    /**
     * Returns rotateTransposed applied to (0, 0, -1), which is the negated row 2 of the rotation;
     * getLookAtLeft and getLookAtUp likewise give the images of (-1, 0, 0) and (0, 1, 0) under the
     * transposed rotation.
     */
    protected final Vec3 getLookAtForward(Vec3 out) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float xw = x * 2.0f * w;
        out.set(-(xz - yw), -(yz + xw), -(1.0f - x2 - y2));
        return out;
    }

    protected final Vec3 getLookAtLeft(Vec3 out) {
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float zw = z * 2.0f * w;
        final float yw = y * 2.0f * w;
        out.set(-(1.0f - y2 - z2), -(xy - zw), -(xz + yw));
        return out;
    }

    /**
     * Writes the transpose of the rotation with its rows 0 and 2 negated into the 3x3 block, with
     * m[c * 4 + r] as row r, column c: row 0 is minus column 0 of the rotation and row 2 is minus
     * column 2. setLookAtMatrix undoes both steps; the other indices are left alone.
     */
    protected final void getLookAtMatrix(Mat4x4 matrix) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;

        float[] m = matrix.m;

        m[0] = -(1.0f - y2 - z2);
        m[4] = -(xy + zw);
        m[8] = -(xz - yw);
        m[1] = xy - zw;
        m[5] = 1.0f - x2 - z2;
        m[9] = yz + xw;
        m[2] = -(xz + yw);
        m[6] = -(yz - xw);
        m[10] = -(1.0f - x2 - y2);
    }

    protected final Vec3 getLookAtUp(Vec3 out) {
        final float x2 = x * 2.0f * x;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float zw = z * 2.0f * w;
        out.set(xy + zw, 1.0f - x2 - z2, yz - xw);
        return out;
    }

    /**
     * Fills the rotation block, then sets the remaining seven entries to identity values, so any
     * translation or projection entries already in matrix are cleared.
     */
    public final Mat4x4 getMatrix(Mat4x4 matrix) {
        float[] m = matrix.m;
        getMatrix3x3(matrix);
        m[3] = 0.0f;
        m[7] = 0.0f;
        m[11] = 0.0f;
        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;

        return matrix;
    }

    /**
     * Stores the rotation that rotate applies, with row r, column c at m[c * 4 + r]; only indices
     * 0-2, 4-6 and 8-10 are written. The identity quaternion gives 1 at indices 0, 5 and 10 and 0
     * elsewhere in the block.
     */
    public final void getMatrix3x3(Mat4x4 matrix) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;

        float[] m = matrix.m;
        m[0] = 1.0f - y2 - z2;
        m[1] = xy + zw;
        m[2] = xz - yw;
        m[4] = xy - zw;
        m[5] = 1.0f - x2 - z2;
        m[6] = yz + xw;
        m[8] = xz + yw;
        m[9] = yz - xw;
        m[10] = 1.0f - x2 - y2;
    }

    /**
     * Splits this into swing · twist with twist turning about axis only: swing is the turn
     * carrying axis onto its rotated image, and twist = swing⁻¹ · this maps axis back onto itself.
     * swing and twist must be distinct objects and neither may be this, because each is written
     * before the last read of the others; a new Vec3 is allocated on every call.
     */
    public final void getTwistDecomposition(Quat swing, Quat twist, Vec3 axis) {
        final Vec3 rotatedAxis = new Vec3();
        rotate(rotatedAxis, axis);

        swing.setVectorRotation(axis, rotatedAxis);
        twist.set(swing);
        twist.invert();
        twist.multiply(twist, this);
        twist.normalize();
    }

    public final float getW() {
        return w;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final float getZ() {
        return z;
    }

    @Override
    public final int hashCode() {
        final long prime = 31L;
        long result = Float.floatToIntBits(x) + prime + 1L;
        result = result + (result * prime + Float.floatToIntBits(y));
        result = result + (result * prime + Float.floatToIntBits(z));
        result = result + (prime * result + Float.floatToIntBits(w));
        return (int) (result ^ result >> 32);
    }

    @Override
    public final Quat interpolate(Quat from, Quat to, float amount) {
        return slerp(from, to, amount);
    }

    /**
     * Sets this to its conjugate divided by the squared length, so q · q⁻¹ is the identity: (0, 0,
     * 0, 2) becomes (0, 0, 0, 0.5). At a squared length of 1.0E-4 or less the factor stays the
     * squared length instead of its reciprocal.
     */
    public final Quat invert() {
        float len = lengthSqr();
        if (len > 1.0E-4F) {
            len = 1.0f / len;
        }
        x = -x * len;
        y = -y * len;
        z = -z * len;
        w = w * len;
        return this;
    }

    /**
     * Exact component test, so (0, 0, 0, -1), which rotates nothing, and values only close to the
     * identity return false.
     */
    public final boolean isIdentity() {
        return x == 0.0f && y == 0.0f && z == 0.0f && w == 1.0f;
    }

    public final float length() {
        return MathFunc.sqrt(x * x + y * y + z * z + w * w);
    }

    public final float lengthSqr() {
        return x * x + y * y + z * z + w * w;
    }

    /**
     * Hamilton product left · right; applying the result to a vector rotates by right first, then
     * by left.
     */
    public final Quat multiply(Quat left, Quat right) {
        // Read all components first so that this may be one of the operands
        final float lx = left.x;
        final float ly = left.y;
        final float lz = left.z;
        final float lw = left.w;
        final float rx = right.x;
        final float ry = right.y;
        final float rz = right.z;
        final float rw = right.w;
        x = lx * rw + ly * rz - lz * ry + lw * rx;
        y = -lx * rz + ly * rw + lz * rx + lw * ry;
        z = lx * ry - ly * rx + lz * rw + lw * rz;
        w = -lx * rx - ly * ry - lz * rz + lw * rw;
        return this;
    }

    /**
     * Scales to unit length and returns the reciprocal of the old length rather than the length:
     * (0, 0, 0, 2) becomes (0, 0, 0, 1) and 0.5 is returned. A zero quaternion is left unchanged
     * and 0 is returned.
     */
    public final float normalize() {
        float len = length();

        if (len == 0.0f) {
            return len;
        }

        len = 1.0f / len;

        x = x * len;
        y = y * len;
        z = z * len;
        w = w * len;

        return len;
    }

    /**
     * Applies the rotation that getMatrix3x3 stores to vector; vector's components are read before
     * out is set, so out may be the same object as vector.
     */
    public final Vec3 rotate(Vec3 out, Vec3 vector) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;

        final float m00 = 1.0f - y2 - z2;
        final float m01 = xy - zw;
        final float m02 = xz + yw;
        final float m10 = xy + zw;
        final float m11 = 1.0f - x2 - z2;
        final float m12 = yz - xw;
        final float m20 = xz - yw;
        final float m21 = yz + xw;
        final float m22 = 1.0f - x2 - y2;

        final float vx = vector.x;
        final float vy = vector.y;
        final float vz = vector.z;

        return out.set(m00 * vx + m01 * vy + m02 * vz, m10 * vx + m11 * vy + m12 * vz, m20 * vx + m21 * vy
                + m22 * vz);
    }

    /**
     * Uses the transposed matrix, which for a unit quaternion is the inverse rotation, so
     * rotateTransposed undoes rotate.
     */
    public final Vec3 rotateTransposed(Vec3 out, Vec3 vector) {
        final float x2 = x * 2.0f * x;
        final float y2 = y * 2.0f * y;
        final float z2 = z * 2.0f * z;
        final float xy = x * 2.0f * y;
        final float xz = x * 2.0f * z;
        final float xw = x * 2.0f * w;
        final float yz = y * 2.0f * z;
        final float yw = y * 2.0f * w;
        final float zw = z * 2.0f * w;

        final float m00 = 1.0f - y2 - z2;
        final float m01 = xy + zw;
        final float m02 = xz - yw;
        final float m10 = xy - zw;
        final float m11 = 1.0f - x2 - z2;
        final float m12 = yz + xw;
        final float m20 = xz + yw;
        final float m21 = yz - xw;
        final float m22 = 1.0f - x2 - y2;

        final float vx = vector.x;
        final float vy = vector.y;
        final float vz = vector.z;

        return out.set(m00 * vx + m01 * vy + m02 * vz, m10 * vx + m11 * vy + m12 * vz, m20 * vx + m21 * vy
                + m22 * vz);
    }

    /**
     * Scales all four components and so the length; the matrix formulas need unit length again,
     * via normalize, for any amount other than ±1.
     */
    public final Quat scale(float amount) {
        x = x * amount;
        y = y * amount;
        z = z * amount;
        w = w * amount;
        return this;
    }

    public final Quat set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    @Override
    public final Quat set(Quat other) {
        x = other.x;
        y = other.y;
        z = other.z;
        w = other.w;
        return this;
    }

    /**
     * Builds qx · qy · qz from half-angle sines and cosines, so the matrix is Rx·Ry·Rz and
     * getAnglesXYZ reverses it. (π/2, 0, 0) gives psi = π/4 and the result (0.7071, 0, 0, 0.7071).
     */
    public final Quat setAnglesXYZ(float x, float y, float z) {
        final float psi = x * 0.5f;
        final float theta = y * 0.5f;
        final float phi = z * 0.5f;

        final float cPsi = MathFunc.cos(psi);
        final float cTheta = MathFunc.cos(theta);
        final float cPhi = MathFunc.cos(phi);
        final float sPsi = MathFunc.sin(psi);
        final float sTheta = MathFunc.sin(theta);
        final float sPhi = MathFunc.sin(phi);

        final float sPsicTheta = sPsi * cTheta;
        final float cPsisTheta = cPsi * sTheta;
        final float sPsisTheta = sPsi * sTheta;
        final float cPsicTheta = cPsi * cTheta;

        this.x = sPsicTheta * cPhi + cPsisTheta * sPhi;
        this.y = -sPsicTheta * sPhi + cPsisTheta * cPhi;
        this.z = sPsisTheta * cPhi + cPsicTheta * sPhi;
        this.w = -sPsisTheta * sPhi + cPsicTheta * cPhi;
        return this;
    }

    /**
     * Builds qz · qy · qx, the rotation Rz·Ry·Rx that getAnglesZYX reverses; the first argument
     * still turns about x (phi) and the third about z (psi).
     */
    public final Quat setAnglesZYX(float x, float y, float z) {
        final float phi = x * 0.5f;
        final float theta = y * 0.5f;
        final float psi = z * 0.5f;

        final float cPhi = MathFunc.cos(phi);
        final float sPhi = MathFunc.sin(phi);

        final float cTheta = MathFunc.cos(theta);
        final float sTheta = MathFunc.sin(theta);

        final float cPsi = MathFunc.cos(psi);
        final float sPsi = MathFunc.sin(psi);

        final float sPsisTheta = sPsi * sTheta;
        final float sThetacPsi = sTheta * cPsi;
        final float sPsicTheta = sPsi * cTheta;
        final float cPsicTheta = cPsi * cTheta;

        this.x = -sPsisTheta * cPhi + cPsicTheta * sPhi;
        this.y = sThetacPsi * cPhi + sPsicTheta * sPhi;
        this.z = -sThetacPsi * sPhi + sPsicTheta * cPhi;
        this.w = sPsisTheta * sPhi + cPsicTheta * cPhi;
        return this;
    }

    /**
     * Rebuilds the rotation from the images of the three basis axes as getAxisX, getAxisY and
     * getAxisZ return them. Taking each axis as a row gives the transpose of the rotation, so x, y
     * and z use the swapped differences m12 - m21, m20 - m02 and m01 - m10, and the result is
     * normalized.
     */
    @Deprecated
    public final Quat setAxis(Vec3 axisX, Vec3 axisY, Vec3 axisZ) {

        float quatx;
        float quaty;
        float quatz;
        float quatw;

        final float m00 = axisX.x;
        final float m01 = axisX.y;
        final float m02 = axisX.z;

        final float m10 = axisY.x;
        final float m11 = axisY.y;
        final float m12 = axisY.z;

        final float m20 = axisZ.x;
        final float m21 = axisZ.y;
        final float m22 = axisZ.z;

        final float trace = m00 + m11 + m22;

        // With a positive trace, s = sqrt(trace + 1) equals 2|w| for a rotation, and 0.5 / s = 1 /
        // (4w) turns each off-diagonal difference into a component.
        if (trace > 0.0f) {
            float s = MathFunc.sqrt(trace + 1.0f);
            quatw = s * 0.5f;
            s = 0.5f / s;

            quatx = (m12 - m21) * s;
            quaty = (m20 - m02) * s;
            quatz = (m01 - m10) * s;
        } else {
            final float max = MathFunc.max(MathFunc.max(m00, m11), m22);

            if (max == m00) {
                float s = MathFunc.sqrt(m00 + 1.0f - m11 - m22);
                final float t = 0.5f / s;
                quatx = s * 0.5f;

                s = (m10 + m01) * t;
                quaty = s;

                s = (m02 + m20) * t;
                quatz = s;

                s = (m12 - m21) * t;
                quatw = s;

            } else if (max == m11) {
                float s = MathFunc.sqrt(m11 + 1.0f - m00 - m22);
                final float t = 0.5f / s;
                quaty = s * 0.5f;

                s = (m10 + m01) * t;
                quatx = s;

                s = (m12 + m21) * t;
                quatz = s;

                s = (m20 - m02) * t;
                quatw = s;

            } else {
                float s = MathFunc.sqrt(m22 + 1.0f - m00 - m11);
                final float t = 0.5f / s;
                quatz = s * 0.5f;

                s = (m02 + m20) * t;
                quatx = s;

                s = (m12 + m21) * t;
                quaty = s;

                s = (m01 - m10) * t;
                quatw = s;
            }
        }

        this.x = quatx;
        this.y = quaty;
        this.z = quatz;
        this.w = quatw;

        normalize();
        return this;
    }

    public final Quat setAxisAngle(Vec3 axis, float angle) {
        float len = axis.magnitude();
        if (len != 0.0f) {
            len = 1.0f / len;
        }
        final float angleRad = angle * 0.5f;
        final float sin = MathFunc.sin(angleRad);
        final float scale = sin * len;
        x = axis.x * scale;
        y = axis.y * scale;
        z = axis.z * scale;
        w = MathFunc.cos(angleRad);
        return this;
    }

    public final Quat setIdentity() {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
        w = 1.0f;
        return this;
    }

    /**
     * Inverse of getLookAtMatrix: negating rows 0 and 2 back leaves the transpose of the rotation
     * in these locals, and the swapped differences, as in setAxis, recover the quaternion before
     * normalize.
     */
    protected final Quat setLookAtMatrix(Mat4x4 matrix) {
        float quatx;
        float quaty;
        float quatz;
        float quatw;

        final float m00 = -matrix.m[0];
        final float m01 = -matrix.m[4];
        final float m02 = -matrix.m[8];

        final float m10 = matrix.m[1];
        final float m11 = matrix.m[5];
        final float m12 = matrix.m[9];

        final float m20 = -matrix.m[2];
        final float m21 = -matrix.m[6];
        final float m22 = -matrix.m[10];

        final float trace = m00 + m11 + m22;

        if (trace > 0.0f) {
            float s = MathFunc.sqrt(trace + 1.0f);
            quatw = s * 0.5f;
            s = 0.5f / s;

            quatx = (m12 - m21) * s;
            quaty = (m20 - m02) * s;
            quatz = (m01 - m10) * s;
        } else {
            final float max = MathFunc.max(MathFunc.max(m00, m11), m22);

            if (max == m00) {
                float s = MathFunc.sqrt(m00 + 1.0f - m11 - m22);
                final float t = 0.5f / s;
                quatx = s * 0.5f;

                s = (m10 + m01) * t;
                quaty = s;

                s = (m02 + m20) * t;
                quatz = s;

                s = (m12 - m21) * t;
                quatw = s;

            } else if (max == m11) {
                float s = MathFunc.sqrt(m11 + 1.0f - m00 - m22);
                final float t = 0.5f / s;
                quaty = s * 0.5f;

                s = (m10 + m01) * t;
                quatx = s;

                s = (m12 + m21) * t;
                quatz = s;

                s = (m20 - m02) * t;
                quatw = s;

            } else {
                float s = MathFunc.sqrt(m22 + 1.0f - m00 - m11);
                final float t = 0.5f / s;
                quatz = s * 0.5f;

                s = (m02 + m20) * t;
                quatx = s;

                s = (m12 + m21) * t;
                quaty = s;

                s = (m01 - m10) * t;
                quatw = s;
            }
        }

        this.x = quatx;
        this.y = quaty;
        this.z = quatz;
        this.w = quatw;

        normalize();
        return this;
    }

    /**
     * Inverse of getMatrix3x3, reading row r, column c from m[c * 4 + r] of the 3x3 block only and
     * normalizing the result.
     */
    public final Quat setRotationMatrix(Mat4x4 matrix) {
        float quatx;
        float quaty;
        float quatz;
        float quatw;

        final float m00 = matrix.m[0];
        final float m01 = matrix.m[4];
        final float m02 = matrix.m[8];

        final float m10 = matrix.m[1];
        final float m11 = matrix.m[5];
        final float m12 = matrix.m[9];

        final float m20 = matrix.m[2];
        final float m21 = matrix.m[6];
        final float m22 = matrix.m[10];

        final float trace = m00 + m11 + m22;

        // For 90° about z the block has m01 = -1, m10 = 1 and trace 1: s = sqrt(2), w = 0.7071, s
        // becomes 0.3536, and z = (1 - (-1)) · 0.3536 = 0.7071.
        if (trace > 0.0f) {
            float s = MathFunc.sqrt(trace + 1.0f);
            quatw = s * 0.5f;
            s = 0.5f / s;

            quatx = (m21 - m12) * s;
            quaty = (m02 - m20) * s;
            quatz = (m10 - m01) * s;
        } else {
            // With trace at most 0 the largest diagonal entry picks which component comes from a
            // square root; for a rotation that argument is then at least 1, so t = 0.5 / s stays
            // at most 0.5. 180° about x, diag(1, -1, -1), gives s = 2, x = 1 and the other
            // components 0.
            final float max = MathFunc.max(MathFunc.max(m00, m11), m22);

            if (max == m00) {
                float s = MathFunc.sqrt(m00 + 1.0f - m11 - m22);
                final float t = 0.5f / s;
                quatx = s * 0.5f;

                s = (m01 + m10) * t;
                quaty = s;

                s = (m02 + m20) * t;
                quatz = s;

                s = (m21 - m12) * t;
                quatw = s;

            } else if (max == m11) {
                float s = MathFunc.sqrt(m11 + 1.0f - m00 - m22);
                final float t = 0.5f / s;
                quaty = s * 0.5f;

                s = (m01 + m10) * t;
                quatx = s;

                s = (m12 + m21) * t;
                quatz = s;

                s = (m02 - m20) * t;
                quatw = s;

            } else {
                float s = MathFunc.sqrt(m22 + 1.0f - m00 - m11);
                final float t = 0.5f / s;
                quatz = s * 0.5f;

                s = (m02 + m20) * t;
                quatx = s;

                s = (m12 + m21) * t;
                quaty = s;

                s = (m10 - m01) * t;
                quatw = s;
            }
        }

        this.x = quatx;
        this.y = quaty;
        this.z = quatz;
        this.w = quatw;

        normalize();
        return this;
    }

    /**
     * Sets this to a turn about the normalized cross product of input and output by the angle
     * angleOriented reports, carrying input's direction toward output's without matching lengths.
     * Starting from the identity means a zero angle, or an axis that stays zero, leaves the
     * identity. The scratch vector taken from MemoryStack.useVec3 is handed back with freeVec3
     * before returning.
     */
    public final Quat setVectorRotation(Vec3 input, Vec3 output) {
        setIdentity();
        final Vec3 rotationAxis = MemoryStack.useVec3();

        rotationAxis.cross(input, output);
        // Parallel or opposite vectors give a zero cross product; a vector perpendicular to
        // input is used as the axis instead.
        if ((rotationAxis.magnitudeSqr()) == 0.0f) {
            // Both replacements are perpendicular to input, since (-iy, ix, 0) · input = 0 and (0,
            // -iz, iy) · input = 0; the second serves when input lies on the z axis, where the
            // first would be zero.
            if (input.x != 0.0f || input.y != 0.0f) {
                rotationAxis.set(-input.y, input.x, 0.0f);
            } else {
                rotationAxis.set(0.0f, -input.z, input.y);
            }
        }

        // A zero return from normalize skips the rotation and keeps the identity, as happens for a
        // zero input.
        final float divisor = rotationAxis.normalize();
        if (divisor != 0.0f) {
            final float angle = input.angleOriented(output, rotationAxis);

            if (angle != 0.0f) {
                setAxisAngle(rotationAxis, angle);
            }
        }

        MemoryStack.freeVec3(rotationAxis);
        return this;
    }

    /**
     * Spherical interpolation written into this: a null from copies to, a null to or t of 0 copies
     * from, and t of 1 copies to. to's components are copied first and each output line reads only
     * its own component of from, so this may be from or to.
     */
    public final Quat slerp(Quat from, Quat to, float t) {
        if (from == null) {
            if (to == null) {
                setIdentity();
                return null;
            } else {
                return set(to);
            }
        }
        if (to == null || t == 0.0f) {
            return set(from);
        }
        if (t == 1.0f) {
            return set(to);
        }

        float to1x = to.x;
        float to1y = to.y;
        float to1z = to.z;
        float to1w = to.w;

        float cosom = from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w;

        // A negative dot product means the 4D arc is over 90°; negating to, which is the same
        // rotation, takes the shorter way.
        if (cosom < 0.0f) {
            cosom = -cosom;
            to1x = -to.x;
            to1y = -to.y;
            to1z = -to.z;
            to1w = -to.w;
        }

        float scale0, scale1;

        // Away from parallel the weights are sin((1 - t)ω) / sin ω and sin(tω) / sin ω. From the
        // identity to 90° about z at t = 0.5: cosom = 0.7071, ω = π/4, both weights 0.5412, giving
        // (0, 0, 0.3827, 0.9239), 45° about z. Nearly parallel inputs fall back to linear weights,
        // and that result is not renormalized.
        if (1.0f - cosom > 1.0E-4F) {
            if (cosom > 1.0f) {
                cosom /= cosom;
            }
            final float omega = MathFunc.acos(cosom);
            final float sinom = MathFunc.sin(omega);

            if (MathFunc.abs(sinom) > 1.0E-4F) {
                scale0 = MathFunc.sin((1.0f - t) * omega) / sinom;
                scale1 = MathFunc.sin(t * omega) / sinom;
            } else {
                scale0 = 1.0f - t;
                scale1 = t;
            }
        } else {
            scale0 = 1.0f - t;
            scale1 = t;
        }

        this.x = scale0 * from.x + scale1 * to1x;
        this.y = scale0 * from.y + scale1 * to1y;
        this.z = scale0 * from.z + scale1 * to1z;
        this.w = scale0 * from.w + scale1 * to1w;

        return this;
    }

    @Override
    public final String toString() {
        return "Quat(" + x + ", " + y + ", " + z + ", " + w + ")";
    }

}
