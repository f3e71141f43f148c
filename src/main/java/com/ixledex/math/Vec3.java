package com.ixledex.math;

import com.ixledex.memory.MathMemory;
import com.ixledex.util.IData;

/**
 * Three-component vector.
 */
public class Vec3 implements IData<Vec3> {

    public static final Vec3 ZERO = new Vec3(0.0f, 0.0f, 0.0f);
    public static final Vec3 ONE = new Vec3(1.0f, 1.0f, 1.0f);
    public static final Vec3 MINUS_ONE = new Vec3(-1.0f, -1.0f, -1.0f);
    public static final Vec3 AXIS_X = new Vec3(1.0f, 0.0f, 0.0f);
    public static final Vec3 AXIS_Y = new Vec3(0.0f, 1.0f, 0.0f);
    public static final Vec3 AXIS_Z = new Vec3(0.0f, 0.0f, 1.0f);
    public static final Vec3 AXIS_NEG_X = new Vec3(-1.0f, 0.0f, 0.0f);
    public static final Vec3 AXIS_NEG_Y = new Vec3(0.0f, -1.0f, 0.0f);
    public static final Vec3 AXIS_NEG_Z = new Vec3(0.0f, 0.0f, -1.0f);
    public static final Vec3 MAX_VALUE = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    public static final Vec3 MIN_VALUE = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    public static final Vec3 PLANE_XY = new Vec3(1.0f, 1.0f, 0.0f);
    public static final Vec3 PLANE_XZ = new Vec3(1.0f, 0.0f, 1.0f);
    public static final Vec3 PLANE_YZ = new Vec3(0.0f, 1.0f, 1.0f);

    public float x;
    public float y;
    public float z;

    public Vec3() {
        this(0.0f, 0.0f, 0.0f);
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns true if two lines(pairs of points) are collinear.
     *
     * @param a first point of first line
     * @param b second point of first line
     * @param c first point of second line
     * @param d second point of second line
     */
    public static boolean isLinesCollinear(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        // ba, cd and the cross product reuse vec_1..vec_3 from MathMemory, so the arguments must
        // not themselves be those scratch vectors.
        MathMemory memory = MathMemory.get();
        Vec3 ba = memory.vec_1;
        Vec3 cd = memory.vec_2;
        Vec3 ba_cross_cd = memory.vec_3;

        ba.subtract(a, b);
        cd.subtract(c, d);

        float odp = ba.dot(cd);
        float cos_ba_cd = odp / (ba.magnitude() * cd.magnitude());
        float length_ba_cross_cd_2 = ba_cross_cd.cross(ba, cd).magnitudeSqr();

        // Parallel and same direction only: cos must be near +1, so segments pointing opposite
        // ways (cos near -1) are rejected. Zero-length segments make cos NaN, and NaN comparisons
        // are false, so the result is false.
        return Math.abs(1 - cos_ba_cd) <= 0.0001f && length_ba_cross_cd_2 <= 0.00000001f;
    }

    /**
     * Returns true if three points lie on the same line.
     *
     * @param a first point
     * @param b second point
     * @param c third point
     */
    public static boolean isPointsCollinear(Vec3 a, Vec3 b, Vec3 c) {
        // Uses the vec_1..vec_3 scratch vectors from MathMemory; passing one of them as a, b or c
        // would be overwritten mid-computation.
        MathMemory memory = MathMemory.get();

        final Vec3 ba = memory.vec_1;
        final Vec3 cb = memory.vec_2;
        final Vec3 ba_cross_cb = memory.vec_3;

        ba.subtract(a, b);
        cb.subtract(b, c);

        float odp = ba.dot(cb);
        float cos_ba_cb = odp / (ba.magnitude() * cb.magnitude());
        float length_ba_cross_cb_2 = ba_cross_cb.cross(ba, cb).magnitudeSqr();

        // Unlike isLinesCollinear, the absolute value of cos is taken, so either direction counts.
        // If two points coincide a magnitude is 0, cos is NaN and the result is false.
        return Math.abs(1 - Math.abs(cos_ba_cb)) <= 0.0001f && length_ba_cross_cb_2 <= 0.00000001f;
    }

    /**
     * Adds the vector to other vector and replaces the old
     * values of this vector by the result.
     *
     * @param x x-axle element of other vector
     * @param y y-axle element of other vector
     * @param z z-axle element of other vector
     * @return This vector
     */
    public Vec3 add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /**
     * Adds the other vector to this vector and saves result in this vector.
     * <p>
     * <code>This = This + Other</code>
     *
     * @param other Value to add.
     * @return Self.
     */
    public final Vec3 add(Vec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
        return this;
    }

    /**
     * Sets up value of this vector to (v0 + v1).
     *
     * @param v0 Operand 0.
     * @param v1 Operand 1.
     * @return Self.
     */
    public final Vec3 add(Vec3 v0, Vec3 v1) {
        this.x = v0.x + v1.x;
        this.y = v0.y + v1.y;
        this.z = v0.z + v1.z;
        return this;
    }

    /**
     * Sets up value of this vector to ( v0 + (v1 * k)).
     * Usually used for accumulation components like Acc = Acc + (Acc_1 * k)
     *
     * @param v0 Operand 0. Usually is accumulated attribute.
     * @param v1 Operand 1. Usually is attribute which need to be scale(Acc_1) ( Acceleration, Angle-Acceleration, etc).
     * @param k  Scale factor.
     * @return Self.
     */
    public final Vec3 addScale(Vec3 v0, Vec3 v1, float k) {
        x = v0.x + v1.x * k;
        y = v0.y + v1.y * k;
        z = v0.z + v1.z * k;
        return this;
    }

    /**
     * Sets up value of this vector to ( v0 + (v1 * k)), element-wise.
     * Usually used for accumulation components like Acc = Acc + (Acc_1 * k)
     *
     * @param v0 Operand 0. Usually is accumulated attribute.
     * @param v1 Operand 1. Usually is attribute which need to be scale(Acc_1) ( Acceleration, Angle-Acceleration, etc).
     * @param k  Scale factor.
     * @return Self.
     */
    public final Vec3 addScale(Vec3 v0, Vec3 v1, Vec3 k) {
        x = v0.x + v1.x * k.x;
        y = v0.y + v1.y * k.y;
        z = v0.z + v1.z * k.z;
        return this;
    }

    /**
     * Returns angle between this vector and given vector.
     * Angle returns in radians.
     *
     * @param v0 other vector.
     * @return Angle between in radians.
     */
    public final float angle(Vec3 v0) {
        // If either vector has zero length the division yields NaN and acos gives NaN, which is
        // mapped to 0 below. A ratio pushed slightly past 1 by rounding can also make acos NaN and
        // is reported as 0.
        float value = this.dot(v0) / (this.magnitude() * v0.magnitude());
        float angle = MathFunc.acos(value);
        return Float.isNaN(angle) ? 0.0f : angle;
    }

    /**
     * Returns oriented angle between this vector and given.
     *
     * @param v0     other vector.
     * @param vAxis  vector which determine orientation.
     * @return oriented angle.
     * @see Vec3#angle(Vec3)
     */
    public final float angleOriented(Vec3 v0, Vec3 vAxis) {
        float angle = angle(v0);
        // Zero angle returns early, since the cross product of parallel vectors is zero and gives
        // no orientation.
        if (angle == 0.0f) return 0.0f;
        // vec_1 scratch from MathMemory; vAxis and v0 must not be that same object.
        Vec3 vTemp = MathMemory.get().vec_1;
        vTemp.cross(this, v0);
        // The sign of (this x v0) . vAxis gives the orientation: positive when the turn is
        // counter-clockwise seen from the tip of vAxis. Example: X to Y about Z gives +pi/2; about
        // -Z gives -pi/2.
        return angle * MathFunc.sign(vTemp.dot(vAxis));
    }

    @Override
    public final Vec3 clone() {
        return new Vec3(this.x, this.y, this.z);
    }

    /**
     * <p>
     * Sets up value of this vector to v0 x v1( vector product).
     * <p>
     * Resulting vector is perpendicular to both v0 and v1.
     *
     * @param v0 Operand 0.
     * @param v1 Operand 1.
     * @return Self.
     */
    public final Vec3 cross(Vec3 v0, Vec3 v1) {
        // The results go into locals first so that this may be v0 or v1 without corrupting the
        // later terms.
        final float a = v0.y * v1.z - v0.z * v1.y;
        final float b = v0.z * v1.x - v0.x * v1.z;
        final float c = v0.x * v1.y - v0.y * v1.x;

        this.x = a;
        this.y = b;
        this.z = c;
        return this;
    }

    /**
     * Returns the distance between this vector and other vector.
     *
     * @param v0 another vector.
     * @return Distance value.
     */
    public final float distance(Vec3 v0) {
        return MathFunc.sqrt(distanceSqr(v0));
    }

    /**
     * Returns the square distance between this vector and other vector.
     * distanceSqr(V1,V2) <=> dot(v1-v2, v1-v2 )
     *
     * @param v0 another vector.
     * @return Square distance value.
     */
    public final float distanceSqr(Vec3 v0) {
        float x = this.x - v0.x;
        float y = this.y - v0.y;
        float z = this.z - v0.z;
        return x * x + y * y + z * z;
    }

    /**
     * Sets up value of this vector to other_scaled = (other/k_scale),
     * computed as multiplication by the inverse 1/k_scale.
     *
     * @param other other vector.
     * @param k     scale factor.
     * @return Self.
     */
    public final Vec3 divide(Vec3 other, float k) {
        // One reciprocal and three multiplies replace three divides. k == 0 gives Infinity or NaN
        // components, with no check.
        float k_inverse = 1.0f / k;
        this.x = other.x * k_inverse;
        this.y = other.y * k_inverse;
        this.z = other.z * k_inverse;
        return this;
    }

    /**
     * Sets up value of this to the result of element-wise division of v0 and v1.
     *
     * @param v0 Operand 0.
     * @param v1 Operand 1.
     * @return Self.
     */
    public final Vec3 divide(Vec3 v0, Vec3 v1) {
        this.x = v0.x / v1.x;
        this.y = v0.y / v1.y;
        this.z = v0.z / v1.z;
        return this;
    }

    /**
     * <p>
     * Returns dot product between the this(current) and the other vectors (V1,V2),
     * dot product also known as scalar product(v1 * v2) or inner product.
     *
     * @param v0 the other vector
     * @return dot product between this and the other.
     */
    public final float dot(Vec3 v0) {
        return this.x * v0.x + this.y * v0.y + this.z * v0.z;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Vec3 other = (Vec3) obj;
        // Compares with float ==, so 0.0f equals -0.0f and NaN never equals itself. hashCode uses
        // floatToIntBits, which tells 0.0f and -0.0f apart, so such equal vectors can hash
        // differently.
        return other.x == this.x && this.y == other.y && this.z == other.z;
    }

    /**
     * Returns value of one of a attributes.
     *
     * @param i index of attribute.
     * @return Value of vector attribute.
     */
    public final float get(int i) {
        switch (i) {
            case 0:
                return x;
            case 1:
                return y;
            case 2:
                return z;
            default:
                throw new IllegalArgumentException(Integer.toString(i));
        }
    }

    /**
     * Returns all attributes as float array.
     *
     * @param target destination array.
     * @return Attributes.
     */
    public final float[] get(float[] target) {
        target[0] = x;
        target[1] = y;
        target[2] = z;
        return target;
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
        final int prime = 31;
        long result = 1;
        // Each step computes result * (prime + 1) + bits, so the factor is 32, not 31. The long is
        // folded to an int by xor-ing its high and low halves.
        result = result + prime * result + Float.floatToIntBits(this.x);
        result = result + prime * result + Float.floatToIntBits(this.y);
        result = result + prime * result + Float.floatToIntBits(this.z);
        return (int) (result ^ (result >> 32));
    }

    @Override
    public final Vec3 interpolate(Vec3 p0, Vec3 p1, float alpha) {
        // Null handling: both null zeroes this and returns null, not this. Only one null copies
        // the other operand.
        if (p0 == null) {
            if (p1 == null) {
                setZero();
                return null;
            }
            return set(p1);
        } else {
            if (p1 == null || alpha == 0.0f) {
                return set(p0);
            }
        }
        // alpha of exactly 0 or 1 copies the endpoint exactly, avoiding rounding in p0 + (p1 - p0)
        // * alpha.
        if (alpha == 1.0f) return set(p1);

        return interpolateNoCheck(p0, p1, alpha);
    }

    /**
     * No null check and no clamping of alpha: values outside [0,1] extrapolate. Example: p0=0,
     * p1=10, alpha=1.5 gives 15.
     */
    public final Vec3 interpolateNoCheck(Vec3 p0, Vec3 p1, float alpha) {
        this.x = p0.x + ((p1.x - p0.x) * alpha);
        this.y = p0.y + ((p1.y - p0.y) * alpha);
        this.z = p0.z + ((p1.z - p0.z) * alpha);
        return this;
    }

    /**
     * Interpolates from this to p1 and writes three floats at out[offset..offset+2]; this itself
     * is not changed.
     */
    public final void interpolateNoCheck(Vec3 p1, float alpha, float[] out, int offset) {
        out[offset] = x + ((p1.x - x) * alpha);
        out[offset + 1] = y + ((p1.y - y) * alpha);
        out[offset + 2] = z + ((p1.z - z) * alpha);
    }

    public final Vec3 invert(Vec3 other) {
        // A zero component gives +/-Infinity for that component.
        this.x = 1.0f / other.x;
        this.y = 1.0f / other.y;
        this.z = 1.0f / other.z;
        return this;
    }

    public final boolean isUnitVector() {
        // Tests for all components equal to 1, like ONE and setUnit, not for a magnitude of 1.
        return x == 1.0f && y == 1.0f && z == 1.0f;
    }

    public final boolean isZeroVector() {
        return x == 0.0f && y == 0.0f && z == 0.0f;
    }

    /**
     * Returns the magnitude of this vector.
     *
     * @return Magnitude
     */
    public final float magnitude() {
        return MathFunc.sqrt(x * x + y * y + z * z);
    }

    /**
     * Scales this vector so that its magnitude equals the given value.
     *
     * @param len new vector magnitude
     * @return Self
     */
    public final Vec3 magnitude(float len) {
        // A zero-length vector makes the factor Infinity or NaN, so all components become NaN.
        multiply(len / magnitude());
        return this;
    }

    /**
     * Return the squared magnitude of this vector.
     * v_squared_magnitude = v0 . v0
     */
    public final float magnitudeSqr() {
        return x*x + y*y + z*z;
    }

    /**
     * Sets this vector to the element-wise maximum of v0 and v1.
     *
     * @param v0 the first vector - operand 0
     * @param v1 the second vector - operand 1
     * @return Self
     */
    public final Vec3 max(Vec3 v0, Vec3 v1) {
        this.x = MathFunc.max(v0.x, v1.x);
        this.y = MathFunc.max(v0.y, v1.y);
        this.z = MathFunc.max(v0.z, v1.z);
        return this;
    }

    /**
     * Sets this vector to the element-wise minimum of v0 and v1.
     *
     * @param v0 the first vector - operand 0
     * @param v1 the second vector - operand 1
     * @return Self
     */
    public final Vec3 min(Vec3 v0, Vec3 v1) {
        this.x = MathFunc.min(v0.x, v1.x);
        this.y = MathFunc.min(v0.y, v1.y);
        this.z = MathFunc.min(v0.z, v1.z);
        return this;
    }

    /**
     * Multiplies this vector by scalar k_scale.
     *
     * @param k_scale Scale factor.
     * @return Self.
     */
    public final Vec3 multiply(float k_scale) {
        this.x *= k_scale;
        this.y *= k_scale;
        this.z *= k_scale;
        return this;
    }

    /**
     * <p>
     * Multiplies this vector by other vector element-wise and save the
     * resulting vector in this vector.
     *
     * @param v0 other vector.
     * @return Self.
     */
    public final Vec3 multiply(Vec3 v0) {
        this.x *= v0.x;
        this.y *= v0.y;
        this.z *= v0.z;
        return this;
    }

    /**
     * Multiply the other vector with scalar and assign to this.
     * <br>
     * This = Other * kScalar
     *
     * @param other   vector which is multiplied.
     * @param kScalar scalar
     * @return Self
     */
    public final Vec3 multiply(Vec3 other, float kScalar) {
        this.x = other.x * kScalar;
        this.y = other.y * kScalar;
        this.z = other.z * kScalar;
        return this;
    }

    /**
     * Sets up value of this vector to product of (v0 and v1) element-wise multiplication.
     *
     * @param v0 Operand 0.
     * @param v1 Operand 1.
     * @return Self.
     */
    public final Vec3 multiply(Vec3 v0, Vec3 v1) {
        this.x = v0.x * v1.x;
        this.y = v0.y * v1.y;
        this.z = v0.z * v1.z;
        return this;
    }

    /**
     * Sets up value of this vector to normal for plane defined by 2 vectors.
     *
     * @param v0 one of perpendicular vector to another vector.
     * @param v1 another vector.
     * @return this vector
     */
    public final Vec3 normal(Vec3 v0, Vec3 v1) {
        // If v0 and v1 are parallel the cross product is zero and stays zero after normalize.
        cross(v0, v1);
        normalize();
        return this;
    }

    /**
     * Normalizes this vector to unit length.
     *
     * @return magnitude / length before normalization.
     */
    public final float normalize() {
        return normalize(this);
    }

    /**
     * Normalizes given vector to unit length(1) and stores the result in this vector.
     * A zero vector is copied unchanged.
     *
     * @param other vector
     * @return Length / magnitude of original vector.
     */
    public final float normalize(Vec3 other) {
        float magnitude = other.magnitude();
        // A zero vector is left as is instead of dividing by zero, and 0 is returned so callers
        // can see that no normalization took place.
        if (magnitude == 0.0) {
            this.set(other);
            return magnitude;
        }

        float m_inverse = 1.0f / magnitude;
        this.x = other.x * m_inverse;
        this.y = other.y * m_inverse;
        this.z = other.z * m_inverse;
        return magnitude;
    }

    /**
     * Sets this vector to the normalized v0 scaled by its dot product with e0.
     *
     * @param v0 vector which is projected.
     * @param e0 unit-vector
     * @return Self.
     */
    public Vec3 project(Vec3 v0, Vec3 e0) {
        // The result is unit(v0) * (unit(v0) . e0). The scalar is taken after this has been
        // overwritten, so e0 must not be this.
        normalize(v0);
        multiply(dot(e0));
        return this;
    }

    /**
     * Set up this vector the special vector, where all components equals to k.
     *
     * @return Self.
     */
    public Vec3 set(float k) {
        this.x = k;
        this.y = k;
        this.z = k;
        return this;
    }

    /**
     * Set up this vector the special vector, for all axes.
     *
     * @param x component for x - values
     * @param y component for y - values
     * @param z component for z - values
     * @return Self.
     */
    public Vec3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Replacement of all the attributes with the other
     * vector attributes.
     *
     * @param other Another vector
     * @return Self.
     */
    @Override
    public final Vec3 set(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        return this;
    }

    /**
     * Saves xyz components from v4 into this.
     *
     * @param v0 source vector
     */
    public final Vec3 set(Vec4 v0) {
        this.x = v0.x;
        this.y = v0.y;
        this.z = v0.z;
        return this;
    }

    /**
     * Sets up values of this to values of array.
     *
     * @param array Input array
     * @return Self
     */
    public final Vec3 set(float[] array) {
        this.x = array[0];
        this.y = array[1];
        this.z = array[2];
        return this;
    }

    /**
     * Sets up value for component with index.
     *
     * @param i Index of component
     * @param k New value
     */
    public final void set(int i, float k) {
        switch (i) {
            case 0:
                this.x = k;
                break;
            case 1:
                this.y = k;
                break;
            case 2:
                this.z = k;
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(i));
        }
    }

    /**
     * Sets the x,y and z attributes to 1.0f
     *
     * @return Self
     */
    public final Vec3 setUnit() {
        this.x = 1.0f;
        this.y = 1.0f;
        this.z = 1.0f;
        return this;
    }

    public final Vec3 setX(float x1) {
        this.x = x1;
        return this;
    }


    public final Vec3 setY(float y1) {
        this.y = y1;
        return this;
    }

    public final Vec3 setZ(float z1) {
        this.z = z1;
        return this;
    }

    public final Vec3 setZero() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
        return this;
    }

    /**
     * Subtract element-wise other vector from this vector and replace the components of this vector with result:
     * <code>This = This - Other</code>
     *
     * @param other Vector which is subtracted from this one.
     * @return Self
     */
    public final Vec3 subtract(Vec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
        return this;
    }

    /**
     * Sets up value of this to v0 - v1 (element-wise subtraction).
     *
     * @param v0 Operand 0.
     * @param v1 Operand 1.
     * @return Self.
     */
    public final Vec3 subtract(Vec3 v0, Vec3 v1) {
        this.x = v0.x - v1.x;
        this.y = v0.y - v1.y;
        this.z = v0.z - v1.z;
        return this;
    }

    @Override
    public final String toString() {
        return "Vec3(" + x + ", " + y + ", " + z + ")";
    }

    /**
     * Computes the vector normal for the given plane-triangle and stores it in this vector.
     * <p>
     * R = normalize((p0 - p1) x (p0 - p2))
     */
    public final Vec3 triangleNormal(Vec3 p0, Vec3 p1, Vec3 p2) {
        MathMemory memory = MathMemory.get();
        // vec_1 and vec_2 come from MathMemory scratch, so p0..p2 must not be those objects.
        final Vec3 A = memory.vec_1;
        final Vec3 B = memory.vec_2;

        A.subtract(p0, p1);
        // The operand order sets the winding: swapping p1 and p2 flips the normal.
        B.subtract(p0, p2);
        normal(A, B);
        return this;
    }
}//class Vec3
