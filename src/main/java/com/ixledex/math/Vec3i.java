/*
 * Three-component integer vector whose arithmetic methods mostly change this instance and return
 * it, so calls can be chained. The two-operand forms write the result of a and b into this. This
 * may itself be one of the operands, because each component reads only its own index before
 * writing it. Float-valued operations (scalar divide and multiply, interpolation) convert back to
 * int by truncating toward zero. Equality and hashing use all three components, so an instance
 * works as a map key only while it is not mutated.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec3i implements IData<Vec3i> {

	/**
	 * Each constant is a shared instance with public mutable fields, so a mutator called on it
	 * changes the value for every user; clone() gives a private copy.
	 */
	public final static Vec3i ZERO = new Vec3i(0, 0, 0);
	public final static Vec3i ONE = new Vec3i(1, 1, 1);
	public final static Vec3i X_NEG = new Vec3i(-1, 0, 0);
	public final static Vec3i X_POS = new Vec3i(1, 0, 0);
	public final static Vec3i Y_NEG = new Vec3i(0, -1, 0);
	public final static Vec3i Y_POS = new Vec3i(0, 1, 0);
	public final static Vec3i Z_NEG = new Vec3i(0, 0, -1);
	public final static Vec3i Z_POS = new Vec3i(0, 0, 1);

	public int x;
	public int y;
	public int z;

	public Vec3i() {
		this(0, 0, 0);
	}

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final Vec3i add(Vec3i a) {
		x += a.x;
		y += a.y;
		z += a.z;
		return this;
	}

	public final Vec3i add(Vec3i a, Vec3i b) {
		x = a.x + b.x;
		y = a.y + b.y;
		z = a.z + b.z;
		return this;
	}

	public final Vec3i addScale(Vec3i u, Vec3i v, int s) {
		x = u.x + v.x * s;
		y = u.y + v.y * s;
		z = u.z + v.z * s;
		return this;
	}

	public final Vec3i addScale(Vec3i u, Vec3i v, Vec3i s) {
		x = u.x + v.x * s.x;
		y = u.y + v.y * s.y;
		z = u.z + v.z * s.z;
		return this;
	}

	public final Vec3i clone() {
		return new Vec3i(x, y, z);
	}

	/**
	 * The differences and their squares are summed in int arithmetic before the total is handed to
	 * MathFunc.sqrt.
	 */
	public final float distance(Vec3i a) {
		int dx = x - a.x;
		int dy = y - a.y;
		int dz = z - a.z;
		return MathFunc.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Multiplies by the reciprocal, and the compound assignment narrows the float product back to
	 * int, truncating toward zero: x = 7 with s = 2 gives 3.5 and stores 3.
	 */
	public final Vec3i divide(float s) {
		var invS = 1 / s;
		x *= invS;
		y *= invS;
		z *= invS;
		return this;
	}

	/**
	 * Integer division per component truncates toward zero. A zero component in a throws
	 * ArithmeticException, and components before it may already have been divided.
	 */
	public final Vec3i divide(Vec3i a) {
		x /= a.x;
		y /= a.y;
		z /= a.z;
		return this;
	}

	/**
	 * Unlike divide(float), the result comes from a rather than this; each product is cast
	 * explicitly, with the same truncation.
	 */
	public final Vec3i divide(Vec3i a, float s) {
		var invS = 1 / s;
		x = (int) (a.x * invS);
		y = (int) (a.y * invS);
		z = (int) (a.z * invS);
		return this;
	}

	public final Vec3i divide(Vec3i a, Vec3i b) {
		x = a.x / b.x;
		y = a.y / b.y;
		z = a.z / b.z;
		return this;
	}

	public final int dot(Vec3i a) {
		return x * a.x + y * a.y + z * a.z;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing exact classes means an instance of a subclass is never equal to a plain Vec3i.
		if (obj == null || getClass() != obj.getClass())
			return false;

		var vec = (Vec3i) obj;

		if (vec.x != x) return false;
		if (vec.y != y) return false;
		if (vec.z != z) return false;

		return true;
	}

	/**
	 * Indices 0, 1 and 2 map to x, y and z; any other index throws IllegalArgumentException with
	 * the index as its message.
	 */
	public final int get(int index) {
		switch (index) {
		case 0: return x;
		case 1: return y;
		case 2: return z;
		}
		throw new IllegalArgumentException(Integer.toString(index));
	}

	public final int[] get() {
		// A new array is built on every call, so writing to it does not change the vector.
		return new int[] {x, y, z};
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getZ() {
		return z;
	}

	@Override
	public final int hashCode() {
		// Accumulates in a long starting from x + 31, then folds the upper 32 bits into the lower.
		// For (1, 2, 3) the steps give 32, 994 and 30817; that value has no upper bits, so the
		// hash is 30817.
		var hash = x + 31L;
		hash = 31 * hash + y;
		hash = 31 * hash + z;

		return (int) (hash ^ hash >> 32);
	}

	@Override
	public Vec3i interpolate(Vec3i a, Vec3i b, float t) {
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

		// The cast truncates toward zero: a.x = 0, b.x = 5, t = 0.5 gives 2.5 and stores 2.
		x = (int) (a.x + t * (b.x - a.x));
		y = (int) (a.y + t * (b.y - a.y));
		z = (int) (a.z + t * (b.z - a.z));

		return this;
	}

	/**
	 * Checks that every component equals 1, the state setUnit produces, not that the length is 1.
	 */
	public final boolean isUnitVector() {
		return x == 1 && y == 1 && z == 1;
	}

	public final boolean isZeroVector() {
		return x == 0 && y == 0 && z == 0;
	}

	public final float magnitude() {
		return MathFunc.sqrt(magnitudeSqr());
	}

	public final float magnitudeSqr() {
		var x = this.x;
		var y = this.y;
		var z = this.z;
		// Products and sum are computed as int, and the int total is widened to float only on
		// return.
		return x * x + y * y + z * z;
	}

	/**
	 * Compound assignment truncates each scaled component back to int, so 3 * 0.5 stores 1.
	 */
	public final Vec3i multiply(float s) {
		x *= s;
		y *= s;
		z *= s;
		return this;
	}

	public final Vec3i multiply(Vec3i a) {
		x *= a.x;
		y *= a.y;
		z *= a.z;
		return this;
	}

	public final Vec3i multiply(Vec3i a, int b) {
		x = a.x * b;
		y = a.y * b;
		z = a.z * b;
		return this;
	}

	public final Vec3i multiply(Vec3i a, Vec3i b) {
		x = a.x * b.x;
		y = a.y * b.y;
		z = a.z * b.z;
		return this;
	}

	public final Vec3i set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	@Override
	public final Vec3i set(Vec3i a) {
		x = a.x;
		y = a.y;
		z = a.z;
		return this;
	}

	public final void set(int index, int value) {
		switch (index) {
		case 0:
			x = value;
			return;
		case 1:
			y = value;
			return;
		case 2:
			z = value;
			return;
		}
		// An index outside 0 to 2 leaves the vector unchanged and throws with the index as its
		// message.
		throw new IllegalArgumentException(Integer.toString(index));
	}

	public final Vec3i setUnit() {
		x = 1;
		y = 1;
		z = 1;
		return this;
	}

	public final Vec3i setX(int x) {
		this.x = x;
		return this;
	}

	public final Vec3i setY(int y) {
		this.y = y;
		return this;
	}

	public final Vec3i setZ(int z) {
		this.z = z;
		return this;
	}

	public final Vec3i setZero() {
		x = 0;
		y = 0;
		z = 0;
		return this;
	}

	public final Vec3i subtract(Vec3i a) {
		x -= a.x;
		y -= a.y;
		z -= a.z;
		return this;
	}

	public final Vec3i subtract(Vec3i a, Vec3i b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
		return this;
	}

	@Override
	public final String toString() {
		return "Vec3i(" + x + ", " + y + ", " + z + ")";
	}

	public Vec3 toVec3() {
		return new Vec3(x, y, z);
	}
}
