/*
 * Four-component float vector in the same change-this-and-return-it style: two-operand methods
 * write a result computed from a and b into this, so this may be passed as an operand. Beyond
 * plain arithmetic it offers length-based operations (magnitude, rescaling, normalize) and
 * interpolation. Interpolation either checks for null and endpoint cases first or, in the NoCheck
 * variants, computes directly. Float division by a zero divisor follows IEEE rules and yields
 * infinity or NaN rather than throwing.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec4 implements IData<Vec4> {

	public float x;
	public float y;
	public float z;
	public float w;

	public Vec4() {
		this(0, 0, 0, 0);
	}

	public Vec4(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/**
	 * Reads the three fields of vec directly, so vec must be non-null.
	 */
	public Vec4(Vec3 vec, float w) {
		this(vec.x, vec.y, vec.z, w);
	}

	public Vec4 add(float dx, float dy, float dz, float dw) {
		this.x += dx;
		this.y += dy;
		this.z += dz;
		this.w += dw;
		return this;
	}

	public final Vec4 add(Vec4 u, Vec4 v) {
		x = u.x + v.x;
		y = u.y + v.y;
		z = u.z + v.z;
		w = u.w + v.w;
		return this;
	}

	public final Vec4 addScale(Vec4 u, Vec4 v, float s) {
		x = u.x + v.x * s;
		y = u.y + v.y * s;
		z = u.z + v.z * s;
		w = u.w + v.w * s;
		return this;
	}

	public final Vec4 addScale(Vec4 u, Vec4 v, Vec4 s) {
		x = u.x + v.x * s.x;
		y = u.y + v.y * s.y;
		z = u.z + v.z * s.z;
		w = u.w + v.w * s.w;
		return this;
	}

	public final Vec4 clone() {
		return new Vec4(x, y, z, w);
	}

	public final float distance(Vec4 a) {
		return MathFunc.sqrt(distanceSqr(a));
	}

	/**
	 * Kept separate from distance so callers that only compare distances can skip the square root.
	 */
	public final float distanceSqr(Vec4 a) {
		var dx = x - a.x;
		var dy = y - a.y;
		var dz = z - a.z;
		var dw = w - a.w;
		return dx * dx + dy * dy + dz * dz + dw * dw;
	}

	/**
	 * Multiplies by the reciprocal, so s = 0 makes each component infinite or NaN instead of
	 * throwing.
	 */
	public final Vec4 divide(Vec4 a, float s) {
		var invS = 1 / s;
		x = a.x * invS;
		y = a.y * invS;
		z = a.z * invS;
		w = a.w * invS;
		return this;
	}

	public final Vec4 divide(Vec4 a, Vec4 b) {
		x = a.x / b.x;
		y = a.y / b.y;
		z = a.z / b.z;
		w = a.w / b.w;
		return this;
	}

	public final float dot(Vec4 a) {
		return x * a.x + y * a.y + z * a.z + w * a.w;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		var vec = (Vec4) obj;

		if (vec.x != x) return false;
		if (vec.y != y) return false;
		if (vec.z != z) return false;
		if (vec.w != w) return false;

		return true;
	}

	/**
	 * Writes into the caller's array, which needs at least four slots; nothing is allocated.
	 */
	public final void get(float[] arr) {
		arr[0] = x;
		arr[1] = y;
		arr[2] = z;
		arr[3] = w;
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
		// Hashes the raw float bits. It seeds a long with bits(x) + 32, and each later step
		// computes hash + hash * 31 + bits, in effect 32 * hash + bits. The upper half is then
		// XORed into the lower.
		var hash = Float.floatToIntBits(x) + 31L + 1L;
		hash += hash * 31 + Float.floatToIntBits(y);
		hash += hash * 31 + Float.floatToIntBits(z);
		hash += 31 * hash + Float.floatToIntBits(w);

		return (int) (hash ^ hash >> 32);
	}

	@Override
	public final Vec4 interpolate(Vec4 a, Vec4 b, float t) {
		// Trivial cases
		if (a == null) {
			if (b == null) {
				setZero();
				return null;
			}
			return set(b);
		} else if (b == null || t == 0) {
			return set(a);
		} else if (t == 1) {
			return set(b);
		}

		return interpolateNoCheck(a, b, t);
	}

	/**
	 * There is no null or range check, so t outside 0 to 1 extrapolates beyond a or b.
	 */
	public final Vec4 interpolateNoCheck(Vec4 a, Vec4 b, float t) {
		x = a.x + t * (b.x - a.x);
		y = a.y + t * (b.y - a.y);
		z = a.z + t * (b.z - a.z);
		w = a.w + t * (b.w - a.w);
		return this;
	}

	/**
	 * Interpolates from this toward a without changing this, writing x, y, z and w to
	 * target[index] through target[index + 3]; target must have room for all four.
	 */
	public final void interpolateNoCheck(Vec4 a, float t, float[] target, int index) {
		target[index] = x + t * (a.x - x); index++;
		target[index] = y + t * (a.y - y); index++;
		target[index] = z + t * (a.z - z); index++;
		target[index] = w + t * (a.w - w);
	}

	public final Vec4 invert(Vec4 a) {
		// Componentwise reciprocal; a zero component yields infinity.
		x = 1 / a.x;
		y = 1 / a.y;
		z = 1 / a.z;
		w = 1 / a.w;
		return this;
	}

	public final boolean isUnitVector() {
		return x == 1 && y == 1 && z == 1 && w == 1;
	}

	public final boolean isZeroVector() {
		return x == 0 && y == 0 && z == 0 && w == 0;
	}

	public final float magnitude() {
		return MathFunc.sqrt(magnitudeSqr());
	}

	/**
	 * Rescales to length m by multiplying every component by m over the current magnitude: with
	 * magnitude 5 and m = 10, each component doubles.
	 */
	public final Vec4 magnitude(float m) {
		var magnitude = m / magnitude();
		multiply(this, magnitude);
		return this;
	}

	public final float magnitudeSqr() {
		var x = this.x;
		var y = this.y;
		var z = this.z;
		var w = this.w;
		return x * x + y * y + z * z + w * w;
	}

	public final Vec4 max(Vec4 a, Vec4 b) {
		x = MathFunc.max(a.x, b.x);
		y = MathFunc.max(a.y, b.y);
		z = MathFunc.max(a.z, b.z);
		w = MathFunc.max(a.w, b.w);
		return this;
	}

	public final Vec4 min(Vec4 a, Vec4 b) {
		x = MathFunc.min(a.x, b.x);
		y = MathFunc.min(a.y, b.y);
		z = MathFunc.min(a.z, b.z);
		w = MathFunc.min(a.w, b.w);
		return this;
	}

	public final Vec4 multiply(Vec4 a, float b) {
		x = a.x * b;
		y = a.y * b;
		z = a.z * b;
		w = a.w * b;
		return this;
	}

	public final Vec4 multiply(Vec4 a, Vec4 b) {
		x = a.x * b.x;
		y = a.y * b.y;
		z = a.z * b.z;
		w = a.w * b.w;
		return this;
	}

	/**
	 * Normalizes in place and returns the magnitude from before scaling.
	 */
	public final float normalize() {
		return normalize(this);
	}

	/**
	 * Writes the unit-length form of vec into this and returns vec's magnitude before scaling. The
	 * magnitude is read before any write, so vec may be this. A zero magnitude copies vec
	 * unchanged and returns 0, avoiding a division by zero. For a magnitude of 5, each component
	 * is multiplied by 0.2.
	 */
	public final float normalize(Vec4 vec) {
		var magnitude = vec.magnitude();
		if (magnitude == 0) {
			set(vec);
			return magnitude;
		}

		var invMagnitude = 1 / magnitude;
		x = vec.x * invMagnitude;
		y = vec.y * invMagnitude;
		z = vec.z * invMagnitude;
		w = vec.w * invMagnitude;
		return magnitude;
	}

	public final Vec4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	/**
	 * w comes from the argument because Vec3 supplies only three components.
	 */
	public final Vec4 set(Vec3 a, float w) {
		x = a.x;
		y = a.y;
		z = a.z;
		this.w = w;
		return this;
	}

	@Override
	public final Vec4 set(Vec4 a) {
		x = a.x;
		y = a.y;
		z = a.z;
		w = a.w;
		return this;
	}

	/**
	 * Sets given values to the vec components in this order: x, y, z, w
	 *
	 * @param values
	 * @return this!
	 */
	public final Vec4 set(float[] values) {
		x = values[0];
		y = values[1];
		z = values[2];
		w = values[3];
		return this;
	}

	public final Vec4 setUnit() {
		x = 1;
		y = 1;
		z = 1;
		w = 1;
		return this;
	}

	public final Vec4 setW(float w) {
		this.w = w;
		return this;
	}

	public final Vec4 setX(float x) {
		this.x = x;
		return this;
	}

	public final Vec4 setY(float y) {
		this.y = y;
		return this;
	}

	public final Vec4 setZ(float z) {
		this.z = z;
		return this;
	}

	public final Vec4 setZero() {
		x = 0;
		y = 0;
		z = 0;
		w = 0;
		return this;
	}

	public final Vec4 subtract(Vec4 a, Vec4 b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
		w = a.w - b.w;
		return this;
	}

	@Override
	public final String toString() {
		return "Vec4(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
