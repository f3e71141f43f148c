/*
 * Four-component integer vector that adds w to the pattern of Vec3i. Mutators change this and
 * return it for chaining, and float-valued steps truncate toward zero when stored back. Equality
 * and hashing cover all four components.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec4i implements IData<Vec4i> {

	public int x;
	public int y;
	public int z;
	public int w;

	public Vec4i() {
		this(0, 0, 0, 0);
	}

	public Vec4i(int x, int y, int z, int w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public final Vec4i add(Vec4i a) {
		x += a.x;
		y += a.y;
		z += a.z;
		w += a.w;
		return this;
	}

	public final Vec4i clone() {
		return new Vec4i(x, y, z, w);
	}

	/**
	 * The squared differences are summed in int arithmetic before MathFunc.sqrt.
	 */
	public final float distance(Vec4i a) {
		int dx = x - a.x;
		int dy = y - a.y;
		int dz = z - a.z;
		int dw = w - a.w;
		return MathFunc.sqrt(dx * dx + dy * dy + dz * dz + dw * dw);
	}

	/**
	 * The float product is narrowed by the compound assignment, so w = 9 with s = 2 stores 4.
	 */
	public final Vec4i divide(float s) {
		var invS = 1 / s;
		x *= invS;
		y *= invS;
		z *= invS;
		w *= invS;
		return this;
	}

	/**
	 * Integer division; a zero component in a throws ArithmeticException, leaving the components
	 * before it already divided.
	 */
	public final Vec4i divide(Vec4i a) {
		x /= a.x;
		y /= a.y;
		z /= a.z;
		w /= a.w;
		return this;
	}

	public final int dot(Vec4i a) {
		return x * a.x + y * a.y + z * a.z + w * a.w;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		var vec = (Vec4i) obj;

		if (vec.x != x) return false;
		if (vec.y != y) return false;
		if (vec.z != z) return false;
		if (vec.w != w) return false;

		return true;
	}

	/**
	 * Each call returns a new array; writing to it leaves the vector unchanged.
	 */
	public final int[] get() {
		return new int[] {x, y, z, w};
	}

	public final int getW() {
		return w;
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
		// Same long accumulation as Vec3i with one more step: (1, 2, 3, 4) gives 32, 994, 30817
		// and then 955331, which the upper-bit fold leaves unchanged.
		var hash = x + 31L;
		hash = 31 * hash + y;
		hash = 31 * hash + z;
		hash = 31 * hash + w;

		return (int) (hash ^ hash >> 32);
	}

	@Override
	public Vec4i interpolate(Vec4i a, Vec4i b, float t) {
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

		// The cast truncates toward zero, so a.x = 0, b.x = -5, t = 0.5 gives -2.5 and stores -2.
		x = (int) (a.x + t * (b.x - a.x));
		y = (int) (a.y + t * (b.y - a.y));
		z = (int) (a.z + t * (b.z - a.z));
		w = (int) (a.w + t * (b.w - a.w));

		return this;
	}

	/**
	 * True only when every component is 1; a length-1 vector such as (1, 0, 0, 0) gives false.
	 */
	public final boolean isUnitVector() {
		return x == 1 && y == 1 && z == 1 && w == 1;
	}

	public final boolean isZeroVector() {
		return x == 0 && y == 0 && z == 0 && w == 0;
	}

	public final float magnitude() {
		return MathFunc.sqrt(magnitudeSqr());
	}

	public final float magnitudeSqr() {
		var x = this.x;
		var y = this.y;
		var z = this.z;
		var w = this.w;
		// Computed in int arithmetic and widened to float only on return.
		return x * x + y * y + z * z + w * w;
	}

	public final Vec4i multiply(int s) {
		x *= s;
		y *= s;
		z *= s;
		w *= s;
		return this;
	}

	public final Vec4i multiply(Vec4i a) {
		x *= a.x;
		y *= a.y;
		z *= a.z;
		w *= a.w;
		return this;
	}

	public final Vec4i set(int x, int y, int z, int w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	@Override
	public final Vec4i set(Vec4i a) {
		x = a.x;
		y = a.y;
		z = a.z;
		w = a.w;
		return this;
	}

	public final Vec4i setUnit() {
		x = 1;
		y = 1;
		z = 1;
		w = 1;
		return this;
	}

	public final Vec4i setW(int w) {
		this.w = w;
		return this;
	}

	public final Vec4i setX(int x) {
		this.x = x;
		return this;
	}

	public final Vec4i setY(int y) {
		this.y = y;
		return this;
	}

	public final Vec4i setZ(int z) {
		this.z = z;
		return this;
	}

	public final Vec4i setZero() {
		x = 0;
		y = 0;
		z = 0;
		w = 0;
		return this;
	}

	public final Vec4i subtract(Vec4i a) {
		x -= a.x;
		y -= a.y;
		z -= a.z;
		w -= a.w;
		return this;
	}

	@Override
	public final String toString() {
		return "Vec4i(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
