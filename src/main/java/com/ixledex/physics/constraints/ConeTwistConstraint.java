/*
 * Wraps a native cone-twist constraint between one rigid body and the world, or between two rigid
 * bodies. The constructor allocates the native constraint from the bodies' collision object ids
 * and their local frames, and stores the returned handle in typedConstraintId. Every other method
 * passes that handle and its own arguments to a static native method. Getters that produce a
 * Transform or Vec3 write into an object the caller supplies and return that same object. Every
 * public method asserts the handle before use, and no method here frees it.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

public final class ConeTwistConstraint
extends Constraint {

    /**
     * Two-body allocation: each body is identified by its collision object id and has its own
     * local frame. Returns the native handle that all later calls use.
     */
    private static native long nAlloc(long bodyIdA, long bodyIdB,
            Transform localA, Transform localB);

    /**
     * One-body allocation, used by the constructor when no second body is given.
     */
    private static native long nAlloc1(final long body, final Transform localA);

    private static native void nSetAngularOnly(final long constraint, final boolean angularOnly);

    private static native void nSetLimit(final long constraint, final float swingSpan1, final float swingSpan2, final float twistSpan);

    private static native float nGetSwingSpan1(final long constraint);

    private static native float nGetSwingSpan2(final long constraint);

    private static native float nGetTwistSpan(final long constraint);

    private static native float nGetTwistAngle(final long constraint);

    private static native void nSetDamping(final long constraint, final float damp);

    private static native float nGetDamping(final long constraint);

    private static native void nSetFrames(final long constraint, final Transform frameA, final Transform frameB);

    private static native void nGetFrameOffsetA(final long constraint, final Transform frameOffset);

    private static native void nGetFrameOffsetB(final long constraint, final Transform frameOffset);

    /**
     * The boolean is the asNormal argument of setMotorTarget, passed through unchanged.
     */
    private static native void nSetMotorTarget(final long constraint, final Quat target, final boolean isAxis);

    private static native void nSetMaxMotorImpulse(final long constraint, final float maxImpulse, final boolean asNormal);

    private static native void nSetMotorEnabled(final long constraint, final boolean on);

    private static native boolean nGetMotorEnabled(final long constraint);

    private static native void nGetPointForAngle(final long constraint, final Vec3 vec,
            final float angleA, final float angleB);

    private static native boolean nGetAngularOnly(final long constraint);

    /**
     * bodyB may be null. In that case localB is neither checked nor passed on, so only localA has
     * to be non-null.
     */
    public ConeTwistConstraint(
            final RigidBody bodyA,
            final RigidBody bodyB,
            final Transform localA,
            final Transform localB) {
        super(Type.coneTwist, bodyA, bodyB);
        // bodyA's id is read before the branch because both allocation calls need it.
        final long idA = getCollisionObjectId(bodyA);
        PhysicWorld.assertNotNull(localA);
        // Without a second body the constraint is anchored to the world.
        if (bodyB == null) {
            this.typedConstraintId = nAlloc1(idA, localA);
        }
        else {
            // The second id and localB are checked only on the two-body path.
            final long idB = getCollisionObjectId(bodyB);
            PhysicWorld.assertNotNull(localB);
            this.typedConstraintId = nAlloc(idA, idB, localA, localB);
        }
        // The handle is asserted after allocation and before nSetUserPointer, because that call
        // needs a handle that has already been allocated.
        PhysicWorld.assertNotNull(this.typedConstraintId);
        nSetUserPointer(this.typedConstraintId, this);
    }

    public final float getDamping() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetDamping(this.typedConstraintId);
    }

    /**
     * Writes the native offset for frame A into frameOffset and returns that same instance, so
     * getFrameOffsetA(tmp) hands back tmp, and tmp can be reused across calls.
     */
    public final Transform getFrameOffsetA(final Transform frameOffset) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        PhysicWorld.assertNotNull(frameOffset);
        nGetFrameOffsetA(this.typedConstraintId, frameOffset);
        return frameOffset;
    }

    /**
     * Same pattern as getFrameOffsetA, but reads the offset for frame B.
     */
    public final Transform getFrameOffsetB(final Transform frameOffset) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        PhysicWorld.assertNotNull(frameOffset);
        nGetFrameOffsetB(this.typedConstraintId, frameOffset);
        return frameOffset;
    }

    /**
     * The native side fills point using the two angles, and the method returns point itself.
     * Passing a shared Vec3 avoids an allocation on each query.
     */
    public final Vec3 getPointForAngle(final Vec3 point, final float angleA, final float angleB) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        PhysicWorld.assertNotNull(point);
        nGetPointForAngle(this.typedConstraintId, point, angleA, angleB);
        return point;
    }

    public final float getSwingSpan1() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetSwingSpan1(this.typedConstraintId);
    }

    public final float getSwingSpan2() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetSwingSpan2(this.typedConstraintId);
    }

    /**
     * Returns the value the native side reports. No cached Java field is kept, so each call reads
     * it fresh.
     */
    public final float getTwistAngle() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetTwistAngle(this.typedConstraintId);
    }

    public final float getTwistSpan() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetTwistSpan(this.typedConstraintId);
    }

    public final boolean isAngularOnly() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetAngularOnly(this.typedConstraintId);
    }

    public final boolean isMotorEnabled() {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        return nGetMotorEnabled(this.typedConstraintId);
    }

    public final void setAngularOnly(final boolean angularOnly) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        nSetAngularOnly(this.typedConstraintId, angularOnly);
    }

    public final void setDamping(final float damping) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        nSetDamping(this.typedConstraintId, damping);
    }

    /**
     * Both frames must be non-null. Unlike the constructor, this method has no one-frame form.
     */
    public final void setFrames(final Transform frameA, final Transform frameB) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        PhysicWorld.assertNotNull(frameA);
        PhysicWorld.assertNotNull(frameB);
        nSetFrames(this.typedConstraintId, frameA, frameB);
    }

    /**
     * The three spans go straight to the native side with no range check in Java. getSwingSpan1,
     * getSwingSpan2 and getTwistSpan read them back from the native side.
     */
    public final void setLimit(final float swingSpan1, final float swingSpan2, final float twistSpan) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        nSetLimit(this.typedConstraintId, swingSpan1, swingSpan2, twistSpan);
    }

    /**
     * maxImpulse and asNormal are forwarded unchanged, and no Java-side state records them.
     */
    public final void setMaxMotorImpulse(final float maxImpulse, final boolean asNormal) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        nSetMaxMotorImpulse(this.typedConstraintId, maxImpulse, asNormal);
    }

    public final void setMotorEnabled(final boolean on) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        nSetMotorEnabled(this.typedConstraintId, on);
    }

    /**
     * target must be non-null. asNormal is passed to the native side as its isAxis flag.
     */
    public final void setMotorTarget(final Quat target, final boolean asNormal) {
        PhysicWorld.assertNotNull(this.typedConstraintId);
        PhysicWorld.assertNotNull(target);
        nSetMotorTarget(this.typedConstraintId, target, asNormal);
    }
}
