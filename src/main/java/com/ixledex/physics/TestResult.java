package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * The TestResult class is an input/output variable used to hold
 *         the results of a physics test.
 *
 */
public final class TestResult {
	/**
	 * hit point
	 */
	private final Vec3 hitPoint;
	/**
	 * hit normal
	 */
	private final Vec3 hitNormal;
	/**
	 * the collision object that was hit
	 */
	private CollisionObject hitCollisionObject;
	/**
	 * fraction at which the hit occurred
	 */
	private float hitFraction;
	
	/**
	 * The point and normal vectors are created once and returned by reference, so callers see them
	 * change whenever the result is reused.
	 */
	protected TestResult(){
		this.hitPoint = new Vec3();
		this.hitNormal= new Vec3();
	}
	
	public final CollisionObject getHitCollisionObject(){
		return this.hitCollisionObject;
	}
	
	public final float getHitFraction(){
		return this.hitFraction;
	}	
	
	public final Vec3 getHitNormal(){
	      return this.hitNormal;
	}
	
	public final Vec3 getHitPoint(){
	      return this.hitPoint;
	 }
	
	/**
	 * Used only internally
	 * @param collisionObject
	 * @param fraction
	 */
	protected final void set(CollisionObject collisionObject, float fraction){
		// Only the object and fraction are set here, and the point and normal are filled
		// elsewhere.
		this.hitCollisionObject = collisionObject;
		this.hitFraction = fraction;
	}
	
	
}
