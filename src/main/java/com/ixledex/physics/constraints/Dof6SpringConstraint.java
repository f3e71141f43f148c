/*
 * Wraps a native six-degree-of-freedom spring constraint. The constructor picks the one-body or
 * two-body native allocator depending on whether b is null, checks the returned id, and sets the
 * native user pointer back to this wrapper. The setters check the id and, for per-axis calls, that
 * the index is in 0 to 5 before forwarding to the native constraint. The limit setters take one
 * Vec3 covering the three linear or the three angular axes, while the spring, stiffness and
 * damping setters address one axis by index.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Six degrees of freedom constraint with springs between rigid body a and either body b or, when b
 * is null, a fixed frame in the world. Indices 0 to 2 are the linear axes x, y, z and 3 to 5 the
 * angular ones; every accessor forwards to the native constraint held in typedConstraintId.
 */
public final class Dof6SpringConstraint extends Constraint {

    /**
     * frameInA is always required; frameInB is read only when b is non-null.
     */
    public Dof6SpringConstraint(RigidBody a, RigidBody b, Transform frameInA, Transform frameInB, boolean useLinearReferenceFrameA) {
        // The base class gets the type and both bodies, and b may be null here.
        super(Type.dof6Spring, a, b);
        long bodAId = getCollisionObjectId(a);

        PhysicWorld.assertNotNull(frameInA);
        // A null b selects the one-body native allocator, which takes only frame A.
        if (b == null) {
            // With no body b, the second frame is not passed to native code at all.
            typedConstraintId = nAlloc1(bodAId, frameInA, useLinearReferenceFrameA);
        } else {
            long bodBId = getCollisionObjectId(b);

            PhysicWorld.assertNotNull(frameInB);
            typedConstraintId = nAlloc(bodAId, bodBId, frameInA, frameInB, useLinearReferenceFrameA);
        }

        // A zero id means the native allocation failed, so the object is not usable.
        PhysicWorld.assertNotNull(typedConstraintId);
        // Lets native callbacks find this wrapper from the native constraint.
        nSetUserPointer(typedConstraintId, this);
    }

    /**
     * @param index 0 to 5
     */
    public final void enableSpring(int index, boolean onOff) {
        // Indices 0 to 2 are linear x, y and z, and 3 to 5 are angular, so index 4 is rotation
        // about y.
        PhysicWorld.assertRange(index, 0, 5);
        PhysicWorld.assertNotNull(typedConstraintId);
        nEnableSpring(typedConstraintId, index, onOff);
    }

    /**
     * Takes the current pose as the rest pose of every spring.
     */
    public final void setEquilibriumPoint() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Call this once the bodies are in their rest pose, because the springs pull back toward
        // the pose captured here.
        nSetEquilibriumPoint(typedConstraintId);
    }

    public final void setAngularLowerLimit(Vec3 angularLower) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(angularLower);
        // Each component of the vector is the limit for one angular axis, x, y and z in order.
        nSetAngularLowerLimit(typedConstraintId, angularLower);
    }

    public final void setAngularUpperLimit(Vec3 angularUpper) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(angularUpper);
        nSetAngularUpperLimit(typedConstraintId, angularUpper);
    }

    /**
     * @param index 0 to 5
     */
    public final void setDamping(int index, float damping) {
        // Uses the same per-axis index range as enableSpring and setStiffness.
        PhysicWorld.assertRange(index, 0, 5);
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDamping(typedConstraintId, index, damping);
    }

    public final void setLinearLowerLimit(Vec3 linearLower) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(linearLower);
        // Each component is the lower linear limit for one axis, x, y and z in order.
        nSetLinearLowerLimit(typedConstraintId, linearLower);
    }

    public final void setLinearUpperLimit(Vec3 linearUpper) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(linearUpper);
        nSetLinearUpperLimit(typedConstraintId, linearUpper);
    }

    /**
     * @param index 0 to 5
     */
    public final void setStiffness(int index, float stiffness) {
        PhysicWorld.assertRange(index, 0, 5);
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetStiffness(typedConstraintId, index, stiffness);
    }

    /**
     * The two-body allocator takes both body ids and both frames. nAlloc1 below takes body a and
     * frame A only.
     */
    private static native long nAlloc(long bodAId, long bodBId, Transform frameA, Transform frameB, boolean useLinearReferenceFrameA);

    private static native long nAlloc1(long bodAId, Transform frameA, boolean useLinearReferenceFrameA);

    private static native void nEnableSpring(long constraintId, int index, boolean onOff);

    private static native void nSetAngularLowerLimit(long constraintId, Vec3 angularLower);

    private static native void nSetAngularUpperLimit(long constraintId, Vec3 angularUpper);

    private static native void nSetDamping(long constraintId, int index, float damping);

    private static native void nSetEquilibriumPoint(long constraintId);

    private static native void nSetLinearLowerLimit(long constraintId, Vec3 linearLower);

    private static native void nSetLinearUpperLimit(long constraintId, Vec3 linearUpper);

    private static native void nSetStiffness(long constraintId, int index, float stiffness);
}
