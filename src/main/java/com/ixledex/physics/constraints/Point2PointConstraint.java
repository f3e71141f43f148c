/*
 * Wraps a natively allocated point-to-point constraint that joins one or two rigid bodies through
 * pivot points given as Vec3. Construction follows the same steps as the hinge wrapper: allocate
 * natively, keep the handle in typedConstraintId, then register this object through
 * nSetUserPointer. Every accessor checks the handle and then forwards to a static native function,
 * and no state is held in Java fields.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

public final class Point2PointConstraint extends Constraint {
    
    /**
     * pivotInA is always checked. pivotInB is checked and used only when b is non-null, so with a
     * null b it may itself be null.
     */
    public Point2PointConstraint(RigidBody a, RigidBody b, Vec3 pivotInA, Vec3 pivotInB) {
        super(Type.point2Point, a, b);
        long bodAId = getCollisionObjectId(a);

        PhysicWorld.assertNotNull(pivotInA);
        if (b == null) {
            typedConstraintId = nAlloc1(bodAId, pivotInA);
        } else {
            long bodBId = getCollisionObjectId(b);

            PhysicWorld.assertNotNull(pivotInB);
            typedConstraintId = nAlloc(bodAId, bodBId, pivotInA, pivotInB);
        }

        PhysicWorld.assertNotNull(typedConstraintId);
        nSetUserPointer(typedConstraintId, this);
    }
    
    /**
     * Reads the value from the native constraint on each call, since nothing is cached in Java.
     */
    public final float getDamping() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetDamping(typedConstraintId);
    }

    public final float getImpulseClamp() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetImpulseClamp(typedConstraintId);
    }

    /**
     * Writes the pivot for body A into the caller's out and returns the same object. out must be
     * non-null.
     */
    public final Vec3 getPivotInA(Vec3 out) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(out);
        nGetPivotInA(typedConstraintId, out);
        return out;
    }

    /**
     * Same as getPivotInA but for body B's pivot.
     */
    public final Vec3 getPivotInB(Vec3 out) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(out);
        nGetPivotInB(typedConstraintId, out);
        return out;
    }
    
    public final void setDamping(float damping) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDamping(typedConstraintId, damping);
    }

    /**
     * Sets both pivots through nSetPivots. Both are checked before the call, so a null pivotB
     * stops the call before any pivot is sent.
     */
    public final void setFrames(Vec3 pivotA, Vec3 pivotB) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(pivotA);
        PhysicWorld.assertNotNull(pivotB);
        nSetPivots(typedConstraintId, pivotA, pivotB);
    }

    /**
     * The clamp is forwarded as given, with no range check in this wrapper.
     */
    public final void setImpulseClamp(float impulseClamp) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetImpulseClamp(typedConstraintId, impulseClamp);
    }
    
    
    /**
     * Static natives take the handle explicitly. The two allocators return the new handle, and
     * nAlloc1 is the single-body form.
     */
    private static native long nAlloc(long bodAId, long bodBId, Vec3 pivotA, Vec3 pivotB);

    private static native long nAlloc1(long bodAId, Vec3 pivotA);

    private static native float nGetDamping(long constraintId);

    private static native float nGetImpulseClamp(long constraintId);

    private static native void nGetPivotInA(long constraintId, Vec3 out);

    private static native void nGetPivotInB(long constraintId, Vec3 out);

    private static native void nSetDamping(long constraintId, float damping);

    private static native void nSetImpulseClamp(long constraintId, float impulseClamp);

    private static native void nSetPivots(long constraintId, Vec3 pivotA, Vec3 pivotB);
}
