/*
 * Holds a transform as separate position, rotation quaternion, scale-frame quaternion and per-axis
 * scale, each with a flag saying whether that component is in use, plus an axis-inversion flag
 * that negates all three axes. Composition, inversion and interpolation work directly on the
 * components when scale and inversion stay out of the way. Otherwise they build 4x4 matrices with
 * getMatrix and split the product back into components through setMatrix and a polar
 * decomposition. Temporary vectors, quaternions and matrices borrowed from MemoryStack are handed
 * back before each method returns. read and write serialise the same fourteen floats and four
 * flags.
 */
package com.ixledex.math;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.memory.MemoryStack;
import com.ixledex.util.IData;

import java.io.IOException;

import thirdparty.PolarDecomposition;

/**
 * The flags, not the field values, drive isIdentity, the has* queries and which paths the
 * operations take. The public setters keep unused fields at identity defaults, but set(...) and
 * read store values and flags independently.
 */
public final class Transform implements ITransformable, IData<Transform>
{		
	/**
	 * Translation, added last by multiply(Vec3, Vec3) after scale, rotation and inversion.
	 */
	protected float posX;
	protected float posY;
	protected float posZ;
	/**
	 * When false, multiply(Vec3, Vec3) skips adding the position, and isIdentity may report true.
	 */
	protected boolean positionValid;

	/**
	 * Rotation quaternion (x, y, z, w); resetRotation restores the identity (0, 0, 0, 1).
	 */
	protected float rotX;
	protected float rotY;
	protected float rotZ;
	protected float rotW;
	protected boolean rotationValid;
	/**
	 * Negates all three axes in getMatrix and rotate; any composition that involves it takes the
	 * matrix path.
	 */
	protected boolean inverseAxis;

	/**
	 * Quaternion giving the frame in which sclX..sclZ act: vectors are turned into that frame,
	 * scaled per axis and turned back.
	 */
	protected float srX;
	protected float srY;
	protected float srZ;
	protected float srW;
	protected float sclX;
	protected float sclY;
	protected float sclZ;
	/**
	 * sr and scl are applied by getMatrix and rotate only while this is true.
	 */
	protected boolean scaleValid;
	
	private final void resetPosition(){
		posX = 0.0f;
		posY = 0.0f;
		posZ = 0.0f;
		
		positionValid = false;
	}
	
	private final void resetRotation(){
		rotX = 0.0f;
		rotY = 0.0f;
		rotZ = 0.0f;
		rotW = 1.0f;
		
		rotationValid = false;
		inverseAxis = false;
	}
	
	/**
	 * Resets the scale frame along with the factors, so a later setScale starts from an identity
	 * frame.
	 */
	private final void resetScale(){
		srX = 0.0f;
		srY = 0.0f;
		srZ = 0.0f;
		srW = 1.0f;
		
		sclX = 1.0f;
		sclY = 1.0f;
		sclZ = 1.0f;
		
		scaleValid = false;
	}

	/**
	 * Clears scale only when each of the three factors passes MathFunc.isOneScale, so a
	 * decomposition that yields unit factors is stored without a scale component.
	 */
	private void resetScaleIfUnit()
	{
		if(MathFunc.isOneScale(sclX) &&
		   MathFunc.isOneScale(sclY) &&
		   MathFunc.isOneScale(sclZ)){
			resetScale();
		}
	}
	
	/**
	 * Guard for the look-at methods, which build their result from rotation and position alone and
	 * would drop scale and inversion.
	 */
	private final void assertNoScaleOrInversion(){
		if(inverseAxis || scaleValid){
			throw new IllegalArgumentException("Look at don't support scaling or axis inversion");
		}
	}
	
	/**
	 * Computes res as param times the matrix of trans via multiply3x4, or just the matrix of trans
	 * when param is null. A null or identity trans copies param into res unless they are the same
	 * object. When param is also null, it returns null and leaves res untouched.
	 */
	public final static Mat4x4 multiply(Mat4x4 res, Mat4x4 param, Transform trans)
	{
		if(trans == null  || trans.isIdentity()){
			if(param == null){
				return null;
			}
			else if(res != param){
				res.set(param);
			}
			return res;
		}
		
		if(param != null){
			final Mat4x4 m = MemoryStack.useMat();
			trans.getMatrix(m);
			res.multiply3x4(param, m);
			MemoryStack.freeMat(m);
		}
		else{
			trans.getMatrix(res);
		}
		return res;
	}
	
	/**
	 * Reads fourteen floats in the order position, rotation, scale frame, scale, then one flag
	 * byte, matching write. Bit 1 is inversion, 2 position, 4 rotation and 8 scale. For example, a
	 * byte of 6 yields position and rotation in use with no scale or inversion.
	 */
	public static final Transform read(IByteInputStream stream) throws IOException {
		final float px = stream.readFloat();
		final float py = stream.readFloat();
		final float pz = stream.readFloat();
		final float rx = stream.readFloat();
		final float ry = stream.readFloat();
		final float rz = stream.readFloat();
		final float rw = stream.readFloat();
		final float sx = stream.readFloat();
		final float sy = stream.readFloat();
		final float sz = stream.readFloat();
		final float sw = stream.readFloat();
		final float scx = stream.readFloat();
		final float scy = stream.readFloat();
		final float scz = stream.readFloat();
		
		final int flags = stream.readByte();
		final boolean inverseAxis = (flags & 1) != 0;
		final boolean posValid = (flags & 2) != 0;
		final boolean rotValid = (flags & 4) != 0;
		final boolean scaleValid = (flags & 8) != 0;
		
		final Transform trans = new Transform();
		trans.set(px, py, pz, 
				rx, ry, rz, rw, 
				sx, sy, sz, sw, 
				scx, scy, scz,
				inverseAxis, posValid, rotValid, scaleValid);
		return trans;
	}

	/**
	 * Interpolates each element of transArrayA in place toward the element of transArrayB at the
	 * same index. transArrayB must be at least as long as transArrayA, and any extra elements in
	 * it are ignored. In-place use works because interpolate reads each input component before
	 * overwriting it.
	 */
	public static final void slerp(final Transform[] transArrayA, final Transform[] transArrayB, float alpha)
	{
		final int length = transArrayA.length;
		for(int i = 0; i < length; ++i){
			final Transform transA = transArrayA[i];
			final Transform transB = transArrayB[i];
				
			transA.interpolate(transA, transB, alpha);
		}
	}
	
/// @brief Combine two transforms component-wise: positions are added, rotations multiplied
/// and scales multiplied (scale rotation is reset).
	
	public final Transform add(Transform trans0, Transform trans1){
		// Positions are summed without being rotated by trans0, and the rotation product keeps
		// trans0 on the left. A flag set on either input is set on the result, inversion is
		// dropped, and both inputs' scale frames are replaced by the identity.
		posX = trans0.posX + trans1.posX;
		posY = trans0.posY + trans1.posY;
		posZ = trans0.posZ + trans1.posZ;
		positionValid = trans0.positionValid || trans1.positionValid;
		// Allocates fresh quaternions on each call instead of borrowing from MemoryStack.
		Quat quat0 = new Quat(trans0.rotX, trans0.rotY, trans0.rotZ, trans0.rotW);
		quat0.multiply(quat0, new Quat(trans1.rotX, trans1.rotY, trans1.rotZ, trans1.rotW));
		rotX = quat0.x;
		rotY = quat0.y;
		rotZ = quat0.z;
		rotW = quat0.w;
		rotationValid = trans0.rotationValid || trans1.rotationValid;
		inverseAxis = false;
		sclX = trans0.sclX * trans1.sclX;
		sclY = trans0.sclY * trans1.sclY;
		sclZ = trans0.sclZ * trans1.sclZ;
		scaleValid = trans0.scaleValid || trans1.scaleValid;
		srX = 0.0f;
		srY = 0.0f;
		srZ = 0.0f;
		srW = 1.0f;
		return this;
	}
	
	@Override
	public final Transform clone()
	{
		// Starts from an identity Transform and copies a component only when its flag is set. An
		// unused component in the clone therefore holds identity defaults even if this object
		// stored other values there.
		final Transform clone = new Transform();
		if(positionValid){
			clone.posX = posX;
			clone.posY = posY;
			clone.posZ = posZ;
		}
		
		clone.positionValid = positionValid;
	
		clone.inverseAxis = inverseAxis;
		if(rotationValid){
			clone.rotX = rotX;
			clone.rotY = rotY;
			clone.rotZ = rotZ;
			clone.rotW = rotW;
		}
		
		clone.rotationValid = rotationValid;
	
		if(scaleValid){
			clone.srX = srX;
			clone.srY = srY;
			clone.srZ = srZ;
			clone.srW = srW;
			
			clone.sclX = sclX;
			clone.sclY = sclY;
			clone.sclZ = sclZ;
		}
	
		clone.scaleValid = scaleValid;
		return clone;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}

		final Transform trans = (Transform)obj;
		// Compares the fourteen float components and inverseAxis with exact ==, but not the three
		// validity flags. So 0.0f matches -0.0f, a NaN component never matches, and transforms
		// differing only in flags are equal.
		if(posX == trans.posX &&
		   posY == trans.posY &&
		   posZ == trans.posZ &&
		   inverseAxis == trans.inverseAxis &&
		   rotX == trans.rotX &&
		   rotY == trans.rotY &&
		   rotZ == trans.rotZ &&
		   rotW == trans.rotW &&
		   srX == trans.srX &&
		   srY == trans.srY &&
		   srZ == trans.srZ &&
		   srW == trans.srW &&
		   sclX == trans.sclX &&
		   sclY == trans.sclY &&
		   sclZ == trans.sclZ){
			return true;
		}
		return false;
	}

/// @brief Get the look-at forward vector of the transform rotation.
	
	public final Vec3 getLookAtForward(Vec3 forward)
	{
		// Throws IllegalArgumentException for scaled or inverted transforms; the direction is
		// derived by Quat from the stored rotation alone, ignoring the position.
		assertNoScaleOrInversion();
			
		final Quat rotation = MemoryStack.useQuat();
		rotation.set(rotX, rotY, rotZ, rotW);
		rotation.getLookAtForward(forward);
		MemoryStack.freeQuat(rotation);
		
		return forward;
	}
	
	public final Vec3 getLookAtLeft(Vec3 left)
	{
		assertNoScaleOrInversion();
			
		final Quat rotation = MemoryStack.useQuat();
		rotation.set(rotX, rotY, rotZ, rotW);
		rotation.getLookAtLeft(left);
		MemoryStack.freeQuat(rotation);
		
		return left;
	}
	
	/**
	 * Builds the result with Mat4x4.lookAt from the stored rotation and position; scale and
	 * inversion are rejected first because this matrix could not carry them.
	 */
	public final Mat4x4 getLookAtMatrix(Mat4x4 matrix)
	{
		assertNoScaleOrInversion();
			
		final Vec3 position = MemoryStack.useVec3();
		final Quat rotation = MemoryStack.useQuat();
		
		position.set(posX, posY, posZ);
		rotation.set(rotX, rotY, rotZ, rotW);
		matrix.lookAt(rotation, position);
		
		MemoryStack.freeVec3(position);
		MemoryStack.freeQuat(rotation);
		return matrix;
	}
	
	public final Vec3 getLookAtUp(Vec3 up)
	{
		assertNoScaleOrInversion();

		final Quat rotation = MemoryStack.useQuat();
		rotation.set(rotX, rotY, rotZ, rotW);
		rotation.getLookAtUp(up);
		
		MemoryStack.freeQuat(rotation);
		return up;
	}

/// @brief Get the transform matrix.	
	public final Mat4x4 getMatrix(Mat4x4 matrix)
	{
		// Translation is written first, then the rotation, then the optional scale. The position
		// temporary is later reused for the scale factors, so the translation must already be
		// stored in the matrix by then.
		final Vec3 position = MemoryStack.useVec3();
		final Quat rotation = MemoryStack.useQuat();
		
		position.set(posX, posY, posZ);
		matrix.setTranslationWorld(position);
		
		rotation.set(rotX, rotY, rotZ, rotW);
		
		// For inverted axes the 3x3 part is set to identity, scaled by -1 on every axis and then
		// rotated, instead of using setRotation.
		if(inverseAxis){
			matrix.setIdentity3x3();
			matrix.scale3x3(Vec3.MINUS_ONE);
			matrix.rotate(rotation);
		}
		else{
			matrix.setRotation(rotation);
		}
		// Fixes these four elements to 0, 0, 0, 1 whatever the matrix held before or the setters
		// above wrote.
		matrix.m[3] = 0.0f;
		matrix.m[7] = 0.0f;
		matrix.m[11] = 0.0f;
		matrix.m[15] = 1.0f;
			
		// Rotating by the scale frame, scaling and rotating by its conjugate scales along that
		// frame's axes rather than the rotated local axes.
		if(scaleValid){
			position.set(sclX, sclY, sclZ);
			rotation.set(srX, srY, srZ, srW);
			
			matrix.rotate(rotation);
			matrix.scale3x3(position);
			matrix.rotate(rotation.conjugate());
		}
		
		MemoryStack.freeVec3(position);
		MemoryStack.freeQuat(rotation);
		return matrix;
	}

	/**
	 * Each getter copies raw field values regardless of the flags and returns the object it was
	 * given.
	 */
	public final Vec3 getPosition(Vec3 position)
	{
		position.set(posX, posY, posZ);
		return position;
	}
	
	public final Quat getRotation(Quat rotation)
	{
		rotation.set(rotX, rotY, rotZ, rotW);
		return rotation;
	}
	
	public final Vec3 getScale(Vec3 scale)
	{
		scale.set(sclX, sclY, sclZ);
		return scale;
	}

	public final Quat getScaleRotate(Quat scaleRotation)
	{
		scaleRotation.set(srX, srY, srZ, srW);
		return scaleRotation;
	}
	
	@Override
	public final Transform getTransform(Transform trans)
	{
		// Copies every component and flag of this into trans and returns trans.
		return trans.set(this);
	}
	
/// @brief Check transform components validity.
	
	public final boolean hasPosition()
	{
		// Each query reports a flag, not whether the stored values differ from identity.
		return positionValid;
	}

	public final boolean hasRotation()
	{
		return rotationValid;
	}

	public final boolean hasScale()
	{
		return scaleValid;
	}

/// @brief Interpolate between the two given transforms and store the result in this transform.
	
	@Override
	public final Transform interpolate(Transform trans0, Transform trans1, float alpha)
	{
		// Both flags are captured before any field of this is written, since this may be one of
		// the inputs, as static slerp passes it.
		final boolean hasRotation = trans0.rotationValid || trans1.rotationValid;

		final boolean hasScale =  trans0.scaleValid || trans1.scaleValid;

		final Quat q0 = MemoryStack.useQuat();
		final Quat q1 = MemoryStack.useQuat();
			
		// With no position on either side, this only resets its own position if it had one.
		// Otherwise both inputs' stored positions are interpolated, the one without a position
		// contributing its stored values.
		if(!trans0.positionValid && !trans1.positionValid){
			if(positionValid){
				resetPosition();
			}
		}
		else{
			posX = Interpolator.interpolate(trans0.posX, trans1.posX, alpha);
			posY = Interpolator.interpolate(trans0.posY, trans1.posY, alpha);
			posZ = Interpolator.interpolate(trans0.posZ, trans1.posZ, alpha);
			positionValid = true;
		}
		// Inversion cannot be blended, so it switches at the midpoint: alpha 0.5 takes trans0, and
		// 0.51 takes trans1.
		inverseAxis = (alpha <= 0.5f)? trans0.inverseAxis : trans1.inverseAxis;
		// As with position, an input whose rotation is unused still contributes its stored
		// quaternion to the slerp.
		if(hasRotation){
			final Quat q = q0.set(trans0.rotX, trans0.rotY, trans0.rotZ, trans0.rotW);
			q.slerp(q, q1.set(trans1.rotX, trans1.rotY, trans1.rotZ, trans1.rotW), alpha);
			rotX = q.x;
			rotY = q.y;
			rotZ = q.z;
			rotW = q.w;
			rotationValid = true;
		}
		else if(rotationValid){
			resetRotation();
		}
		
		// Both the scale frame (by slerp) and the per-axis factors are interpolated, using q0 and
		// q1 again as scratch.
		if(hasScale){
			final Quat q = q0.set(trans0.srX, trans0.srY, trans0.srZ, trans0.srW);
			q.slerp(q, q1.set(trans1.srX, trans1.srY, trans1.srZ, trans1.srW), alpha);
			srX = q.x;
			srY = q.y;
			srZ = q.z;
			srW = q.w;
			
			sclX = Interpolator.interpolate(trans0.sclX, trans1.sclX, alpha);
			sclY = Interpolator.interpolate(trans0.sclY, trans1.sclY, alpha);
			sclZ = Interpolator.interpolate(trans0.sclZ, trans1.sclZ, alpha);
			
			scaleValid = true;
		}
		else if(scaleValid){
			resetScale();
		}
		MemoryStack.freeQuat(q0);
		MemoryStack.freeQuat(q1);
		return this;
	}
	
/// @brief Multiply the inverse of the first transform by the second transform and store the result
/// in this transform (falls back to matrix decomposition when scale or axis inversion is involved)
	
	public final Transform inverseMultiply(Transform trans0, Transform trans1)
	{
		// Takes the matrix route when trans0 has scale or inversion, or trans1 has inversion.
		// trans1's scale alone can stay on the fast path because it passes through unchanged.
		if(trans0.inverseAxis || trans0.scaleValid || trans1.inverseAxis){
			final Mat4x4 m0 = MemoryStack.useMat();
			final Mat4x4 m1 = MemoryStack.useMat();
				
			trans0.getMatrix(m0);
			trans1.getMatrix(m1);
			
			m0.inverse(m0);
			m0.multiply3x4(m0, m1);
			
			setMatrix(m0);
			
			MemoryStack.freeMat(m0);
			MemoryStack.freeMat(m1);
		}
		else{
			// Fast path: position is q0 inverse applied to (p1 - p0), and rotation is q0 inverse
			// times q1. For example, unrotated trans0 at (1,0,0) and trans1 at (3,2,0) give
			// (2,2,0).
			final Quat q0 = MemoryStack.useQuat();
			final Quat q1 = MemoryStack.useQuat();
			final Vec3 position0 = MemoryStack.useVec3();
			final Vec3 position1 = MemoryStack.useVec3();
				
			q0.set(trans0.rotX, trans0.rotY, trans0.rotZ, trans0.rotW);
			
			position0.set(-trans0.posX, -trans0.posY, -trans0.posZ);
			// Inverted once here because both the position rotation and the quaternion product
			// below need the inverse.
			q0.invert();
			q1.set(trans1.rotX, trans1.rotY, trans1.rotZ, trans1.rotW);
			
			position1.set(trans1.posX, trans1.posY, trans1.posZ);
			position0.add(position0, position1);
			q0.rotate(position0, position0);
			
			posX = position0.x;
			posY = position0.y;
			posZ = position0.z;
			positionValid = trans0.positionValid || trans1.positionValid;
			q0.multiply(q0, q1);
			rotX = q0.x;
			rotY = q0.y;
			rotZ = q0.z;
			rotW = q0.w;
			rotationValid = trans0.rotationValid || trans1.rotationValid;
			
			inverseAxis = false;
			
			sclX = trans1.sclX;
			sclY = trans1.sclY;
			sclZ = trans1.sclZ;
			
			srX = trans1.srX;
			srY = trans1.srY;
			srZ = trans1.srZ;
			srW = trans1.srW;
			
			scaleValid = trans1.scaleValid;
			
			MemoryStack.freeQuat(q0);
			MemoryStack.freeQuat(q1);
			MemoryStack.freeVec3(position0);
			MemoryStack.freeVec3(position1);
		}
		return this;
	}	
	
/// @brief Check if this transform is the identity transform
	
	public final boolean isIdentity()
	{
		// Decided from the flags only. The static multiply then skips such a transform even if set
		// or read left non-identity values in its fields.
		return !positionValid &&
			   !rotationValid &&
			   !scaleValid &&
			   !inverseAxis;
	}
	
	public final boolean isInverseAxis()
	{
		return inverseAxis;
	}
	
/// @brief Multiply the given affine by the given transform perform matrix orthodecomposition
/// to set the resulting transform components

	public final Transform multiply(Mat4x4 matrix, Transform trans1)
	{
		// The product of matrix and trans1's matrix is written over the temporary holding trans1's
		// matrix, then decomposed into this object.
		final Mat4x4 m = MemoryStack.useMat();
		trans1.getMatrix(m);
		m.multiply3x4(matrix, m);
		
		setMatrix(m);
		MemoryStack.freeMat(m);
		return this;
	}
	
/// @brief Multiply the given transform by the given affine perform matrix orthodecomposition
/// to set the resulting transform components
	
	public final Transform multiply(Transform trans0, Mat4x4 matrix)
	{
		// Builds trans0's matrix, multiplies it by matrix in place, and decomposes the product
		// into this object.
		final Mat4x4 m = MemoryStack.useMat();
		
		trans0.getMatrix(m);
		m.multiply3x4(m, matrix);
		
		setMatrix(m);
		MemoryStack.freeMat(m);
		return this;
	}
	
/// @brief Multiply two transforms.
	
	public final Transform multiply(Transform trans0, Transform trans1)
	{
		// Uses the same matrix-path condition as inverseMultiply, delegating to
		// multiply(Transform, Mat4x4) with trans1's matrix.
		if(trans0.inverseAxis || trans0.scaleValid || trans1.inverseAxis){
			final Mat4x4 m1 = MemoryStack.useMat();
				
			trans1.getMatrix(m1);
			multiply(trans0, m1);
			
			MemoryStack.freeMat(m1);
		}
		else{
			// Fast path: position is p0 plus q0 applied to p1, rotation is q0 times q1, and scale
			// is copied from trans1. For example, unrotated trans0 at (1,2,3) and trans1 at
			// (4,0,0) give (5,2,3). Each trans0 value is read before the same field is written, so
			// this may be trans0.
			final Quat q0 = MemoryStack.useQuat();
			final Quat q1 = MemoryStack.useQuat();
			final Vec3 position1 = MemoryStack.useVec3();
	
			q0.set(trans0.rotX, trans0.rotY, trans0.rotZ, trans0.rotW);
			
			q1.set(trans1.rotX, trans1.rotY, trans1.rotZ, trans1.rotW);
			
			position1.set(trans1.posX, trans1.posY, trans1.posZ);
			q0.rotate(position1, position1);
			
			posX = trans0.posX + position1.x;
			posY = trans0.posY + position1.y;
			posZ = trans0.posZ + position1.z;
			positionValid = trans0.positionValid || trans1.positionValid;
			q0.multiply(q0, q1);
			rotX = q0.x;
			rotY = q0.y;
			rotZ = q0.z;
			rotW = q0.w;
			rotationValid = trans0.rotationValid || trans1.rotationValid;
			
			inverseAxis = false;
			
			sclX = trans1.sclX;
			sclY = trans1.sclY;
			sclZ = trans1.sclZ;
			
			srX = trans1.srX;
			srY = trans1.srY;
			srZ = trans1.srZ;
			srW = trans1.srW;
			
			scaleValid = trans1.scaleValid;
					
			MemoryStack.freeQuat(q0);
			MemoryStack.freeQuat(q1);
			MemoryStack.freeVec3(position1);
		}
		return this;
	}
	
/// @brief Transform the given vector by the this transform
	
	public final Vec3 multiply(Vec3 position, Vec3 param)
	{
		// position may be the same object as param, because rotate copies param into its output
		// before changing it.
		rotate(position, param);
		if(positionValid){
			position.x += posX;
			position.y += posY;
			position.z += posZ;
		}
		return position;
	}
	
/// @brief Multiply the given transform by the given inverse transform and perform matrix orthodecomposition
/// to set the resulting transform components
	
	public final Transform multiplyInverse(Transform trans0, Transform trans1)
	{
		// Takes the matrix route when either side has scale or inversion, since inverting a scaled
		// or inverted trans1 does not fit the component formula.
		if(trans0.inverseAxis || trans0.scaleValid || trans1.inverseAxis || trans1.scaleValid){
			final Mat4x4 m0 = MemoryStack.useMat();
			final Mat4x4 m1 = MemoryStack.useMat();
				
			trans0.getMatrix(m0);
			trans1.getMatrix(m1);
			
			m1.inverse(m1);
			m0.multiply3x4(m0, m1);
			
			setMatrix(m0);
			
			MemoryStack.freeMat(m0);
			MemoryStack.freeMat(m1);
		}
		else{
			// Fast path: rotation is q0 times q1 inverse, and position is p0 plus q0 applied to
			// (q1 inverse applied to -p1). With no rotation, trans0 at (5,0,0) and trans1 at
			// (2,0,0) give (3,0,0).
			final Quat q0 = MemoryStack.useQuat();
			final Quat q1 = MemoryStack.useQuat();
			final Vec3 position1 = MemoryStack.useVec3();
				
			q0.set(trans0.rotX, trans0.rotY, trans0.rotZ, trans0.rotW);
			q1.set(trans1.rotX, trans1.rotY, trans1.rotZ, trans1.rotW);
			
			position1.set(-trans1.posX, -trans1.posY, -trans1.posZ);
			q1.invert();
			q1.rotate(position1, position1);
			q0.rotate(position1, position1);
			
			posX = trans0.posX + position1.x;
			posY = trans0.posY + position1.y;
			posZ = trans0.posZ + position1.z;
			positionValid = trans0.positionValid || trans1.positionValid;
			q0.multiply(q0, q1);
			rotX = q0.x;
			rotY = q0.y;
			rotZ = q0.z;
			rotW = q0.w;
			rotationValid = trans0.rotationValid || trans1.rotationValid;
			
			inverseAxis = false;
			// Neither input is scaled on this path, so the result carries no scale.
			resetScale();
			
			MemoryStack.freeQuat(q0);
			MemoryStack.freeQuat(q1);
			MemoryStack.freeVec3(position1);
		}
		return this;
	}

/// @brief Apply scale, rotation and axis inversion of the transform to the given vector (no translation)
	
	public final Vec3 rotate(Vec3 rotate, Vec3 vec)
	{
		// Applies the scale in its frame (rotateTransposed, multiply, rotate), then the rotation,
		// then negates every axis for inversion. Each step runs only when its flag is set, and the
		// scale and rotation steps allocate new objects.
		rotate.set(vec);

		if(scaleValid)
		{
			final Quat scaleRotate = new Quat(srX, srY, srZ, srW);
			final Vec3 scale = new Vec3(sclX, sclY, sclZ);
			
			scaleRotate.rotateTransposed(rotate, rotate);
			rotate.multiply(scale);
			scaleRotate.rotate(rotate, rotate);
		}
		
		if(rotationValid)
		{
			final Quat quat = new Quat(rotX, rotY, rotZ, rotW);
			quat.rotate(rotate, rotate);
		}
		
		if(inverseAxis){
			rotate.multiply(-1.0f);
		}
		return rotate;
	}
	
	@Override
	public final Transform set(Transform trans)
	{
		// Copies values and flags alike.
		posX = trans.posX;
		posY = trans.posY;
		posZ = trans.posZ;
		positionValid = trans.positionValid;	
		inverseAxis = trans.inverseAxis;
		rotX = trans.rotX;
		rotY = trans.rotY;
		rotZ = trans.rotZ;
		rotW = trans.rotW;
		rotationValid = trans.rotationValid;
		srX = trans.srX;
		srY = trans.srY;
		srZ = trans.srZ;
		srW = trans.srW;
		sclX = trans.sclX;
		sclY = trans.sclY;
		sclZ = trans.sclZ;
		scaleValid = trans.scaleValid;
		return this;
	}
	
	protected final void set(float px, float py, float pz, 
			         	     float rx, float ry, float rz, float rw, 
			                 float sx, float sy, float sz, float sw, 
			                 float scx, float scy, float scz,
			                 boolean invertAxis,
			                 boolean posValid, 
			                 boolean rotValid, 
			                 boolean scaleValid){
		// Stores values and flags exactly as given, without checking that unused components hold
		// identity values.
		posX = px;
		posY = py;
		posZ = pz;
		rotX = rx;
		rotY = ry;
		rotZ = rz;
		rotW = rw;
		srX = sx;
		srY = sy;
		srZ = sz;
		srW = sw;
		sclX = scx;
		sclY = scy;
		sclZ = scz;
		inverseAxis = invertAxis;
		positionValid = posValid;
		rotationValid = rotValid;
		this.scaleValid = scaleValid;
	}

/// @brief Set the transform to be an identity transform
	
	public final Transform setIdentity()
	{
		// Each reset restores its component's identity values and clears its flag.
		resetPosition();
		resetRotation();
		resetScale();
		return this;
	}

	public final Transform setInverseAxis(boolean inverseAxis)
	{
		// Only changes the flag; the other components stay. A true flag moves the later
		// compositions onto their matrix paths.
		this.inverseAxis = inverseAxis;
		return this;
	}
	
	public final Transform setLookAtMatrix(Mat4x4 matrix)
	{
		final Vec3 position = MemoryStack.useVec3();
		final Quat rotation = MemoryStack.useQuat();
		
		// Rotation and position come from Mat4x4's look-at helpers. Each is marked in use only
		// when non-zero or non-identity, and scale and inversion are always cleared.
		matrix.getLookAtRotation(rotation);
		matrix.getLookAtPosition(position);
		
		posX = position.x;
		posY = position.y;
		posZ = position.z;
		positionValid = position.isZeroVector() == false;
		
		inverseAxis = false;
	
		rotX = rotation.x;
		rotY = rotation.y;
		rotZ = rotation.z;
		rotW = rotation.w;
		rotationValid = rotation.isIdentity() == false;
		
		resetScale();
		
		MemoryStack.freeVec3(position);
		MemoryStack.freeQuat(rotation);
		return this;
	}

	public final Transform setMatrix(Mat4x4 matrix)
	{
		// PolarDecomposition.decomp_affine is handed this object to write the components into,
		// then a scale whose factors are all one is dropped.
		PolarDecomposition.decomp_affine(matrix, this);
		resetScaleIfUnit();
		return this;
	}

	public final Transform setMatrixTRS(Mat4x4 matrix)
	{
		final Vec3 position = MemoryStack.useVec3();
		final Quat rotation = MemoryStack.useQuat();
		
		// Extracts translation, then rotation and per-axis scale without the polar decomposition,
		// so the scale frame is set to identity. The position temporary is reused for the scale
		// once the translation has been copied out.
		matrix.getTranslationWorld(position);
		posX = position.x;
		posY = position.y;
		posZ = position.z;
		positionValid = !position.isZeroVector();
			
		matrix.getRotationAndScale(rotation, position);
		rotX = rotation.x;
		rotY = rotation.y;
		rotZ = rotation.z;
		rotW = rotation.w;
		rotationValid = !rotation.isIdentity();
			
		inverseAxis = false;
		srX = 0.0f;
		srY = 0.0f;
		srZ = 0.0f;
		srW = 1.0f;
		sclX = position.x;
		sclY = position.y;
		sclZ = position.z;
		// Marks scale from isUnitVector, then resetScaleIfUnit also clears it when
		// MathFunc.isOneScale accepts every factor.
		scaleValid = !position.isUnitVector();
		
		resetScaleIfUnit();
		
		MemoryStack.freeVec3(position);
		MemoryStack.freeQuat(rotation);
		return this;
	}
	
	public final Transform setPosition(Vec3 position)
	{
		// Position is in use only for a non-null vector unequal to Vec3.ZERO. For example, null or
		// (0,0,0) clears the flag and stores zeros.
		positionValid = position != null && !position.equals(Vec3.ZERO);
		posX = positionValid? position.x : 0.0f;
		posY = positionValid? position.y : 0.0f;
		posZ = positionValid? position.z : 0.0f;
		return this;
	}
	
/// @brief Set rotation; a null or identity quaternion resets the rotation.
	
	public final Transform setRotation(Quat rotation)
	{
		rotationValid = rotation != null && rotation.isIdentity() == false;
		rotX = rotationValid? rotation.x : 0.0f;
		rotY = rotationValid? rotation.y : 0.0f;
		rotZ = rotationValid? rotation.z : 0.0f;
		rotW = rotationValid? rotation.w : 1.0f;
		return this;
	}

	
/// @brief Set rotation of the transform around some local pivot point.
/// The rotation is performed in local space, so given global orientation matrix
/// is used to transform pivot to global space.
/// The update the transform position.

	@Deprecated
	public final Transform setRotationAroundPivot(Mat4x4 localOrientation, Vec3 pivot, Vec3 rotationAxis, float rotationAngle)
	{	
		// pivotInGlobalRotated starts as the pivot in the orientation's frame and ends as the
		// translation, mapped back with transform. pivotInGlobal holds that pivot after the new
		// rotation.
		final Vec3 pivotInGlobal = MemoryStack.useVec3();
		final Vec3 pivotInGlobalRotated = MemoryStack.useVec3(); // Could be just 1 vector but this is easier to understand
		final Quat rotation = MemoryStack.useQuat();
		
		rotation.setAxisAngle(rotationAxis, rotationAngle);
		
		rotX = rotation.x;
		rotY = rotation.y;
		rotZ = rotation.z;
		rotW = rotation.w;
		rotationValid = rotation.isIdentity() == false;
			
		inverseAxis = false;
		
// This is actually very easy
//   - rotate the pivot position to global rotation, by the same rotation applied to (assumed) current rotation
//   - subtract the 2 pivot points, which leaves you with global translation, because pivot didn't move globally
//   - set rotation and translation
		
		localOrientation.transformTransposed(pivotInGlobalRotated, pivot);
		rotation.rotate(pivotInGlobal, pivotInGlobalRotated);
		
		pivotInGlobalRotated.subtract(pivotInGlobal);
		localOrientation.transform(pivotInGlobalRotated, pivotInGlobalRotated);
		
		//set position
		posX = pivotInGlobalRotated.x;
		posY = pivotInGlobalRotated.y;
		posZ = pivotInGlobalRotated.z;
		positionValid = pivotInGlobalRotated.isZeroVector() == false;
			
		resetScale();
		
		MemoryStack.freeVec3(pivotInGlobal);
		MemoryStack.freeVec3(pivotInGlobalRotated);
		MemoryStack.freeQuat(rotation);
		return this;
	}
	
	@Deprecated
	public final Transform setRotationAroundPivot(Quat localOrientation, Vec3 pivot, Vec3 rotationAxis, float rotationAngle)
	{	
		// Same steps as the matrix variant, with the quaternion's rotateTransposed and rotate in
		// place of transformTransposed and transform.
		final Vec3 pivotInGlobal = MemoryStack.useVec3();
		final Vec3 pivotInGlobalRotated = MemoryStack.useVec3(); // Could be just 1 vector but this is easier to understand
		final Quat rotation = MemoryStack.useQuat();
		
		rotation.setAxisAngle(rotationAxis, rotationAngle);
		
		rotX = rotation.x;
		rotY = rotation.y;
		rotZ = rotation.z;
		rotW = rotation.w;
		rotationValid = rotation.isIdentity() == false;
			
		inverseAxis = false;
		
// This is actually very easy
//   - rotate the pivot position to global rotation, by the same rotation applied to (assumed) current rotation
//   - subtract the 2 pivot points, which leaves you with global translation, because pivot didn't move globally
//   - set rotation and translation
		
		localOrientation.rotateTransposed(pivotInGlobalRotated, pivot);
		rotation.rotate(pivotInGlobal, pivotInGlobalRotated);
		
		pivotInGlobalRotated.subtract(pivotInGlobal);
		localOrientation.rotate(pivotInGlobalRotated, pivotInGlobalRotated);
		
		//set position
		posX = pivotInGlobalRotated.x;
		posY = pivotInGlobalRotated.y;
		posZ = pivotInGlobalRotated.z;
		positionValid = pivotInGlobalRotated.isZeroVector() == false;
			
		resetScale();
		
		MemoryStack.freeVec3(pivotInGlobal);
		MemoryStack.freeVec3(pivotInGlobalRotated);
		MemoryStack.freeQuat(rotation);
		return this;
	}
	
	@Deprecated
	public final Transform setRotationAroundPivot(Vec3 pivot, Vec3 rotationAxis, float rotationAngle)
	{	
		// The position becomes p minus R applied to p, for pivot p and new rotation R. The
		// transform then maps p to R applied to p plus p minus R applied to p, which is p, so the
		// pivot stays fixed.
		final Vec3 pivotInGlobal = MemoryStack.useVec3();
		final Quat rotation = MemoryStack.useQuat();
		
		rotation.setAxisAngle(rotationAxis, rotationAngle);
		
		rotX = rotation.x;
		rotY = rotation.y;
		rotZ = rotation.z;
		rotW = rotation.w;
		rotationValid = rotation.isIdentity() == false;
			
		inverseAxis = false;
		
// This is actually very easy
//   - rotate the pivot position to global rotation, by the same rotation applied to (assumed) current rotation
//   - subtract the 2 pivot points, which leaves you with global translation, because pivot didn't move globally
//   - set rotation and translation
		
		rotation.rotate(pivotInGlobal, pivot);
		
		pivotInGlobal.subtract(pivot, pivotInGlobal);
		
		//set position
		posX = pivotInGlobal.x;
		posY = pivotInGlobal.y;
		posZ = pivotInGlobal.z;
		positionValid = pivotInGlobal.isZeroVector() == false;
			
		resetScale();
		
		MemoryStack.freeVec3(pivotInGlobal);
		MemoryStack.freeQuat(rotation);
		return this;
	}
	
/// @brief Set a scale; if `null` or a unit scale is given, the scale components are reset.
	
	public final Transform setScale(Vec3 scale)
	{
		// Null or Vec3.ONE clears the factors and the scale frame. Any other value keeps whatever
		// scale frame is already stored.
		scaleValid = scale != null && !scale.equals(Vec3.ONE);
		
		if(scaleValid){
			sclX = scale.x;
			sclY = scale.y;
			sclZ = scale.z;
		}
		else{
			resetScale();
		}
		
		return this;
	}
	
	public final Transform setScaleRotate(Quat rot) 
	{
			// Leaves scaleValid untouched, so the frame only takes effect once a scale is in use.
			// Null stores the identity quaternion.
			srX = rot != null? rot.x : 0.0f;
			srY = rot != null? rot.y : 0.0f;
			srZ = rot != null? rot.z : 0.0f;
			srW = rot != null? rot.w : 1.0f;

		return this;
	}
	
	@Override
	public final void setTransform(Transform trans)
	{
		set(trans);
	}
	
	@Override
	public final String toString()
	{
		// Prints position, inversion, rotation, scale frame and scale to four decimals; the three
		// validity flags are not shown.
		return String.format("Transform(\n" + "\t%.4f\t%.4f\t%.4f\n" + "\t%s\n" + 
				                                                        "\t%.4f\t%.4f\t%.4f\t%.4f\n" + 
				                                                        "\t%.4f\t%.4f\t%.4f\t%.4f\n" + 
		                                                                "\t%.4f\t%.4f\t%.4f\n" + ")", 
				posX, posY, posZ,
				Boolean.toString(inverseAxis),
				rotX, rotY, rotZ, rotW,
				srX, srY, srZ, srW,
				sclX, sclY, sclZ);
	}
	
	@Override
	public final void transform(Transform trans)
	{
		// Composes in place as this times trans through multiply(Transform, Transform), which
		// accepts this as its first argument.
		multiply(this, trans);
	}

	public Transform()
	{
		// A new transform has every flag false, so isIdentity holds.
		setIdentity();
	}

	public final void write(IByteOutputStream stream) throws IOException { 
		// Writes in exactly the order read consumes: position, rotation, scale frame, scale, then
		// the flag byte.
		stream.writeFloat(posX);
		stream.writeFloat(posY);
		stream.writeFloat(posZ);
		stream.writeFloat(rotX);
		stream.writeFloat(rotY);
		stream.writeFloat(rotZ);
		stream.writeFloat(rotW);
		stream.writeFloat(srX);
		stream.writeFloat(srY);
		stream.writeFloat(srZ);
		stream.writeFloat(srW);
		stream.writeFloat(sclX);
		stream.writeFloat(sclY);
		stream.writeFloat(sclZ);
		
		// For example, no inversion, position and rotation in use and no scale give 0x2 | 0x4 = 6.
		final int bFlags = (isInverseAxis() ? 0x1 : 0x0) | (hasPosition() ? 0x2 : 0x0) | (hasRotation() ? 0x4 : 0x0) | (hasScale() ? 0x8 : 0x0);
		stream.writeByte((byte)bFlags);
	}
}
