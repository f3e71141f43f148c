/*
 * Stores a 4x4 float matrix in column-major order in the public array m: element (row r, column c)
 * sits at m[c*4 + r], and the translation sits in m[12..14]. Operations overwrite this matrix and
 * return it for chaining, while readers write into a vector the caller supplies. Binary operations
 * cache their inputs in locals before writing, so the target may be one of its own operands.
 * Pooled temporaries from MemoryStack are handed back before each normal return. The lookAt
 * builders and getLookAt readers are paired, as are setAnglesXYZ/ZYX and getAnglesXYZ/ZYX, and the
 * projection setters feed getPerspectiveNear/Far and obliqueClipPlane.
 */
package com.ixledex.math;

import com.ixledex.camera.Viewport;
import com.ixledex.memory.MemoryStack;
import com.ixledex.util.IValueCopy;

import java.util.Arrays;

/**
 * Copying through IValueCopy works on all 16 entries: set copies the whole array, and clone builds
 * a new matrix from those entries.
 */
public final class Mat4x4 implements IValueCopy<Mat4x4> {
	
	/**
	 * Shared identity instance, built once at class load through identity().
	 */
	public static final Mat4x4 IDENTITY = identity();
	
	/**
	 * Sixteen entries in column-major order: m[0..3] is the first column, and m[3], m[7], m[11],
	 * m[15] form the bottom row. Every method indexes this array directly and assumes its length
	 * is 16.
	 */
	public final float[] m;
	
	public Mat4x4() {
		// A new matrix starts all zero, not identity; use identity() or setIdentity() for a
		// neutral transform.
		m = new float[16];
	}
	
	/**
	 * Keeps the given array itself rather than a copy, so later writes through the caller's array
	 * show up in this matrix. Values are read in column-major order. A null array, or any length
	 * other than 16, throws IllegalArgumentException.
	 */
	public Mat4x4(float... matrix) throws IllegalArgumentException {
		if (matrix == null) {
			throw new IllegalArgumentException();
		}
		if (matrix.length != 16) {
			throw new IllegalArgumentException();
		}
		
		m = matrix;
	}
	
	
//----------------------------------------------------------------------------------------------------------------------
//	Functions
//----------------------------------------------------------------------------------------------------------------------
	
	public final static Mat4x4[] allocate(final int count) {
		// A negative count throws NegativeArraySizeException here, and zero gives an empty array.
		Mat4x4[] result = new Mat4x4[count];
		for (int i=0; i<count; i++) {
			// Each slot gets its own identity matrix, so no two entries share an array.
			result[i] = identity();
		}
		return result;
	}
	
	/**
	 * Starts from the zero matrix and sets the four diagonal entries m[0], m[5], m[10], m[15] to
	 * 1.
	 */
	public final static Mat4x4 identity() {
		Mat4x4 result = new Mat4x4();
		result.m[0] = 1;
		result.m[5] = 1;
		result.m[10] = 1;
		result.m[15] = 1;
		return result;
	}
	
	/**
	 * Writes a·b into result and treats a null operand as identity. If both are null, result
	 * becomes identity and the method returns null. If one is null, the other is copied. Otherwise
	 * multiply3x4 runs, which assumes both matrices are affine and forces the bottom row to
	 * 0,0,0,1.
	 */
	public final static Mat4x4 multiply(final Mat4x4 result, final Mat4x4 a, final Mat4x4 b) {
		// set to 'a'
		if(b == null) {
			if (a == null) {
				result.setIdentity();
				return null;
			} else {
				result.set(a);
			}
		}
		// set to 'b'
		else if(a == null) {
			result.set(b);
		}
		// multiply
		else {
			result.multiply3x4(a, b);
		}
		
		return result;
	}
	
	/**
	 * Replaces each entry of the upper-left 3x3 with its absolute value; translation and bottom
	 * row are left as they are.
	 */
	public final Mat4x4 abs3x3() {
		m[0] = MathFunc.abs(m[0]);
		m[4] = MathFunc.abs(m[4]);
		m[8] = MathFunc.abs(m[8]);
		
		m[1] = MathFunc.abs(m[1]);
		m[5] = MathFunc.abs(m[5]);
		m[9] = MathFunc.abs(m[9]);
		
		m[2] = MathFunc.abs(m[2]);
		m[6] = MathFunc.abs(m[6]);
		m[10] = MathFunc.abs(m[10]);
		
		return this;
	}
	
	@Override
	public final Mat4x4 clone() {
		Mat4x4 copy = new Mat4x4();
		copy.set(this);
		return copy;
	}
	
	/**
	 * Laplace. O(n!)
	 */
	public final float determinant() {
		// Expands along the bottom row (m[3], m[7], m[11], m[15]). detA, detB and detC are 2x2
		// minors taken from the third and fourth columns, and the first two terms share them. For
		// an affine matrix the bottom row is 0,0,0,1, so only the a15 term survives and the result
		// equals determinant3x3(). The identity matrix gives 1.
		float 	a0 = m[0], a1 = m[1], a2 = m[2], a3 = m[3],
			   	a4 = m[4], a5 = m[5], a6 = m[6], a7 = m[7],
			   	a8 = m[8], a9 = m[9], a10 = m[10], a11 = m[11],
			   	a12 = m[12], a13 = m[13], a14 = m[14], a15 = m[15],
			   	detA = a9 * a14 - a10 * a13, detB = a8 * a14 - a10 * a12, detC = a8 * a13 - a9 * a12;
		
		return 
			-a3 * (a4 * detA - a5 * detB + a6 * detC) +
			a7 * (detA * a0 - detB * a1 + detC * a2) +
			-a11 * ((a5 * a14 - a6 * a13) * a0 - (a14 * a4 - a6 * a12) * a1 + (a13 * a4 - a12 * a5) * a2) +
			a15 * (a0 * (a5 * a10 - a6 * a9) - a1 * (a10 * a4 - a6 * a8) + a2 * (a4 * a9 - a5 * a8));
	}
	
	/**
	 * Sarrus-Scheme.
	 */
	public final float determinant3x3() {
	    // Reads only the upper-left 3x3 and ignores translation and bottom row. Example:
	    // diag(2,3,4) gives 2·3·4 = 24.
	    float 	a0 = m[0], a1 = m[1], a2 = m[2],
			   	a4 = m[4], a5 = m[5], a6 = m[6],
			   	a8 = m[8], a9 = m[9], a10 = m[10];
	    return a0 * (a5 * a10 - a6 * a9) - a1 * (a10 * a4 - a6 * a8) + a2 * (a4 * a9 - a5 * a8);
	}
	
	public final float distance(final Mat4x4 other) {
		// Euclidean distance over all 16 entries, i.e. the Frobenius norm of the difference.
		// Example: identity against an all-zero matrix gives sqrt(4) = 2.
		float sum = 0.0f;
		for (int i=0; i<16; i++) {
			float delta = m[i] - other.m[i];
			sum += delta * delta;
		}
		return MathFunc.sqrt(sum);
	}
	
	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Entries are compared exactly with ==, with no tolerance, and the loop stops at the first
		// mismatch.
		boolean equals = true;
		Mat4x4 other = (Mat4x4)obj;
		for (int i=0; equals && i<16; i++) {
			equals &= (m[i] == other.m[i]);
		}
		return equals;
	}
	
	/**
	 * Reverses setAnglesXYZ and returns the x, y and z angles in radians in the result's x, y, z;
	 * the locals call them yaw, pitch and roll. The formulas need unit-length axes, so column
	 * scale is divided out first, on a clone so that this matrix stays untouched. pitch =
	 * asin(m[8]) lies in [-pi/2, pi/2], so its cosine is never negative, and dividing m[9], m[10],
	 * m[4], m[0] by it leaves sin/cos pairs for atan2. Example: setAnglesXYZ(0.3, 0.2, 0.1) reads
	 * back as (0.3, 0.2, 0.1).
	 */
	public final Vec3 getAnglesXYZ(final Vec3 result) {
		final Mat4x4 normalizedRotation;
		final Vec3 scale = MemoryStack.useVec3();
		getScale3x3(scale);
		// The division runs only when the scale is not a unit vector; otherwise the matrix is read
		// directly.
		if (!scale.isUnitVector()) {
			scale.invert(scale);
			normalizedRotation = clone().scale3x3(scale);
		} else {
			normalizedRotation = this;
		}
		// The pooled vector goes back once the scale is applied; the clone is an ordinary heap
		// object.
		MemoryStack.freeVec3(scale);
		
		float pitch = MathFunc.asin(normalizedRotation.m[8]);
		float cos = MathFunc.cos(pitch);
		float yaw, roll;
		// Near pitch = ±pi/2 the x and z angles can't be separated. x is therefore fixed at 0, and
		// the whole twist is read as z from m[1] and m[5], which equal sin z and cos z when x is
		// 0.
		if (MathFunc.abs(cos) > 0.001f) {
			float cosInv = 1.0f / cos;
			yaw = MathFunc.atan2(-normalizedRotation.m[9] * cosInv, normalizedRotation.m[10] * cosInv);
			roll = MathFunc.atan2(-normalizedRotation.m[4] * cosInv, normalizedRotation.m[0] * cosInv);
		} else {
			yaw = 0.0f;
			roll = MathFunc.atan2(normalizedRotation.m[1], normalizedRotation.m[5]);
		}
		result.set(yaw, pitch, roll);
		return result;
	}
	
	/**
	 * Reverses setAnglesZYX. pitch = asin(-m[2]) is the y angle, yaw = atan2(m[6], m[10]) is the x
	 * angle, and roll = atan2(m[1], m[0]) is the z angle, each pair scaled by 1/cos y. Scale is
	 * removed first, exactly as in getAnglesXYZ.
	 */
	public final Vec3 getAnglesZYX(final Vec3 result) {
		final Mat4x4 normalizedRotation;
		final Vec3 scale = MemoryStack.useVec3();
		getScale3x3(scale);
		if (!scale.isUnitVector()) {
			scale.invert(scale);
			normalizedRotation = clone().scale3x3(scale);
		} else {
			normalizedRotation = this;
		}
		MemoryStack.freeVec3(scale);
		
		float pitch = MathFunc.asin(-normalizedRotation.m[2]);
		float cos = MathFunc.cos(pitch);
		float yaw, roll;
		// In the gimbal case x is fixed at 0, and then -m[4] and m[5] reduce to sin z and cos z.
		if (MathFunc.abs(cos) > 0.001f) {
			float cosInv = 1.0f / cos;
			yaw = MathFunc.atan2(normalizedRotation.m[6] * cosInv, normalizedRotation.m[10] * cosInv);
			roll = MathFunc.atan2(normalizedRotation.m[1] * cosInv, normalizedRotation.m[0] * cosInv);
		} else {
			yaw = 0.0f;
			roll = MathFunc.atan2(-normalizedRotation.m[4], normalizedRotation.m[5]);
		}
		result.set(yaw, pitch, roll);
		return result;
	}
	
	/**
	 * Columns 0, 1 and 2 are the images of the unit X, Y and Z axes, including any scale.
	 */
	public final Vec3 getAxisX(final Vec3 result) {
		result.set(m[0], m[1], m[2]);
		return result;
	}
	
	public final Vec3 getAxisY(final Vec3 result) {
		result.set(m[4], m[5], m[6]);
		return result;
	}
	
	public final Vec3 getAxisZ(final Vec3 result) {
		result.set(m[8], m[9], m[10]);
		return result;
	}
	
	/**
	 * Returns the forward vector to use with 'lookAt'. 
	 * @see #lookAt
	 */
	public final Vec3 getLookAtForward(final Vec3 result) {
		// Undoes the negation lookAt applied to the third row, giving back the forward vector
		// passed to it.
		result.set(
			-m[2], 
			-m[6], 
			-m[10]);
		return result;
	}
	
	/**
	 * Returns the left vector to use with 'lookAt'. 
	 * @see #lookAt
	 */
	public final Vec3 getLookAtLeft(final Vec3 result) {
		// Row 0 holds -side, so negating it gives back the side vector lookAt received.
		result.set(
			-m[0], 
			-m[4], 
			-m[8]);
		return result;
	}
	
	/**
	 * Returns the position vector to use with 'lookAt'. 
	 * @see #lookAt
	 */
	public final Vec3 getLookAtPosition(final Vec3 result) {
		// The translation column holds R·(-eye), where R has the rows -side, up and -forward.
		// Negating it and applying the transposed rotation undoes that when the axes are
		// orthonormal. Example: side (1,0,0), up (0,1,0), forward (0,0,1) and eye (2,3,4) are
		// stored as (2,-3,4), and this method returns (2,3,4).
		result.set(
			-m[12], 
			-m[13], 
			-m[14]);
		transformTransposed(result, result);
		return result;
	}
	
	/**
	 * Returns the rotation to use with 'lookAt'. 
	 * @see #lookAt
	 */
	public final Quat getLookAtRotation(final Quat result) {
		result.setLookAtMatrix(this);
		return result;
	}
	
	/**
	 * Returns the up vector to use with 'lookAt'. 
	 * @see #lookAt
	 */
	public final Vec3 getLookAtUp(final Vec3 result) {
		// Row 1 stores up without negation.
		result.set(
			m[1], 
			m[5], 
			m[9]);
		return result;
	}
	
	/**
	 * Returns the far frustum plane.
	 */
	public final float getPerspectiveFar() {
		// Follows from setPerspectiveProjection's m[10] = (f+n)/(n-f) and m[14] = 2nf/(n-f):
		// m[10]+1 = 2n/(n-f), so the quotient is f. Example: near 1 and far 3 give m[10] = -2 and
		// m[14] = -3, and -3/-1 = 3.
		return m[14] / (m[10] + 1);
	}
	
	/**
	 * Returns the near frustum plane.
	 */
	public final float getPerspectiveNear() {
		// Here m[10]-1 = 2f/(n-f), so the quotient is n. With the example above, -3/-3 = 1.
		return m[14] / (m[10] - 1);
	}
	
	/**
	 * Splits the 3x3 part into a quaternion rotation and a per-axis scale, written into the two
	 * arguments. A pooled copy has its columns divided by their lengths. A negative determinant
	 * then means a reflection, which a quaternion cannot hold, so the first column is negated to
	 * get a proper rotation and scale.x is negated to compensate.
	 */
	public final void getRotationAndScale(final Quat rotation, final Vec3 scale) {
		final Mat4x4 rotationMatrix = MemoryStack.useMat();
		rotationMatrix.set(this);
		
		getScale3x3(scale);
		if (!scale.isUnitVector()) {
			Vec3 scaleInv = MemoryStack.useVec3();
			scaleInv.invert(scale);
			rotationMatrix.scale3x3(scaleInv);
			MemoryStack.freeVec3(scaleInv);
		}
		
		boolean reflection = rotationMatrix.determinant() < 0;
		if (reflection) {
			// TODO there has to be a better way
			// to handle negative determinants
			// - that's why we do the duplicate check -
			rotationMatrix.m[0] = -rotationMatrix.m[0];
			rotationMatrix.m[1] = -rotationMatrix.m[1];
			rotationMatrix.m[2] = -rotationMatrix.m[2];
		}
		
		rotation.setRotationMatrix(rotationMatrix);
		
		if (reflection) {
			scale.x = -scale.x;
		}
		
		// The pooled matrix is handed back on every path through this method.
		MemoryStack.freeMat(rotationMatrix);
	}
	
	/**
	 * Returns the scale (length of axis vectors). Does not work properly with shearing or reflection!
	 */
	public final Vec3 getScale(final Vec3 result) {
		// Column lengths that include the bottom-row entries m[3], m[7], m[11]. For an affine
		// matrix those are 0, and the result matches getScale3x3. Example: columns (2,0,0,0),
		// (0,3,0,0) and (0,0,4,0) give (2,3,4).
		float 	a0 = m[0], a1 = m[1], a2 = m[2], a3 = m[3], a4 = m[4], a5 = m[5],
				a6 = m[6], a7 = m[7], a8 = m[8], a9 = m[9], a10 = m[10], a11 = m[11];
		result.set(
			MathFunc.sqrt(a0 * a0 + a1 * a1 + a2 * a2 + a3 * a3), 
			MathFunc.sqrt(a4 * a4 + a5 * a5 + a6 * a6 + a7 * a7), 
			MathFunc.sqrt(a8 * a8 + a9 * a9 + a10 * a10 + a11 * a11));
		return result;
	}
	
	/**
	 * Returns the scale (length of axis vectors). Does not work properly with shearing or reflection!
	 */
	public final Vec3 getScale3x3(final Vec3 result) {
		// Lengths of the first three columns over rows 0 to 2 only.
		float 	a0 = m[0], a1 = m[1], a2 = m[2], 
				a4 = m[4], a5 = m[5], a6 = m[6], 
				a8 = m[8], a9 = m[9], a10 = m[10];
		result.set(
			MathFunc.sqrt(a0 * a0 + a1 * a1 + a2 * a2), 
			MathFunc.sqrt(a4 * a4 + a5 * a5 + a6 * a6), 
			MathFunc.sqrt(a8 * a8 + a9 * a9 + a10 * a10));
		return result;
	}
	
	/**
	 * LookAt-Translation
	 * @see #lookAt
	 */
	public final Vec3 getTranslationLocal(final Vec3 result) {
		// Applies the transposed 3x3 to the translation column. On a lookAt matrix this yields
		// -eye, the negation of what getLookAtPosition returns.
		result.set(
			m[12], 
			m[13],
			m[14]);
		transformTransposed(result, result);
		return result;
	}
	
	/**
	 * Returns the position vector to use for translation. 
	 */
	public final Vec3 getTranslationWorld(final Vec3 result) {
		// Reads the translation column unchanged, with no rotation applied.
		result.set(
			m[12], 
			m[13],
			m[14]);
		return result;
	}
	
	@Override
	public final int hashCode() {
		return Arrays.hashCode(m);
	}
	
	/**
	 * Calculate the inverse via adjoint matrix. O(1)
	 */
	public final Mat4x4 inverse(final Mat4x4 m1) {
		// Writes the inverse of m1 into this matrix as adjugate divided by determinant. Only an
		// exactly zero determinant throws IllegalArgumentException; a nearly singular matrix is
		// not rejected. Each i-value is a 3x3 cofactor already placed at its transposed position,
		// so i-value k goes straight to m[k]. Example: diag(2,2,2,1) has determinant 8, and i0 =
		// 2·2·1/8 = 0.5.
		final float det = m1.determinant();
		if (det == 0) {
			throw new IllegalArgumentException("Determinant is 0");
		}
		final float invDet = 1f/det;
		
		// computed into locals first so that m1 may be this matrix
		final float i0 = (m1.m[5] * (m1.m[10] * m1.m[15] - m1.m[11] * m1.m[14]) + m1.m[6] * (m1.m[11] * m1.m[13] - m1.m[9] * m1.m[15]) + m1.m[7] * (m1.m[9] * m1.m[14] - m1.m[10] * m1.m[13])) * invDet;
		final float i1 = (m1.m[9] * (m1.m[2] * m1.m[15] - m1.m[3] * m1.m[14]) + m1.m[10] * (m1.m[3] * m1.m[13] - m1.m[1] * m1.m[15]) + m1.m[11] * (m1.m[1] * m1.m[14] - m1.m[2] * m1.m[13])) * invDet;
		final float i2 = (m1.m[13] * (m1.m[2] * m1.m[7] - m1.m[3] * m1.m[6]) + m1.m[14] * (m1.m[3] * m1.m[5] - m1.m[1] * m1.m[7]) + m1.m[15] * (m1.m[1] * m1.m[6] - m1.m[2] * m1.m[5])) * invDet;
		final float i3 = (m1.m[1] * (m1.m[7] * m1.m[10] - m1.m[6] * m1.m[11]) + m1.m[2] * (m1.m[5] * m1.m[11] - m1.m[7] * m1.m[9]) + m1.m[3] * (m1.m[6] * m1.m[9] - m1.m[5] * m1.m[10])) * invDet;
		final float i4 = (m1.m[6] * (m1.m[8] * m1.m[15] - m1.m[11] * m1.m[12]) + m1.m[7] * (m1.m[10] * m1.m[12] - m1.m[8] * m1.m[14]) + m1.m[4] * (m1.m[11] * m1.m[14] - m1.m[10] * m1.m[15])) * invDet;
		final float i5 = (m1.m[10] * (m1.m[0] * m1.m[15] - m1.m[3] * m1.m[12]) + m1.m[11] * (m1.m[2] * m1.m[12] - m1.m[0] * m1.m[14]) + m1.m[8] * (m1.m[3] * m1.m[14] - m1.m[2] * m1.m[15])) * invDet;
		final float i6 = (m1.m[14] * (m1.m[0] * m1.m[7] - m1.m[3] * m1.m[4]) + m1.m[15] * (m1.m[2] * m1.m[4] - m1.m[0] * m1.m[6]) + m1.m[12] * (m1.m[3] * m1.m[6] - m1.m[2] * m1.m[7])) * invDet;
		final float i7 = (m1.m[2] * (m1.m[7] * m1.m[8] - m1.m[4] * m1.m[11]) + m1.m[3] * (m1.m[4] * m1.m[10] - m1.m[6] * m1.m[8]) + m1.m[0] * (m1.m[6] * m1.m[11] - m1.m[7] * m1.m[10])) * invDet;
		final float i8 = (m1.m[7] * (m1.m[8] * m1.m[13] - m1.m[9] * m1.m[12]) + m1.m[4] * (m1.m[9] * m1.m[15] - m1.m[11] * m1.m[13]) + m1.m[5] * (m1.m[11] * m1.m[12] - m1.m[8] * m1.m[15])) * invDet;
		final float i9 = (m1.m[11] * (m1.m[0] * m1.m[13] - m1.m[1] * m1.m[12]) + m1.m[8] * (m1.m[1] * m1.m[15] - m1.m[3] * m1.m[13]) + m1.m[9] * (m1.m[3] * m1.m[12] - m1.m[0] * m1.m[15])) * invDet;
		final float i10 = (m1.m[15] * (m1.m[0] * m1.m[5] - m1.m[1] * m1.m[4]) + m1.m[12] * (m1.m[1] * m1.m[7] - m1.m[3] * m1.m[5]) + m1.m[13] * (m1.m[3] * m1.m[4] - m1.m[0] * m1.m[7])) * invDet;
		final float i11 = (m1.m[3] * (m1.m[5] * m1.m[8] - m1.m[4] * m1.m[9]) + m1.m[0] * (m1.m[7] * m1.m[9] - m1.m[5] * m1.m[11]) + m1.m[1] * (m1.m[4] * m1.m[11] - m1.m[7] * m1.m[8])) * invDet;
		final float i12 = (m1.m[4] * (m1.m[10] * m1.m[13] - m1.m[9] * m1.m[14]) + m1.m[5] * (m1.m[8] * m1.m[14] - m1.m[10] * m1.m[12]) + m1.m[6] * (m1.m[9] * m1.m[12] - m1.m[8] * m1.m[13])) * invDet;
		final float i13 = (m1.m[8] * (m1.m[2] * m1.m[13] - m1.m[1] * m1.m[14]) + m1.m[9] * (m1.m[0] * m1.m[14] - m1.m[2] * m1.m[12]) + m1.m[10] * (m1.m[1] * m1.m[12] - m1.m[0] * m1.m[13])) * invDet;
		final float i14 = (m1.m[12] * (m1.m[2] * m1.m[5] - m1.m[1] * m1.m[6]) + m1.m[13] * (m1.m[0] * m1.m[6] - m1.m[2] * m1.m[4]) + m1.m[14] * (m1.m[1] * m1.m[4] - m1.m[0] * m1.m[5])) * invDet;
		final float i15 = (m1.m[0] * (m1.m[5] * m1.m[10] - m1.m[6] * m1.m[9]) + m1.m[1] * (m1.m[6] * m1.m[8] - m1.m[4] * m1.m[10]) + m1.m[2] * (m1.m[4] * m1.m[9] - m1.m[5] * m1.m[8])) * invDet;
		
		m[0] = i0;
		m[1] = i1;
		m[2] = i2;
		m[3] = i3;
		m[4] = i4;
		m[5] = i5;
		m[6] = i6;
		m[7] = i7;
		m[8] = i8;
		m[9] = i9;
		m[10] = i10;
		m[11] = i11;
		m[12] = i12;
		m[13] = i13;
		m[14] = i14;
		m[15] = i15;
		return this;
	}
	
	/**
	 * Calculate the inverse via adjoint matrix. O(1)
	 */
	public final Mat4x4 inverse3x3(final Mat4x4 m1) {
		// Inverts only the upper-left 3x3 of m1 through its adjugate and throws
		// IllegalArgumentException when that 3x3 determinant is exactly 0. Entries m[3], m[7],
		// m[11] and m[12..15] of this matrix are not written, so they keep this matrix's old
		// values rather than taking m1's.
		final float det = m1.determinant3x3();
		if (det == 0) {
			throw new IllegalArgumentException("Determinant is 0");
		}
		final float invDet = 1f/det;
		
		// computed into locals first so that m1 may be this matrix
		final float i0 = (m1.m[5] * m1.m[10] - m1.m[6] * m1.m[9]) * invDet;
		final float i1 = (m1.m[9] * m1.m[2] - m1.m[10] * m1.m[1]) * invDet;
		final float i2 = (m1.m[1] * m1.m[6] - m1.m[2] * m1.m[5]) * invDet;
		final float i4 = (m1.m[6] * m1.m[8] - m1.m[4] * m1.m[10]) * invDet;
		final float i5 = (m1.m[10] * m1.m[0] - m1.m[8] * m1.m[2]) * invDet;
		final float i6 = (m1.m[2] * m1.m[4] - m1.m[0] * m1.m[6]) * invDet;
		final float i8 = (m1.m[4] * m1.m[9] - m1.m[5] * m1.m[8]) * invDet;
		final float i9 = (m1.m[8] * m1.m[1] - m1.m[9] * m1.m[0]) * invDet;
		final float i10 = (m1.m[0] * m1.m[5] - m1.m[1] * m1.m[4]) * invDet;
		
		m[0] = i0;
		m[1] = i1;
		m[2] = i2;
		m[4] = i4;
		m[5] = i5;
		m[6] = i6;
		m[8] = i8;
		m[9] = i9;
		m[10] = i10;
		return this;
	}
	
	/**
	 * Adjoint of transpose, transposed inverse.
	 * (cofactor/minor)
	 */
	public final Mat4x4 inverseTranspose(final Mat4x4 m1) {
		// Computes the same cofactors as inverse, then stores them transposed, giving the
		// transpose of m1's inverse. obliqueClipPlane uses it to carry plane equations through a
		// transform. It throws when the determinant is exactly 0.
		final float det = m1.determinant();
		if (det == 0) {
			throw new IllegalArgumentException("Determinant is 0");
		}
		final float invDet = 1f/det;
		
		// computed into locals first so that m1 may be this matrix
		final float i0 = (m1.m[5] * (m1.m[10] * m1.m[15] - m1.m[11] * m1.m[14]) + m1.m[6] * (m1.m[11] * m1.m[13] - m1.m[9] * m1.m[15]) + m1.m[7] * (m1.m[9] * m1.m[14] - m1.m[10] * m1.m[13])) * invDet;
		final float i1 = (m1.m[9] * (m1.m[2] * m1.m[15] - m1.m[3] * m1.m[14]) + m1.m[10] * (m1.m[3] * m1.m[13] - m1.m[1] * m1.m[15]) + m1.m[11] * (m1.m[1] * m1.m[14] - m1.m[2] * m1.m[13])) * invDet;
		final float i2 = (m1.m[13] * (m1.m[2] * m1.m[7] - m1.m[3] * m1.m[6]) + m1.m[14] * (m1.m[3] * m1.m[5] - m1.m[1] * m1.m[7]) + m1.m[15] * (m1.m[1] * m1.m[6] - m1.m[2] * m1.m[5])) * invDet;
		final float i3 = (m1.m[1] * (m1.m[7] * m1.m[10] - m1.m[6] * m1.m[11]) + m1.m[2] * (m1.m[5] * m1.m[11] - m1.m[7] * m1.m[9]) + m1.m[3] * (m1.m[6] * m1.m[9] - m1.m[5] * m1.m[10])) * invDet;
		final float i4 = (m1.m[6] * (m1.m[8] * m1.m[15] - m1.m[11] * m1.m[12]) + m1.m[7] * (m1.m[10] * m1.m[12] - m1.m[8] * m1.m[14]) + m1.m[4] * (m1.m[11] * m1.m[14] - m1.m[10] * m1.m[15])) * invDet;
		final float i5 = (m1.m[10] * (m1.m[0] * m1.m[15] - m1.m[3] * m1.m[12]) + m1.m[11] * (m1.m[2] * m1.m[12] - m1.m[0] * m1.m[14]) + m1.m[8] * (m1.m[3] * m1.m[14] - m1.m[2] * m1.m[15])) * invDet;
		final float i6 = (m1.m[14] * (m1.m[0] * m1.m[7] - m1.m[3] * m1.m[4]) + m1.m[15] * (m1.m[2] * m1.m[4] - m1.m[0] * m1.m[6]) + m1.m[12] * (m1.m[3] * m1.m[6] - m1.m[2] * m1.m[7])) * invDet;
		final float i7 = (m1.m[2] * (m1.m[7] * m1.m[8] - m1.m[4] * m1.m[11]) + m1.m[3] * (m1.m[4] * m1.m[10] - m1.m[6] * m1.m[8]) + m1.m[0] * (m1.m[6] * m1.m[11] - m1.m[7] * m1.m[10])) * invDet;
		final float i8 = (m1.m[7] * (m1.m[8] * m1.m[13] - m1.m[9] * m1.m[12]) + m1.m[4] * (m1.m[9] * m1.m[15] - m1.m[11] * m1.m[13]) + m1.m[5] * (m1.m[11] * m1.m[12] - m1.m[8] * m1.m[15])) * invDet;
		final float i9 = (m1.m[11] * (m1.m[0] * m1.m[13] - m1.m[1] * m1.m[12]) + m1.m[8] * (m1.m[1] * m1.m[15] - m1.m[3] * m1.m[13]) + m1.m[9] * (m1.m[3] * m1.m[12] - m1.m[0] * m1.m[15])) * invDet;
		final float i10 = (m1.m[15] * (m1.m[0] * m1.m[5] - m1.m[1] * m1.m[4]) + m1.m[12] * (m1.m[1] * m1.m[7] - m1.m[3] * m1.m[5]) + m1.m[13] * (m1.m[3] * m1.m[4] - m1.m[0] * m1.m[7])) * invDet;
		final float i11 = (m1.m[3] * (m1.m[5] * m1.m[8] - m1.m[4] * m1.m[9]) + m1.m[0] * (m1.m[7] * m1.m[9] - m1.m[5] * m1.m[11]) + m1.m[1] * (m1.m[4] * m1.m[11] - m1.m[7] * m1.m[8])) * invDet;
		final float i12 = (m1.m[4] * (m1.m[10] * m1.m[13] - m1.m[9] * m1.m[14]) + m1.m[5] * (m1.m[8] * m1.m[14] - m1.m[10] * m1.m[12]) + m1.m[6] * (m1.m[9] * m1.m[12] - m1.m[8] * m1.m[13])) * invDet;
		final float i13 = (m1.m[8] * (m1.m[2] * m1.m[13] - m1.m[1] * m1.m[14]) + m1.m[9] * (m1.m[0] * m1.m[14] - m1.m[2] * m1.m[12]) + m1.m[10] * (m1.m[1] * m1.m[12] - m1.m[0] * m1.m[13])) * invDet;
		final float i14 = (m1.m[12] * (m1.m[2] * m1.m[5] - m1.m[1] * m1.m[6]) + m1.m[13] * (m1.m[0] * m1.m[6] - m1.m[2] * m1.m[4]) + m1.m[14] * (m1.m[1] * m1.m[4] - m1.m[0] * m1.m[5])) * invDet;
		final float i15 = (m1.m[0] * (m1.m[5] * m1.m[10] - m1.m[6] * m1.m[9]) + m1.m[1] * (m1.m[6] * m1.m[8] - m1.m[4] * m1.m[10]) + m1.m[2] * (m1.m[4] * m1.m[9] - m1.m[5] * m1.m[8])) * invDet;
		
		// Transposed store: cofactor i1 goes to m[4], i4 goes to m[1], and so on, while the
		// diagonal i0, i5, i10, i15 stays in place.
		m[0] = i0;
		m[1] = i4;
		m[2] = i8;
		m[3] = i12;
		m[4] = i1;
		m[5] = i5;
		m[6] = i9;
		m[7] = i13;
		m[8] = i2;
		m[9] = i6;
		m[10] = i10;
		m[11] = i14;
		m[12] = i3;
		m[13] = i7;
		m[14] = i11;
		m[15] = i15;
		
		return this;
	}
	
	public final boolean isIdentity() {
		// Compares exactly against 1 and 0, so any rounding drift makes the result false.
		return 
			m[0] == 1 && m[4] == 0 && m[8] == 0 && m[12] == 0 && 
			m[1] == 0 && m[5] == 1 && m[9] == 0 && m[13] == 0 && 
			m[2] == 0 && m[6] == 0 && m[10] == 1 && m[14] == 0 && 
			m[3] == 0 && m[7] == 0 && m[11] == 0 && m[15] == 1;
	}
	
	/**
	 * Builds a view matrix from eye, target and up given as scalars. Up is normalized, forward
	 * points from eye to center, and side comes from Vec3.normal of up and forward. Up is then
	 * rebuilt from forward and side, so the axes passed on are all derived from forward.
	 * lookAt(side, up, forward, eye) does the final write.
	 */
	public final Mat4x4 lookAt(final float eyeiX, final float eyeiY, final float eyeiZ, final float centerX, final float centerY, final float centerZ, final float upX, final float upY, final float upZ) {
		final Vec3 eye = MemoryStack.useVec3(),
				   tmp = MemoryStack.useVec3(),
				  forward = MemoryStack.useVec3(),
				  side = MemoryStack.useVec3();
		
		eye.set(eyeiX, eyeiY, eyeiZ);
		tmp.set(upX, upY, upZ);
		tmp.normalize();
		  
		forward.set(centerX - eyeiX, centerY - eyeiY, centerZ - eyeiZ);
		forward.normalize();
  
		// side has to be computed here, while tmp still holds the normalized up, because the next
		// line overwrites tmp.
		side.normal(tmp, forward);
		tmp.normal(forward, side);
		
		lookAt(side, tmp, forward, eye);
		
		// All four pooled vectors go back before returning.
		MemoryStack.freeVec3(eye);
		MemoryStack.freeVec3(tmp);
		MemoryStack.freeVec3(forward);
		MemoryStack.freeVec3(side);
		
		return this;
	}
	
	/**
	 *  Renders the matrix like a camera.
	 * 
	 * @see #getLookAtRotation
	 * @see #getLookAtPosition
	 * @see #getLookAtLeft
	 * @see #getLookAtUp
	 * @see #getLookAtForward
	 */
	public final Mat4x4 lookAt(final Quat rotation, final Vec3 translationWorld) {
		// The 3x3 is filled from the quaternion first, because the translation below reads
		// m[0]..m[10]. The translation becomes R·(-translationWorld), the same layout as
		// lookAt(side, up, forward, eye), and the bottom row is reset to 0,0,0,1.
		rotation.getLookAtMatrix(this);
		final float 	tx = -translationWorld.x,
						ty = -translationWorld.y,
						tz = -translationWorld.z;
		m[12] = m[0]*tx + m[4]*ty + m[8]*tz;
		m[13] = m[1]*tx + m[5]*ty + m[9]*tz;
		m[14] = m[2]*tx + m[6]*ty + m[10]*tz;
		m[3] = 0;
		m[7] = 0;
		m[11] = 0;
		m[15] = 1;
		return this;
	}
	
	/**
	 * Same steps as the scalar lookAt, with center - eye as the forward direction; eye is passed
	 * through unchanged.
	 */
	public final Mat4x4 lookAt(final Vec3 eye, final Vec3 center, final Vec3 up) {
		final Vec3 tmp = MemoryStack.useVec3(),
				  forward = MemoryStack.useVec3(),
				  side = MemoryStack.useVec3();
		
		tmp.set(up);
		tmp.normalize();
		
		forward.subtract(center, eye);
		forward.normalize();
		
		// Order matters: side uses the normalized up still in tmp, and only after that is tmp
		// replaced.
		side.normal(tmp, forward);
		tmp.normal(forward, side);
		
		lookAt(side, tmp, forward, eye);
		
		MemoryStack.freeVec3(tmp);
		MemoryStack.freeVec3(forward);
		MemoryStack.freeVec3(side);
		
		return this;
	}
	
	/**
	 *  Renders the matrix like a camera.
	 */
	public final Mat4x4 lookAt(final Vec3 side, final Vec3 up, final Vec3 forward, final Vec3 translationWorld) {
		// Rows 0, 1 and 2 receive -side, up and -forward. The translation is that rotation applied
		// to -translationWorld; for row 0 this is (-side)·(-eye) = side·eye. The vectors are used
		// as given, so they need to be unit length and orthogonal for the getLookAt readers to
		// recover them.
		m[0] = -side.x;
		m[4] = -side.y;
		m[8] = -side.z;
		  
		m[1] = up.x;
		m[5] = up.y;
		m[9] = up.z;
		  
		m[2] = -forward.x;
		m[6] = -forward.y;
		m[10] = -forward.z;
		  
		m[3] = 0;
		m[7] = 0;
		m[11] = 0;
		  
		m[12] = side.x * translationWorld.x + side.y * translationWorld.y + side.z * translationWorld.z;
		m[13] = -up.x * translationWorld.x + -up.y * translationWorld.y + -up.z * translationWorld.z;
		m[14] = forward.x * translationWorld.x + forward.y * translationWorld.y + forward.z * translationWorld.z;
		m[15] = 1;
		  
		return this;
	}
	
	/**
	 * Sets this matrix to a·b, so b acts first and a second when transforming column vectors,
	 * using all 16 entries of both. Every product is held in a local before any write, so this may
	 * be a or b. Example: with a a translation and b a scale, the result scales first and then
	 * translates.
	 */
	public final Mat4x4 multiply(final Mat4x4 a, final Mat4x4 b) {
		// a00	a01	a02	a03		b00	b01	b02	b03
		// a10	a11	a12	a13		b10	b11	b12	b13
		// a20	a21	a22	a23		b20	b21	b22	b23
		// a30	a31	a32	a33		b30	b31	b32	b33
		final 
			float   m0  = b.m[0] * a.m[0] + b.m[1] * a.m[4] + b.m[2] * a.m[8] +  b.m[3] * a.m[12],
					m1  = b.m[0] * a.m[1] + b.m[1] * a.m[5] + b.m[2] * a.m[9] +  b.m[3] * a.m[13],
					m2  = b.m[0] * a.m[2] + b.m[1] * a.m[6] + b.m[2] * a.m[10] + b.m[3] * a.m[14],
					m3  = b.m[0] * a.m[3] + b.m[1] * a.m[7] + b.m[2] * a.m[11] + b.m[3] * a.m[15],
					m4  = b.m[4] * a.m[0] + b.m[5] * a.m[4] + b.m[6] * a.m[8] +  b.m[7] * a.m[12],
					m5  = b.m[4] * a.m[1] + b.m[5] * a.m[5] + b.m[6] * a.m[9] +  b.m[7] * a.m[13],
					m6  = b.m[4] * a.m[2] + b.m[5] * a.m[6] + b.m[6] * a.m[10] + b.m[7] * a.m[14],
					m7  = b.m[4] * a.m[3] + b.m[5] * a.m[7] + b.m[6] * a.m[11] + b.m[7] * a.m[15],
					m8  = b.m[8] * a.m[0] + b.m[9] * a.m[4] + b.m[10] * a.m[8] + b.m[11] * a.m[12],
					m9  = b.m[8] * a.m[1] + b.m[9] * a.m[5] + b.m[10] * a.m[9] + b.m[11] * a.m[13],
					m10 = b.m[8] * a.m[2] + b.m[9] * a.m[6] + b.m[10] * a.m[10] + b.m[11] * a.m[14],
					m11 = b.m[8] * a.m[3] + b.m[9] * a.m[7] + b.m[10] * a.m[11] + b.m[11] * a.m[15],
					m12 = b.m[12] * a.m[0] + b.m[13] * a.m[4] + b.m[14] * a.m[8] +  b.m[15] * a.m[12],
					m13 = b.m[12] * a.m[1] + b.m[13] * a.m[5] + b.m[14] * a.m[9] +  b.m[15] * a.m[13],
					m14 = b.m[12] * a.m[2] + b.m[13] * a.m[6] + b.m[14] * a.m[10] + b.m[15] * a.m[14],
					m15 = b.m[12] * a.m[3] + b.m[13] * a.m[7] + b.m[14] * a.m[11] + b.m[15] * a.m[15];

		m[0] = m0;
		m[1] = m1;
		m[2] = m2;
		m[3] = m3;
		m[4] = m4;
		m[5] = m5;
		m[6] = m6;
		m[7] = m7;
		m[8] = m8;
		m[9] = m9;
		m[10] = m10;
		m[11] = m11;
		m[12] = m12;
		m[13] = m13;
		m[14] = m14;
		m[15] = m15;
		return this;
	}
	
	/**
	 * Treats v as a point with w = 1: rotation, scale and translation apply, but the bottom row is
	 * ignored, so there is no perspective divide. v is read into locals first, so result may be v.
	 */
	public final Vec3 multiply(final Vec3 result, final Vec3 v) {
		float 	x = v.x,
				y = v.y,
				z = v.z;
		result.set(
			m[0]*x + m[4]*y + m[8]*z + m[12], 
			m[1]*x + m[5]*y + m[9]*z + m[13], 
			m[2]*x + m[6]*y + m[10]*z + m[14]);
		return result;
	}
	
	/**
	 * Full 4x4 product with the column vector v; the locals allow result to be v.
	 */
	public final Vec4 multiply(final Vec4 result, final Vec4 v) {
		float 	x = v.x,
				y = v.y,
				z = v.z,
				w = v.w;
		result.set(
			m[0]*x + m[4]*y + m[8]*z + m[12]*w, 
			m[1]*x + m[5]*y + m[9]*z + m[13]*w, 
			m[2]*x + m[6]*y + m[10]*z + m[14]*w, 
			m[3]*x + m[7]*y + m[11]*z + m[15]*w);
		return result;
	}
	
	/**
	 * Product a·b of the upper-left 3x3 blocks only; translation and bottom row of this matrix
	 * keep their previous values.
	 */
	public final Mat4x4 multiply3x3(final Mat4x4 a, final Mat4x4 b) {
		// a00	a01	a02	a03		b00	b01	b02	b03
		// a10	a11	a12	a13		b10	b11	b12	b13
		// a20	a21	a22	a23		b20	b21	b22	b23
		// a30	a31	a32	a33		b30	b31	b32	b33
		final float   	m0  = b.m[0] * a.m[0] + b.m[1] * a.m[4] + b.m[2] * a.m[8],
						m1  = b.m[0] * a.m[1] + b.m[1] * a.m[5] + b.m[2] * a.m[9],
						m2  = b.m[0] * a.m[2] + b.m[1] * a.m[6] + b.m[2] * a.m[10],
						m4  = b.m[4] * a.m[0] + b.m[5] * a.m[4] + b.m[6] * a.m[8],
						m5  = b.m[4] * a.m[1] + b.m[5] * a.m[5] + b.m[6] * a.m[9],
						m6  = b.m[4] * a.m[2] + b.m[5] * a.m[6] + b.m[6] * a.m[10],
						m8  = b.m[8] * a.m[0] + b.m[9] * a.m[4] + b.m[10] * a.m[8],
						m9  = b.m[8] * a.m[1] + b.m[9] * a.m[5] + b.m[10] * a.m[9],
						m10 = b.m[8] * a.m[2] + b.m[9] * a.m[6] + b.m[10] * a.m[10];

		m[0] = m0;
		m[1] = m1;
		m[2] = m2;
		m[4] = m4;
		m[5] = m5;
		m[6] = m6;
		m[8] = m8;
		m[9] = m9;
		m[10] = m10;
		return this;
	}
	
	/**
	 * Product of two affine matrices. The 3x3 part is computed as in multiply3x3, the translation
	 * as a's 3x3 times b's translation plus a's translation, and the bottom row is forced to
	 * 0,0,0,1. Entries m[3], m[7], m[11], m[15] of both inputs are never read, so they are taken
	 * as 0,0,0,1.
	 */
	public final Mat4x4 multiply3x4(final Mat4x4 a, final Mat4x4 b) {
		// a00	a01	a02	a03		b00	b01	b02	b03
		// a10	a11	a12	a13		b10	b11	b12	b13
		// a20	a21	a22	a23		b20	b21	b22	b23
		// a30	a31	a32	a33		b30	b31	b32	b33
		final float   	m0  = b.m[0] * a.m[0] + b.m[1] * a.m[4] + b.m[2] * a.m[8],
						m1  = b.m[0] * a.m[1] + b.m[1] * a.m[5] + b.m[2] * a.m[9],
						m2  = b.m[0] * a.m[2] + b.m[1] * a.m[6] + b.m[2] * a.m[10],
						m4  = b.m[4] * a.m[0] + b.m[5] * a.m[4] + b.m[6] * a.m[8],
						m5  = b.m[4] * a.m[1] + b.m[5] * a.m[5] + b.m[6] * a.m[9],
						m6  = b.m[4] * a.m[2] + b.m[5] * a.m[6] + b.m[6] * a.m[10],
						m8  = b.m[8] * a.m[0] + b.m[9] * a.m[4] + b.m[10] * a.m[8],
						m9  = b.m[8] * a.m[1] + b.m[9] * a.m[5] + b.m[10] * a.m[9],
						m10 = b.m[8] * a.m[2] + b.m[9] * a.m[6] + b.m[10] * a.m[10],
						m12 = b.m[12] * a.m[0] + b.m[13] * a.m[4] + b.m[14] * a.m[8] + a.m[12],
						m13 = b.m[12] * a.m[1] + b.m[13] * a.m[5] + b.m[14] * a.m[9] + a.m[13],
						m14 = b.m[12] * a.m[2] + b.m[13] * a.m[6] + b.m[14] * a.m[10] + a.m[14];

		m[0] = m0;
		m[1] = m1;
		m[2] = m2;
		m[3] = 0;
		m[4] = m4;
		m[5] = m5;
		m[6] = m6;
		m[7] = 0;
		m[8] = m8;
		m[9] = m9;
		m[10] = m10;
		m[11] = 0;
		m[12] = m12;
		m[13] = m13;
		m[14] = m14;
		m[15] = 1;
		return this;
	}
	
	/**
	 * Projects a point: a full 4x4 product with w = 1, after which x, y, z are divided by the
	 * resulting w. A w of 0 gives infinite or NaN components under float arithmetic rather than an
	 * exception. Example: with a setPerspectiveProjection matrix, w equals -z of the view-space
	 * point.
	 */
	public final Vec3 multiplyDivW(final Vec3 result, final Vec3 v) {
		float 	x = v.x,
				y = v.y,
				z = v.z;
		float rx = m[0]*x + m[4]*y + m[8]*z + m[12], 
			  ry = m[1]*x + m[5]*y + m[9]*z + m[13], 
			  rz = m[2]*x + m[6]*y + m[10]*z + m[14], 
			  rw = m[3]*x + m[7]*y + m[11]*z + m[15];
		
		float w = 1.0f / rw;
		result.set(
			rx*w, 
			ry*w, 
			rz*w);
		return result;
	}
	
	/**
	 * Inverse of a rigid transform applied to a point: subtract the translation column, then apply
	 * the transposed 3x3, giving R^T·(v - t). This holds only while the 3x3 part is orthonormal.
	 */
	public final Vec3 multiplyInverseLookAt(final Vec3 result, final Vec3 v) {
		result.set(
			v.x - m[12], 
			v.y - m[13], 
			v.z - m[14]);
		return transformInverseLookAt(result, result);
	}
	
	/**
	 * Multiplies projection with modelview manually, keeps transform 'invariants' in mind.
	 */
	public final Mat4x4 multiplyProjectionModelview(final Mat4x4 projection, final Mat4x4 modelview) {
		// cache modelview
		float 	m0 = modelview.m[0], m1 = modelview.m[1], m2 = modelview.m[2], m4 = modelview.m[4], m5 = modelview.m[5], m6 = modelview.m[6],
				m8 = modelview.m[8], m9 = modelview.m[9], m10 = modelview.m[10], m12 = modelview.m[12], m13 = modelview.m[13], m14 = modelview.m[14];
		
		// cache projection
		float 	p0 = projection.m[0], p2 = projection.m[2], p5 = projection.m[5], p6 = projection.m[6], p8 = projection.m[8], p9 = projection.m[9],
				p10 = projection.m[10], p11 = projection.m[11], p12 = projection.m[12], p13 = projection.m[13],
				p14 = projection.m[14], p15 = projection.m[15];
		
		// Equals projection·modelview under two assumptions: modelview's bottom row is 0,0,0,1,
		// and projection's m[1], m[3], m[4], m[7] are 0, as the perspective, frustum and
		// orthographic setters produce. Those entries are never read. All inputs are cached before
		// writing, so this matrix may be either argument.
		float	a0 = m0 * p0 + m2 * p8,
				a1 = m1 * p5 + m2 * p9,
				a2 = m0 * p2 + m1 * p6 + m2 * p10,
				a3 = m2 * p11,
				a4 = m4 * p0 + m6 * p8,
				a5 = m5 * p5 + m6 * p9,
				a6 = m4 * p2 + m5 * p6 + m6 * p10,
				a7 = m6 * p11,
				a8 = m8 * p0 + m10 * p8,
				a9 = m9 * p5 + m10 * p9,
				a10 = m8 * p2 + m9 * p6 + m10 * p10,
				a11 = m10 * p11,
				a12 = p0 * m12 + p8 * m14 + p12,
				a13 = p5 * m13 + p9 * m14 + p13,
				a14 = m12 * p2 + m13 * p6 + p10 * m14 + p14,
				a15 = m14 * p11 + p15;
		
		m[0] = a0;
		m[1] = a1;
		m[2] = a2;
		m[3] = a3;
		m[4] = a4;
		m[5] = a5;
		m[6] = a6;
		m[7] = a7;
		m[8] = a8;
		m[9] = a9;
		m[10] = a10;
		m[11] = a11;
		m[12] = a12;
		m[13] = a13;
		m[14] = a14;
		m[15] = a15;
		
		return this;
	}
	
	/**
	 * Does not save intermediate result in v, can be used on projection matrices directly.
	 */
	public final Vec4 multiplyTransposed(final Vec4 result, final Vec4 v) {
		// Each output is the dot product of v with one column, i.e. the transpose times v. A plane
		// held as a row vector therefore comes out as plane·M, which obliqueClipPlane relies on.
		float 	x = v.x,
				y = v.y,
				z = v.z,
				w = v.w;
		result.set(
			m[0]*x + m[1]*y + m[2]*z + m[3]*w, 
			m[4]*x + m[5]*y + m[6]*z + m[7]*w, 
			m[8]*x + m[9]*y + m[10]*z + m[11]*w, 
			m[12]*x + m[13]*y + m[14]*z + m[15]*w);
		return result;
	}
	
	/**
	 * Sets this matrix to the projection with its near plane moved onto the given plane.
	 */
	public final void obliqueClipPlane(final Mat4x4 projection, final Mat4x4 modelview, final Plane plane) {
		// Builds a copy of projection whose third row (m[2], m[6], m[10], m[14]) is replaced by a
		// plane, so depth clipping happens against that plane instead of the near plane. The plane
		// first moves into view space through the inverse transpose of modelview, and then one of
		// two branches derives the new row. tmpMat and normal are pooled and freed before the
		// final copy; clipPlane and q are heap objects.
		final Mat4x4 tmpMat = MemoryStack.useMat();
		final Vec3 normal = MemoryStack.useVec3();
		final Vec4 clipPlane = new Vec4();
		
		// plane in view space
		tmpMat.inverseTranspose(modelview);
		clipPlane.set(plane.getNormal(), plane.getD());
		tmpMat.multiply(clipPlane, clipPlane);
		normal.set(clipPlane);
		
		// Case where the view-space plane has w <= 0 and z <= 0. q is the clip-space corner (sign
		// of nx, sign of ny, 1, 1) taken back to view space by the inverse projection. The plane
		// is scaled by 2/(plane·q), and projection's fourth row is subtracted from it to form the
		// new third row.
		if (clipPlane.w <= 0 && clipPlane.z <= 0) {
			// q = corner point in clip space towards the plane, transformed back by the inverse projection
			Vec4 q = new Vec4();
			
			final float d = clipPlane.w / normal.normalize();
			q.set(
				normal.x > 0 ? 1 : normal.x < 0 ? -1 : 0, 
				normal.y > 0 ? 1 : normal.y < 0 ? -1 : 0, 
				1, 1);
			
			// inverse projection
			tmpMat.inverse(projection);
			tmpMat.multiply(q, q);
			
			// calculates the scalar factor applied to the plane
			clipPlane.set(normal.x, normal.y, normal.z, d);
			clipPlane.multiply(clipPlane, 2.0f / clipPlane.dot(q));
			
			// subtracts the fourth row of the projection
			q.set(projection.m[3], projection.m[7], projection.m[11], projection.m[15]);
			clipPlane.subtract(clipPlane, q);
		} else {
			// Otherwise the plane goes straight into clip space through the inverse transpose of
			// projection·modelview, computed in place in the temporary.
			tmpMat.multiplyProjectionModelview(projection, modelview);
			tmpMat.inverseTranspose(tmpMat);
			
			clipPlane.set(plane.getNormal(), plane.getD());
			tmpMat.multiply(clipPlane, clipPlane);
			
			// When z is not 0, the plane is scaled so that |z| is 1. w is then lowered by 1 and
			// the sign flipped so that z ends non-negative, before the plane maps back through the
			// transposed projection.
			if (clipPlane.z != 0) {
				clipPlane.divide(clipPlane, MathFunc.abs(clipPlane.z));
			}
			clipPlane.w -= 1.0f;
			if (clipPlane.z < 0) {
				clipPlane.multiply(clipPlane, -1.0f);
			}
			
			projection.multiplyTransposed(clipPlane, clipPlane);
		}
		
		MemoryStack.freeVec3(normal);
		MemoryStack.freeMat(tmpMat);
		
		set(projection);
		// Only the third row of the copied projection changes; rows 0, 1 and 3 stay as projection
		// had them.
		m[2] = clipPlane.x;
		m[6] = clipPlane.y;
		m[10] = clipPlane.z;
		m[14] = clipPlane.w;
	}
	
	/**
	 * Post-Multiply
	 */
	public final Mat4x4 rotate(final Quat rotation) {
		Quat.multiply(this, this, rotation);
		return this;
	}
	
	/**
	 * Multiplies columns 0, 1 and 2 in all four rows, including m[3], m[7], m[11], by scale.x, y
	 * and z. This equals this·diag(x, y, z, 1), so the scale applies in local space and
	 * translation is untouched.
	 */
	public final Mat4x4 scale(final Vec3 scale) {
		m[0] *= scale.x;
		m[4] *= scale.y;
		m[8] *= scale.z;
		  
		m[1] *= scale.x;
		m[5] *= scale.y;
		m[9] *= scale.z;
		  
		m[2] *= scale.x;
		m[6] *= scale.y;
		m[10] *= scale.z;
		  
		m[3] *= scale.x;
		m[7] *= scale.y;
		m[11] *= scale.z;
		  
		return this;
	}
	
	/**
	 * Like scale, but leaves the bottom-row entries alone and touches only the upper-left 3x3.
	 */
	public final Mat4x4 scale3x3(final Vec3 scale) {
		m[0] *= scale.x;
		m[4] *= scale.y;
		m[8] *= scale.z;
		  
		m[1] *= scale.x;
		m[5] *= scale.y;
		m[9] *= scale.z;
		  
		m[2] *= scale.x;
		m[6] *= scale.y;
		m[10] *= scale.z;
		  
		return this;
	}
	
	@Override
	public final Mat4x4 set(final Mat4x4 other) {
		// Copies other's whole array into this one; other.m is 16 long by construction, so the
		// lengths match.
		System.arraycopy(other.m, 0, m, 0, other.m.length);
		return this;
	}
	
	/**
	 * Copies only the 3x3 part.
	 */
	public final Mat4x4 set3x3(final Mat4x4 other) {
		// Translation and bottom row of this matrix are kept.
		m[0] = other.m[0];
		m[4] = other.m[4];
		m[8] = other.m[8];
		  
		m[1] = other.m[1];
		m[5] = other.m[5];
		m[9] = other.m[9];
		  
		m[2] = other.m[2];
		m[6] = other.m[6];
		m[10] = other.m[10];
		  
		return this;
	}
	
	/**
	 * Changes the rotation in radians
	 */
	public final Mat4x4 setAnglesXYZ(final float angleXA, final float angleYA, final float angleZA) {
		// Writes Rx·Ry·Rz into the upper-left 3x3 only, with angles in radians; translation and
		// bottom row stay. The angleX/angleY/angleZ locals hold cosines and the ...S locals hold
		// sines. getAnglesXYZ reads the angles back, starting from m[8] = sin y.
		final float   	angleX = MathFunc.cos(angleXA),
							angleY = MathFunc.cos(angleYA),
							angleZ = MathFunc.cos(angleZA),
							angleXS = MathFunc.sin(angleXA),
							angleYS = MathFunc.sin(angleYA),
							angleZS = MathFunc.sin(angleZA);

		float   	angleXSYS = angleXS * angleYS,
					angleXCYS = angleX * angleYS;

		m[0] = angleY * angleZ;
		m[4] = -angleY * angleZS;
		m[8] = angleYS;

		m[1] = angleXSYS * angleZ + angleX * angleZS;
		m[5] = -angleXSYS * angleZS + angleX * angleZ;
		m[9] = -angleXS * angleY;

		m[2] = -angleXCYS * angleZ + angleXS * angleZS;
		m[6] = angleXCYS * angleZS + angleXS * angleZ;
		m[10] = angleX * angleY;

		return this;
	}
	
	/**
	 * Changes the rotation in radians.
	 */
	public final Mat4x4 setAnglesZYX(final float angleXA, final float angleYA, final float angleZA) {
		// Writes Rz·Ry·Rx into the upper-left 3x3, with c1/s1 for x, c2/s2 for y and c3/s3 for z.
		// m[2] = -sin y is what getAnglesZYX inverts.
		final float 	c3 = MathFunc.cos(angleZA),
						s3 = MathFunc.sin(angleZA),
						c2 = MathFunc.cos(angleYA),
						s2 = MathFunc.sin(angleYA),
						c1 = MathFunc.cos(angleXA),
						s1 = MathFunc.sin(angleXA),
						s3s2 = s3 * s2,
						c3s2 = c3 * s2;

		m[0] = c3 * c2;
		m[4] = -s3 * c1 + c3s2 * s1;
		m[8] = s3 * s1 + c3s2 * c1;

		m[1] = s3 * c2;
		m[5] = c3 * c1 + s3s2 * s1;
		m[9] = -c3 * s1 + s3s2 * c1;

		m[2] = -s2;
		m[6] = s1 * c2;
		m[10] = c2 * c1;
		
		return this;
	}
	
	public final Mat4x4 setAxisAngle(final Vec3 axisA, final float radians) {
		// Rotation by radians about an axis that is normalized here, written to the 3x3 only. A
		// zero axis makes scale 0, so x, y and z are 0 and the block becomes c on the diagonal and
		// 0 elsewhere. Example: axis (0,0,1) with pi/2 gives c = 0 and s = 1, so m[1] = 1 and m[4]
		// = -1, turning X into Y.
		final float 	magnitude = axisA.magnitudeSqr();
		final float 	scale = magnitude != 0 ? 1/MathFunc.sqrt(magnitude) : magnitude;
		final float 	x = axisA.x * scale,
						y = axisA.y * scale,
						z = axisA.z * scale;
		
		final float 	c = MathFunc.cos(radians),
						s = MathFunc.sin(radians);
		
		m[0] = x * x * (1 - c) + c;
		m[1] = y * x * (1 - c) + z * s;
		m[2] = x * z * (1 - c) - y * s;

		m[4] = y * x * (1 - c) - z * s;
		m[5] = y * y * (1 - c) + c;
		m[6] = y * z * (1 - c) + x * s;

		m[8] = x * z * (1 - c) + y * s;
		m[9] = y * z * (1 - c) - x * s;
		m[10] = z * z * (1 - c) + c;
		
		return this;
	}
	
	/**
	 * Projects a point from view to clip space.
	 * Default NDC-system: 
	 * +Y
	 * |
	 * 0-+-X
	 * /
	 * +Z
	 * 
	 * Forward vector is depicted by the -Z axis.
	 */
	public final Mat4x4 setFrustumProjection(final float l, final float r, final float b, final float t, final float n, final float f) {
		// Off-axis perspective. m[8] and m[9] shift the center when l != -r or b != -t, and m[11]
		// = -1 copies -z into w. nd = 1/(n-f) makes view depth -n map to -1 and -f map to +1 after
		// the divide. Equal bounds divide by zero and give infinite entries.
		final float nd = 1.0f / (n - f);
		m[0] = (2.0f * n) / (r - l);
		m[1] = 0.0f;
		m[2] = 0.0f;
		m[3] = 0.0f;
		
		m[4] = 0.0f;
		m[5] = (2.0f * n) / (t - b);
		m[6] = 0.0f;
		m[7] = 0.0f;
		
		m[8] = (r + l) / (r - l);
		m[9] = (t + b) / (t - b);
		m[10] = (f + n) * nd;
		m[11] = -1.0f;
		  
		m[12] = 0.0f;
		m[13] = 0.0f;
		m[14] = (2.0f * n * f) * nd;
		m[15] = 0.0f;
		
		return this;
	}
	
	/**
	 * Restores default transformation.
	 */
	public final Mat4x4 setIdentity() {
		m[0] = 1;
		m[4] = 0;
		m[8] = 0;
		m[12] = 0;

		m[1] = 0;
		m[5] = 1;
		m[9] = 0;
		m[13] = 0;

		m[2] = 0;
		m[6] = 0;
		m[10] = 1;
		m[14] = 0;

		m[3] = 0;
		m[7] = 0;
		m[11] = 0;
		m[15] = 1;
		
		return this;
	}
	
	/**
	 * Sets only the 3x3 part to identity.
	 */
	public final Mat4x4 setIdentity3x3() {
		m[0] = 1;
		m[4] = 0;
		m[8] = 0;
		
		m[1] = 0;
		m[5] = 1;
		m[9] = 0;
		
		m[2] = 0;
		m[6] = 0;
		m[10] = 1;
		
		return this;
	}
	
	/**
	 * Default NDC-system: 
	 * +Y
	 * |
	 * 0-+-X
	 * /
	 * +Z
	 */
	public final Mat4x4 setOrthographicProjection(final float left, final float right, final float bottom, final float top, final float zNear, final float zFar) {
		//	2 / (r - l), 0, 0, 0
		//	0, 2 / (t - b), 0, 0
		//	0, 0, -2 / (f - n), 0
		//	-(r + l) / (r - l), -(t + b) / (t - b), -(f + n) / (f - n), 1
		
		final float 	xl = 1.0f / (right - left),
						yl = 1.0f / (top - bottom),
						zl = 1.0f / (zNear - zFar);
		
		// xl, yl and zl are reciprocals of the extents, with zl using zNear - zFar so that m[10]
		// and m[14] get the signs in the layout above. Example: left -1 and right 1 give xl = 0.5,
		// m[0] = 1 and m[12] = 0.
		m[0] = 2 * xl;
		m[1] = 0;
		m[2] = 0;
		m[3] = 0;

		m[4] = 0;
		m[5] = 2 * yl;
		m[6] = 0;
		m[7] = 0;

		m[8] = 0;
		m[9] = 0;
		m[10] = 2 * zl;
		m[11] = 0;

		m[12] = -(right + left) * xl;
		m[13] = -(top + bottom) * yl;
		m[14] = (zFar + zNear) * zl;
		m[15] = 1;
		
		return this;
	}
	
	/**
	 * Symmetric perspective: degreesFov is the full vertical angle, whose half in radians feeds
	 * the cotangent f used for m[5], and m[0] = f/aspect. The depth terms match
	 * setFrustumProjection, and getPerspectiveNear/Far read them back. Example: 90 degrees gives f
	 * = 1, and aspect 2 then gives m[0] = 0.5.
	 */
	public final Mat4x4 setPerspectiveProjection(final float degreesFov, final float aspect, final float near, final float far) {
		//	c / aspect,	0,	0,			0
		//	0,			c,	0,			0
		//	0,			0,	(f+n)/(n-f),-1
		//	0,			0,	2nf/(n-f),	0
		
		// half of the field of view in radians
		final float 	radFov = degreesFov * 0.008726646f,
						nd = 1.0f / (near - far);
		
		// cotangent
		final float 	f = (float)(MathFunc.cos(radFov) / (double) MathFunc.sin(radFov));
		m[0] = f / aspect;
		  
		m[1] = 0.0f;
		m[2] = 0.0f;
		m[3] = 0.0f;
		
		m[4] = 0.0f;
		m[5] = f;
		m[6] = 0.0f;
		m[7] = 0.0f;
		
		m[8] = 0.0f;
		m[9] = 0.0f;
		m[10] = (far + near) * nd;
		m[11] = -1.0f;
		
		m[12] = 0.0f;
		m[13] = 0.0f;
		m[14] = (2.0f * near * far) * nd;
		m[15] = 0.0f;
		
		return this;
	}
	
	public final Mat4x4 setPickMatrix(float x, float y, float deltaX, float deltaY, Viewport viewport) {
		// Maps a deltaX by deltaY region centered at (x, y) onto the whole viewport: sX and sY
		// enlarge it, and tX and tY move its center to the middle. Non-positive sizes return
		// without changing the matrix. Example: viewport x 0, width 100 and deltaX 10 at x 50 give
		// sX = 10 and tX = 0; at x 25, tX = 5.
		if (deltaX <= 0 || deltaY <= 0)
			return this;
		
		/* Translate and scale the picked region to the entire window */
		//  m[0]	m[4]	m[8]	m[12]
		//	m[1]	m[5]	m[9]	m[13]
		//	m[2]	m[6]	m[10]	m[14]
		//	m[3]	m[7]	m[11]	m[15]
		float sX = viewport.width / deltaX,
			  sY = viewport.height / deltaY,
			  tX = (viewport.width + 2 * (viewport.x - x)) / deltaX,
			  tY = (viewport.height + 2 * (viewport.y - y)) / deltaY;
		
		m[0] = sX;
		m[1] = 0;
		m[2] = 0;
		m[3] = 0;
		
		m[4] = 0;
		m[5] = sY;
		m[6] = 0;
		m[7] = 0;
		
		m[8] = 0;
		m[9] = 0;
		m[10] = 1;
		m[11] = 0;
		
		m[12] = tX;
		m[13] = tY;
		m[14] = 0;
		m[15] = 1;

		return this;
	}
	
	/**
	 * Sets rotation without scale.
	 */
	public final Mat4x4 setRotation(final Quat rotation) {
		rotation.getMatrix3x3(this);
		return this;
	}
	
	/**
	 * Sets the 3x3 part from the three axis vectors.
	 */
	public final Mat4x4 setRotation(final Vec3 positiveXVector, final Vec3 positiveYVector, final Vec3 positiveZVector) {
		 // Each vector becomes a column, so transforming unit X yields positiveXVector.
		 m[0]  = positiveXVector.x;
		 m[4]  = positiveYVector.x;
		 m[8]  = positiveZVector.x;

		 m[1]  = positiveXVector.y;
		 m[5]  = positiveYVector.y;
		 m[9]  = positiveZVector.y;

		 m[2]  = positiveXVector.z;
		 m[6]  = positiveYVector.z;
		 m[10] = positiveZVector.z;
		 return this;
	}
	
	/**
	 * Rotates around OpenGL pitch axis. (starting with head down, rotating to head up)
	 */
	public final Mat4x4 setRotationX(final float angleA) {
		// As in setRotationY and setRotationZ, only the upper-left 3x3 is replaced, and
		// translation and bottom row are kept.
		final float 	c = MathFunc.cos(angleA),
						s = MathFunc.sin(angleA);
		
		//	1,	0,	0,	0
		//	0,	c,	-s,	0
		//	0,	s,	c,	0
		//	0,	0,	0,	1
		
		  m[0] = 1.0f;
		  m[4] = 0.0f;
		  m[8] = 0.0f;
		  
		  m[1] = 0.0f;
		  m[5] = c;
		  m[9] = -s;
		  
		  m[2] = 0.0f;
		  m[6] = s;
		  m[10] = c;

		  return this;
	}
	
	/**
	 * Rotates around OpenGL yaw axis. (starting head down, rotating head right).
	 */
	public final Mat4x4 setRotationY(final float angleA) {
		final float 	c = MathFunc.cos(angleA),
						s = MathFunc.sin(angleA);
		
		//	c,	0,	s,		0
		//	0,	1,	0,		0
		//	-s,	0,	c,		0
		//	0,	0,	0,		1
		
		  m[0] = c;
		  m[4] = 0.0f;
		  m[8] = s;
		  
		  m[1] = 0.0f;
		  m[5] = 1.0f;
		  m[9] = 0.0f;
		  
		  m[2] = -s;
		  m[6] = 0.0f;
		  m[10] = c;

		  return this;
	}
	
	/**
	 * Rotates around OpenGL roll axis.
	 */
	public final Mat4x4 setRotationZ(final float angleA) {
		final float 	c = MathFunc.cos(angleA),
						s = MathFunc.sin(angleA);
		
		//	c,	-s,	0,	0
		//	s,	c,	0,	0
		//	0,	0,	1,	0
		//	0,	0,	0,	1
		
		  m[0] = c;
		  m[4] = -s;
		  m[8] = 0.0f;
		  
		  m[1] = s;
		  m[5] = c;
		  m[9] = 0.0f;
		  
		  m[2] = 0.0f;
		  m[6] = 0.0f;
		  m[10] = 1.0f;

		  return this;
	}
	
	/**
	 * Changes translation.
	 */
	public final Mat4x4 setTranslationWorld(final Vec3 translationWorld) {
		m[12] = translationWorld.x;
		m[13] = translationWorld.y;
		m[14] = translationWorld.z;
		return this;
	}
	
	@Override
	public final String toString() {
		// Prints row by row, so each printed line gathers entries four apart, starting with m[0],
		// m[4], m[8], m[12]. %.4f uses the default locale's decimal separator.
		return String.format("Mat4x4(\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t%.4f\t%.4f\t%.4f\t%.4f\n)", 
			m[0], m[4], m[8], m[12], 
			m[1], m[5], m[9], m[13], 
			m[2], m[6], m[10], m[14], 
			m[3], m[7], m[11], m[15]);
	}
	
	public final float trace() {
		// Includes m[15], so for an affine matrix the result is trace3x3() plus 1.
		return m[0] + m[5] + m[10] + m[15];
	}
	
	public final float trace3x3() {
		return m[0] + m[5] + m[10];
	}
	
	/**
	 * Multiplies the matrix's rotation only on the vector.
	 */
	public final Vec3 transform(final Vec3 result, final Vec3 v) {
		// Applies the 3x3 only and ignores translation, as for directions; the locals let result
		// be v.
		float 	x = v.x,
				y = v.y,
				z = v.z;
		result.set(
			m[0]*x + m[4]*y + m[8]*z, 
			m[1]*x + m[5]*y + m[9]*z, 
			m[2]*x + m[6]*y + m[10]*z);
		return result;
	}
	
	public final Vec3 transformInverseLookAt(final Vec3 result, final Vec3 position) {
		// On a lookAt matrix the 3x3 is orthonormal, so its transpose is the inverse rotation.
		return transformTransposed(result, position);
	}
	
	/**
	 * Multiplies the matrix's rotation only on the vector; transposed.
	 */
	public final Vec3 transformTransposed(final Vec3 result, final Vec3 v) {
		// Each output is the dot product of v with one column, i.e. the transposed 3x3 times v;
		// the locals let result be v.
		float 	x = v.x,
				y = v.y,
				z = v.z;
		result.set(
			m[0]*x + m[1]*y + m[2]*z, 
			m[4]*x + m[5]*y + m[6]*z, 
			m[8]*x + m[9]*y + m[10]*z);
		return result;
	}
	
	/**
	 * Translates local along scaled and rotated axis.
	 */
	public final Mat4x4 translateLocal(final Vec3 scaledRotatedLocal) {
		float 	x = scaledRotatedLocal.x,
				y = scaledRotatedLocal.y,
				z = scaledRotatedLocal.z;
		
		// Adds the 3x3 times the offset to the translation, which equals this·T(offset), so the
		// move follows the matrix's own scaled and rotated axes. Example: under a uniform scale of
		// 2, a local offset of 1 moves the translation by 2.
		m[12] += m[0]*x + m[4]*y + m[8]*z;
		m[13] += m[1]*x + m[5]*y + m[9]*z;
		m[14] += m[2]*x + m[6]*y + m[10]*z;
		return this;
	}
	
	/**
	 * Translates along absolute world-space.
	 */
	public final Mat4x4 translateWorld(final Vec3 translationWorld) {
		// Adds the offset straight to the translation, which equals T(offset)·this.
		m[12] += translationWorld.x;
		m[13] += translationWorld.y;
		m[14] += translationWorld.z;
		return this;
	}
	
	public final Mat4x4 transpose() {
		// Transposes in place by swapping the six pairs above and below the diagonal; the diagonal
		// stays.
		float t;
		
		t = m[4];
		m[4] = m[1];
		m[1] = t;
		
		t = m[8];
		m[8] = m[2];
		m[2] = t;
		
		t = m[9];
		m[9] = m[6];
		m[6] = t;
		
		t = m[12];
		m[12] = m[3];
		m[3] = t;
		
		t = m[13];
		m[13] = m[7];
		m[7] = t;
		
		t = m[14];
		m[14] = m[11];
		m[11] = t;
		
		return this;
	}
	
	public final Mat4x4 transpose(final Mat4x4 m1) {
		// All 16 values are read before any write, so m1 may be this. Locals are named after their
		// destination index, and m1a takes that name because m1 is the parameter.
		float   m0 = m1.m[0], m4 = m1.m[1], m8 = m1.m[2], m12 = m1.m[3],
				m1a = m1.m[4], m5 = m1.m[5], m9 = m1.m[6], m13 = m1.m[7],
				m2 = m1.m[8], m6 = m1.m[9], m10 = m1.m[10], m14 = m1.m[11],
				m3 = m1.m[12], m7 = m1.m[13], m11 = m1.m[14], m15 = m1.m[15];
		
		m[0] = m0; m[4] = m4; m[8] = m8;  m[12] = m12;
		m[1] = m1a; m[5] = m5;  m[9] = m9;  m[13] = m13;
		m[2] = m2; m[6] = m6;  m[10] = m10; m[14] = m14;
		m[3] = m3; m[7] = m7; m[11] = m11; m[15] = m15;
		
		return this;
	}
	
	public final Mat4x4 transpose3x3() {
		// Swaps only the three pairs in the upper-left 3x3.
		float t;
		
		t = m[4];
		m[4] = m[1];
		m[1] = t;
		
		t = m[8];
		m[8] = m[2];
		m[2] = t;
		
		t = m[9];
		m[9] = m[6];
		m[6] = t;
		
		return this;
	}
	
	public final Mat4x4 transpose3x3(final Mat4x4 m1) {
		// Reads m1's 3x3 first so m1 may be this; the other entries of this matrix are kept.
		float   m0 = m1.m[0], m4 = m1.m[1], m8 = m1.m[2],
				m1a = m1.m[4], m5 = m1.m[5], m9 = m1.m[6],
				m2 = m1.m[8], m6 = m1.m[9], m10 = m1.m[10];
		
		m[0] = m0; m[4] = m4; m[8] = m8;
		m[1] = m1a; m[5] = m5;  m[9] = m9;
		m[2] = m2; m[6] = m6;  m[10] = m10;
		
		return this;
	}
	
	/**
	 * Removes the scale
	 */
	public final Mat4x4 unscale() {
		// Divides each column, bottom-row entry included, by its getScale length so the axes
		// become unit length. The work is skipped when isUnitVector reports the scale as unit
		// already.
		final Vec3 scale = MemoryStack.useVec3();
		getScale(scale);
		if(!scale.isUnitVector()) {
			scale.invert(scale);
			scale(scale);
		}
		MemoryStack.freeVec3(scale);
		return this;
	}
	
	public final Mat4x4 unscale3x3() {
		// Counterpart that uses getScale3x3 and scale3x3 and leaves the bottom row untouched.
		final Vec3 scale = MemoryStack.useVec3();
		getScale3x3(scale);
		if(!scale.isUnitVector()) {
			scale.invert(scale);
			scale3x3(scale);
		}
		MemoryStack.freeVec3(scale);
		return this;
	}
	
}
