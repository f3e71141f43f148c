package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

/**
 * A rigid body backed by a native body id. Every accessor checks that the id is non-zero, so calls
 * after destroy fail the check instead of reaching native code.
 */
public final class RigidBody extends CollisionObject{
	private long nativeBodyId;

	
	
	/**
	 * 
	 * @param world
	 * @param shape
	 * @param mass
	 * @param transform
	 * @param calculateInertia
	 */
	
	protected RigidBody(PhysicWorld world, CollisionShape shape, float mass, Transform transform, boolean calculateInertia) {
		super(world);  //CollisionObject(world)
		

	       // The shape transform is built on a scratch Transform from MemoryStack and returned
	       // right after nAlloc, so nothing may keep a reference to cobTr past line 29.
	       Transform cobTr = MemoryStack.useTransform();
	          applyCollisionTransform(cobTr, shape, transform);
	        // A null shape is passed to native code as id 0, so a body can be created without a
	        // shape.
	        this.nativeBodyId = nAlloc(shape == null ? 0L: shape.getCollisionShapeId(), mass, cobTr, calculateInertia);
	        MemoryStack.freeTransform(cobTr);
		    this.collisionShape = shape;
	       // The id is checked only after collisionShape is set, so the shape field is already
	       // assigned even if the native allocation returned 0.
	       PhysicWorld.assertNotNull(this.nativeBodyId);
	       // The native body keeps a pointer back to this object, and destroy clears it before the
	       // body is deleted.
	       nSetUserPointer(this.nativeBodyId, this);
	   	 
	
	}
	
	private static native long nAlloc(long collisionShapeId, float mass, Transform transform, boolean calculateInertia);
	private static native void nApplyCentralForce(long bodyId, Vec3 vec);
	private static native void nApplyCentralImpulse(long bodyId, Vec3 vec);
	private static native void nApplyForce(long bodyId, Vec3 vec1, Vec3 vec2);
	private static native void nApplyImpulse(long bodyId, Vec3 vec1, Vec3 vec2);
	private static native void nApplyTorque(long bodyId, Vec3 vec);
	private static native void nApplyTorqueImpulse(long bodyId, Vec3 vec);
	private static native void nClearForces(long bodyId);
	private static native void nDelete(long bodyId);
	private static native float nGetAngularDamping(long bodyId);
	private static native void nGetAngularFactor(long bodyId, Vec3 vec);
	private static native void nGetAngularVelocity(long bodyId, Vec3 vec);
	private static native void nGetGravity(long bodyId, Vec3 vec);
	private static native float nGetLinearDamping(long bodyId);
	private static native void nGetLinearFactor(long bodyId, Vec3 vec);
	private static native void nGetLinearVelocity(long bodyId, Vec3 vec);
	private static native float nGetMass(long bodyId);
	private static native int nGetNumConstraints(long bodyId);
	private static native void nGetTotalForce(long bodyId, Vec3 vec);
	private static native void nGetTotalTorque(long bodyId, Vec3 vec);
	private static native void nSetAngularDamping(long bodyId, float damping);
	private static native void nSetAngularFactor(long bodyId, Vec3 vec);
	private static native void nSetAngularVelocity(long bodyId, Vec3 vec);
	private static native void nSetCollisionShape(long bodyId, long collisionShapeId, long worldId);
	private static native void nSetGravity(long bodyId, Vec3 vec);
	private static native void nSetLinearDamping(long bodyId, float damping);
	private static native void nSetLinearFactor(long bodyId, Vec3 vec);
	private static native void nSetLinearVelocity(long bodyId, Vec3 vec);
	private static native boolean nSetMass(long bodyId, float mass, long worldId, boolean hasNewInertia);
	
	
	/**
	 * Applies a force at the body's center of mass.
	 * @param force the force to apply (not null)
	 */
	public final void applyCentralForce(Vec3 force) {
	        PhysicWorld.assertNotNull(this.nativeBodyId);
	        PhysicWorld.assertNotNull(force);
	        nApplyCentralForce(this.nativeBodyId, force);
	 
	}
	
	  /**
	        * Applies a linear impulse to the body at the body's
	        * center of mass.
	        *
	        * @param impulse the vector of impulse to apply (not null)
	        */
	  public final void applyCentralImpulse(Vec3 impulse) {
	       PhysicWorld.assertNotNull(this.nativeBodyId);
	       PhysicWorld.assertNotNull(impulse);
	       nApplyCentralImpulse(this.nativeBodyId, impulse);
	    }
	  
	    /**
	    * Applies a force at the specified offset from the body's
	    * center of mass.
	    *
	    * @param force a vector of force to apply (not null)
	    * @param offset an offset from the body's center of mass (not null)
	    */
	    public final void applyForce(Vec3 force, Vec3 offset) {
	    PhysicWorld.assertNotNull(this.nativeBodyId);
	    PhysicWorld.assertNotNull(force);
	    PhysicWorld.assertNotNull(offset);
	    nApplyForce(this.nativeBodyId, force, offset);
	    
	    }
	    
	    /**
	     * Applies an impulse to this body at the given relative position.
	     *
	     * @param impulse the vector of impulse to apply (not null)
	     * @param relPos the position relative to the center of mass (not null)
	     */
	    public final void applyImpulse(Vec3 impulse, Vec3 relPos) {
	        PhysicWorld.assertNotNull(nativeBodyId);
	        PhysicWorld.assertNotNull(impulse);
	        PhysicWorld.assertNotNull(relPos);
	        nApplyImpulse(nativeBodyId, impulse, relPos);
	    }

	  /**
	   * Twists the body using the given torque.
	   *
	   * @param torque the vector of torque to apply (not null)
	   */
	    public final void applyTorque(Vec3 torque) {
	       PhysicWorld.assertNotNull(this.nativeBodyId);
	      PhysicWorld.assertNotNull(torque);
	       nApplyTorque(this.nativeBodyId, torque);
	        }
	 
	    /**
	     * Applies an angular impulse to this body.
	     *
	     * @param impulse the vector of impulse to apply (not null)
	     */
	    public final void applyTorqueImpulse(Vec3 impulse) {
	        PhysicWorld.assertNotNull(nativeBodyId);
	        PhysicWorld.assertNotNull(impulse);
	        nApplyTorqueImpulse(nativeBodyId, impulse);
	    }
	    
	    /**
	         * Clears all forces from this body.
	         */
	    public final void clearForces() {
	       PhysicWorld.assertNotNull(this.nativeBodyId);
	      nClearForces(this.nativeBodyId);
	    }

	    /**
	         * Releases the native body, if it has not been released yet.
	         */
	   @Override
	   public final void destroy() {
	        // Destroy may be called twice, because the id is reset to 0 after the first delete and
	        // later calls do nothing.
	        if (nativeBodyId != 0) {
	            // The body is expected to be free of constraints before release, and this is
	            // checked only when assertions are enabled.
	            assert getNumConstraints() == 0;
	            nSetUserPointer(nativeBodyId, null);
	            nDelete(this.nativeBodyId);
	            nativeBodyId = 0L;
	        }
	    }
	    
	   /**
	        * Returns this body's angular damping.
	        */
	public final float getAngularDamping() {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  return nGetAngularDamping(this.nativeBodyId);
	}
	    
	/**
	 * Copies this body's angular factor into the argument.
	 * 
	 * @param factor receives the angular factor (not null)
	 */
	   
	public final void getAngularFactor(Vec3 factor) {
	        PhysicWorld.assertNotNull(this.nativeBodyId);
	        PhysicWorld.assertNotNull(factor);
	        nGetAngularFactor(nativeBodyId, factor);
	    }
	
	/**
	 * Copies this body's angular velocity into argument
	 * @return out the angular velocity
	 */
	public final Vec3 getAngularVelocity(Vec3 out) {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  PhysicWorld.assertNotNull(out);
	  nGetAngularVelocity(this.nativeBodyId, out);
	  return out;
	}
	
	/**
	 * return this.nativeBodyId
	 */
	@Override
	protected final long getCollisionObjectId() {
		      return this.nativeBodyId;
		    }
	
	/**
	 * list the constraints in which this body has a participant
	 * @return the constraints, as given by the physic world
	 */
	public final Constraint[] getConstraints() {
	       // The list of constraints comes from the world, not from the native body.
	       return this.physicWorld.getConstraints(this);
	 }
	
	/**
	 * Copies this body's gravitational acceleration from engine to out
	 */
	public final Vec3 getGravity(Vec3 gravity) {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  PhysicWorld.assertNotNull(gravity);
	  nGetGravity(this.nativeBodyId, gravity);
	  return gravity;
	}
	
	public final float getLinearDamping() {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  return nGetLinearDamping(this.nativeBodyId);
	}
	
	/**
	 * Copies this body's linear factor into the argument.
	 * @param factor receives the linear factor (not null)
	 */
	public final void getLinearFactor(Vec3 factor) {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  PhysicWorld.assertNotNull(factor);
	  nGetLinearFactor(this.nativeBodyId, factor);
	}
	
	/**
	 * Copies this body's linear velocity to out
	 * @return out the linear velocity
	 */
	public final Vec3 getLinearVelocity(Vec3 out) {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  PhysicWorld.assertNotNull(out);
	  nGetLinearVelocity(this.nativeBodyId, out);
	  return out;
	}
	
	/**
	 * return this object's mass
	 * @return the mass
	 *    mass=0        -- has a static or kinematic RigidBody
	 *    mass>0        -- has a dynamic RigidBody
	 */
	public final float getMass() {
	  PhysicWorld.assertNotNull(this.nativeBodyId);
	  return nGetMass(this.nativeBodyId);
	}
	
	/**
	 * returns the number constraints in which this body has a participant
	 * @return the count (&ge;0)
	 */
	public final  int getNumConstraints() {
		 PhysicWorld.assertNotNull(this.nativeBodyId);
			return nGetNumConstraints(this.nativeBodyId);
	}
	
	/**
	 * Copies the total force applied to this body into the argument.
	 * @param force receives the total force (not null)
	 */
	public final void getTotalForce( Vec3 force) {
	PhysicWorld.assertNotNull(this.nativeBodyId);
	PhysicWorld.assertNotNull(force);
	nGetTotalForce(this.nativeBodyId, force);
	}
	
	/**
	 * Copies this body's total torque to the argument.
	 * @param torque receives the total torque (not null)
	 */
	public final void getTotalTorque(Vec3 torque) {
	        PhysicWorld.assertNotNull(nativeBodyId);
	        PhysicWorld.assertNotNull(torque);
	        nGetTotalTorque(nativeBodyId, torque);
	    }
	 
	/**
	 * Use the given damping for the angular motion of this body.
	 * 
	 * @param angular the angular damping
	 */
	public final void setAngularDamping(float angular) {
	      PhysicWorld.assertNotNull(this.nativeBodyId);
	       nSetAngularDamping(this.nativeBodyId, angular);
	 }
	
	
	/**
	 * Affect the angular dynamics of this body.
	 * @param factor per-axis scale of the angular motion
	 * 
	 */
	public final void setAngularFactor(Vec3 factor) {
	      PhysicWorld.assertNotNull(this.nativeBodyId);
	      // Unlike the other setters, factor is not checked for null here.
	      nSetAngularFactor(this.nativeBodyId, factor);
	      
	}

	/**
	 * Directly set the angular velocity of this body.
	 * @param velocity the desired angular velocity (not null)
	 */
	public final void setAngularVelocity(Vec3 velocity) {
	        PhysicWorld.assertNotNull(this.nativeBodyId);
	        PhysicWorld.assertNotNull(velocity);
	        nSetAngularVelocity(this.nativeBodyId, velocity);
	    }
	
	/**
	 * Replaces the collision shape of this body, keeping its current transform.
	 * 
	 *    @param cs a collision shape, or null
	 *    @throws IllegalStateException if the body takes part in any constraint
	 */
	@Override
	public final void setCollisionShape(CollisionShape cs)throws IllegalStateException {
		  // A shape cannot be swapped while the body is in any constraint. This is checked before
		  // any native state is touched.
		  if (getNumConstraints() != 0) {
		       throw new IllegalStateException();
		   }
                // The transform is saved first because replacing the shape can change the body's
                // transform, and it is put back once the new shape is in place.
                Transform trans = MemoryStack.useTransform();
               	getTransform(trans);
	        long collisionShapeId = cs != null ? cs.getCollisionShapeId() : 0L;
	        long worldId = physicWorld.getDynamicsWorldId();
	        PhysicWorld.assertNotNull(nativeBodyId);
	        PhysicWorld.assertNotNull(worldId);
	        nSetCollisionShape(nativeBodyId, collisionShapeId, worldId);
	        // The Java field is updated only after the native swap, so it always names the shape
	        // the native side last received.
	        collisionShape = cs;
	        setTransform(trans);
	        MemoryStack.freeTransform(trans);
		   
	}
	
	/**
	 * Directly set the acceleration due to gravity.
	 * @param gravity the desired gravitational acceleration (not null)
	 */
	public final void setGravity(Vec3 gravity) {
	        PhysicWorld.assertNotNull(this.nativeBodyId);
	        PhysicWorld.assertNotNull(gravity);
	        this.nSetGravity(this.nativeBodyId, gravity);
	 }
	
	 /** 
   * Alter this body's kinematic state.
   * @param isKinematic true={kinematic}, false={dynamic or static}
   */
	
	public final void setKinematic(boolean isKinematic)
	   {
		   // Collision flag bit 2 marks the body as kinematic, and only that bit is changed. For
		   // example, flags 5 become 7 when set and 7 become 5 when cleared.
		   int cof = this.getCollisionFlags();
		   CollisionObject.ActivationState act;
		   if (isKinematic){
			   //kinematic (collision flag 2)
			  this.setCollisionFlags(cof | 2);
			  // A kinematic body is kept from going to sleep, and a body made dynamic again is
			  // woken.
			  act = CollisionObject.ActivationState.disableDeactivation;
		   } else {
			   //dynamic or static
			   this.setCollisionFlags(cof &~2);
			   act = CollisionObject.ActivationState.activeTag;
		   }
		   this.setActivationState( act);
		  
	   }
	   
	   /**
	    *  Use the given linear damping for this body's motion.
	    * @param linear
	    */
	   public final void setLinearDamping(float linear) {
	       PhysicWorld.assertNotNull(this.nativeBodyId);
	       nSetLinearDamping(this.nativeBodyId, linear);
	   }
	
	   
	   /**
	    * Affect the linear dynamics of this body.
	    * @param factor per-axis scale of the linear motion
	    */
	  
	  public final void setLinearFactor(Vec3 factor){
		  PhysicWorld.assertNotNull(this.nativeBodyId);
		  // Unlike the other setters, factor is not checked for null here.
		  nSetLinearFactor(this.nativeBodyId, factor);
	   }
	  
  	public final void setLinearVelocity(Vec3 linear) {
  	  PhysicWorld.assertNotNull(this.nativeBodyId);
  	  PhysicWorld.assertNotNull(linear);
  	  nSetLinearVelocity(this.nativeBodyId, linear);
  	}
  	
  	/**
     * 
     * @param mass
     */
  	public final void setMass(float mass) {
  	  setMass(mass, true);
  	}
  	
  	
  	/**
     * 
     * @param mass
     * @param computeInertia
     */
  	
  	public final void setMass(float mass, boolean computeInertia) {
  	  // An unchanged mass returns early, skipping both the native call and the wake-up.
  	  if (mass == getMass()) return;
  	  // A non-zero mass makes the body dynamic, which is refused for a bvhTriangles shape. A mass
  	  // of 0 is always accepted.
  	  if(mass != 0){
  	    CollisionShape shape = getCollisionShape();
  	    if(shape != null && shape.getType() == CollisionShape.Type.bvhTriangles){
  	      throw new IllegalArgumentException("Dynamic rigid body is not compatible with " + shape.getType() + " collision shape.");
  	    }
  	  }
  	  long worldId = physicWorld.getDynamicsWorldId();
  	  PhysicWorld.assertNotNull(this.nativeBodyId);
  	  PhysicWorld.assertNotNull(worldId);
  	  
  	  // The body is woken only when the native setter returns true.
  	  if (this.nSetMass(this.nativeBodyId, mass, worldId, computeInertia))
  	    this.activate();  }
  	  
  	  
  	/**
  	 * The transform is set first, then both velocities are zeroed, so the body rests at the new
  	 * pose.
  	 */
  	public final void setTransformAndStop(Transform transform){
  	      this.setTransform(transform);
  	      this.stop();
  	   }
  	
  	  public final void stop() {
  	        setLinearVelocity(Vec3.ZERO);
  	        setAngularVelocity(Vec3.ZERO);
  	    }
	}
