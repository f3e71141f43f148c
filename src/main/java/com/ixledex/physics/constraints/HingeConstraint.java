/*
 * Wraps a natively allocated hinge constraint between one or two rigid bodies behind a Java
 * object. The constructor allocates the native constraint, stores its handle in the inherited
 * typedConstraintId and then passes this object to nSetUserPointer. Each later method checks that
 * handle through PhysicWorld.assertNotNull and forwards it, with its arguments, to a static native
 * function. The class declares no fields of its own, so every getter reads from the native
 * constraint and every setter writes straight to it.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

public final class HingeConstraint extends Constraint {
	
    /**
     * The id of a is fetched unconditionally and frameInA is checked before anything else. A null
     * b selects the single-body allocator, which uses only frameInA, so frameInB may then be null.
     * With a non-null b, frameInB is checked too and both frames go to the two-body allocator.
     */
    public HingeConstraint(RigidBody a, RigidBody b, Transform frameInA, Transform frameInB) {
        // super must be the first statement, so the type tag and both bodies reach Constraint
        // before any native allocation takes place.
        super(Type.hinge, a, b);
        long bodAId = getCollisionObjectId(a);

        PhysicWorld.assertNotNull(frameInA);
        if (b == null) {
            typedConstraintId = nAlloc1(bodAId, frameInA);
        } else {
            long bodBId = getCollisionObjectId(b);

            PhysicWorld.assertNotNull(frameInB);
            typedConstraintId = nAlloc(bodAId, bodBId, frameInA, frameInB);
        }

        // The handle is checked once right after allocation, so nSetUserPointer only runs on the
        // value either allocator has just returned.
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetUserPointer(typedConstraintId, this);
    }
    
    /**
     * Fills the caller-supplied out with the native frame offset for body A and returns that same
     * object. No Transform is created here, and the call can be chained. out must be non-null.
     */
    public final Transform getFrameOffsetA(Transform out) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(out);
        nGetFrameOffsetA(typedConstraintId, out);
        return out;
    }

    /**
     * Same pattern as getFrameOffsetA, but reads the frame offset for body B into out.
     */
    public final Transform getFrameOffsetB(Transform out) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(out);
        nGetFrameOffsetB(typedConstraintId, out);
        return out;
    }

    /**
     * Queries the native side on every call, because no angle is stored in Java.
     */
    public final float getHingeAngle() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetHingeAngle(typedConstraintId);
    }

    public final float getLowerLimit() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetLowerLimit(typedConstraintId);
    }

    public final float getMaxMotorImpulse() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetMaxMotorImpulse(typedConstraintId);
    }

    public final float getMotorTargetVelocity() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetMotorTargetVelocity(typedConstraintId);
    }

    public final float getUpperLimit() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetUpperLimit(typedConstraintId);
    }

    public final boolean isAngularOnly() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetAngularOnly(typedConstraintId);
    }

    public final boolean isEnableAngularMotor() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetEnableAngularMotor(typedConstraintId);
    }

    public final boolean isMotorEnabled() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetMotorEnabled(typedConstraintId);
    }
    
    /**
     * Only the flag is forwarded. Its effect is decided entirely by the native constraint.
     */
    public final void setAngularOnly(boolean enable) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetAngularOnly(typedConstraintId, enable);
    }

    /**
     * Both frames are checked before either is sent, so a null frameB leaves the native frames
     * untouched by this call.
     */
    public final void setFrames(Transform frameA, Transform frameB) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(frameA);
        PhysicWorld.assertNotNull(frameB);
        nSetFrames(typedConstraintId, frameA, frameB);
    }

    /**
     * low and high are passed through as given. This wrapper does no ordering or range check, so
     * for example setLimit(1f, -1f) reaches native code unchanged.
     */
    public final void setLimit(float low, float high) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetLimit(typedConstraintId, low, high);
    }

    public final void setMaxMotorImpulse(float maxMotorImpulse) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetMaxMotorImpulse(typedConstraintId, maxMotorImpulse);
    }

    /**
     * Forwards only the enable flag. The three-argument overload sets the flag, target velocity
     * and maximum impulse in one native call instead.
     */
    public final void setMotorEnabled(boolean enable) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetMotorEnabled(typedConstraintId, enable);
    }

    /**
     * All three values are forwarded unchanged in one call. For example, setMotorEnabled(true, 2f,
     * 0.5f) sends true, 2f and 0.5f to nSetMotorEnabledAngular.
     */
    public final void setMotorEnabled(boolean enableMotor, float targetVelocity, float maxMotorImpulse) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetMotorEnabledAngular(typedConstraintId, enableMotor, targetVelocity, maxMotorImpulse);
    }

    /**
     * The target is given as a single angle, and dt is forwarded alongside it.
     */
    public final void setMotorTarget(float targetAngle, float dt) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetMotorTarget(typedConstraintId, targetAngle, dt);
    }

    /**
     * Quaternion form of the motor target. Unlike the angle overload, it checks that its object
     * argument is non-null first.
     */
    public final void setMotorTarget(Quat qAinB, float dt) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(qAinB);
        nSetMotorTarget2(typedConstraintId, qAinB, dt);
    }
    
    /**
     * The native functions are static and take the handle as an explicit first argument, which is
     * why every instance method passes typedConstraintId. The two allocators return the new
     * handle.
     */
    private static native long nAlloc(long bodAId, long bodBId, Transform frameA, Transform frameB);

    /**
     * Single-body allocator, used when the constructor receives a null b.
     */
    private static native long nAlloc1(long bodAId, Transform frameA);

    private static native boolean nGetAngularOnly(long constraintId);

    private static native boolean nGetEnableAngularMotor(long constraintId);

    private static native void nGetFrameOffsetA(long constraintId, Transform out);

    private static native void nGetFrameOffsetB(long constraintId, Transform out);

    private static native float nGetHingeAngle(long constraintId);

    private static native float nGetLowerLimit(long constraintId);

    private static native float nGetMaxMotorImpulse(long constraintId);

    private static native boolean nGetMotorEnabled(long constraintId);

    private static native float nGetMotorTargetVelocity(long constraintId);

    private static native float nGetUpperLimit(long constraintId);

    private static native void nSetAngularOnly(long constraintId, boolean enable);

    private static native void nSetFrames(long constraintId, Transform frameA, Transform frameB);

    private static native void nSetLimit(long constraintId, float low, float high);

    private static native void nSetMaxMotorImpulse(long constraintId, float maxMotorImpulse);

    private static native void nSetMotorEnabled(long constraintId, boolean enableMotor);

    private static native void nSetMotorEnabledAngular(long constraintId, boolean enableMotor, float targetVelocity, float maxMotorImpulse);

    private static native void nSetMotorTarget(long constraintId, float targetAngle, float dt);

    private static native void nSetMotorTarget2(long constraintId, Quat qAInB, float dt);
}
