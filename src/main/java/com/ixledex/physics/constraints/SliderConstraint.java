package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

public final class SliderConstraint extends Constraint {
    
    /**
     * Builds a slider joint between two bodies, each positioned by its own frame. The native
     * constraint is allocated here, so a successful constructor always leaves typedConstraintId
     * set.
     */
    public SliderConstraint(RigidBody rigidBodyA, RigidBody rigidBodyB, Transform frameInA,Transform frameInB) {
        // The superclass must run first. It records the type and both bodies before any native
        // handle exists for this constraint.
        super(Constraint.Type.slider, rigidBodyA, rigidBodyB);
        // The native allocator works with the bodies' collision object ids, not the Java objects,
        // so both ids are resolved before allocation.
        long bodyA = getCollisionObjectId(rigidBodyA);
        long bodyB = getCollisionObjectId(rigidBodyB);
        // Both frames are checked before nAlloc, so a missing frame stops construction before any
        // native memory is allocated.
        PhysicWorld.assertNotNull(frameInA);
        PhysicWorld.assertNotNull(frameInB);
        // The returned handle is the key passed to every native getter and setter below. It is
        // stored before the user pointer is set because nSetUserPointer needs it.
        typedConstraintId = nAlloc(bodyA, bodyB, frameInA,frameInB);
        PhysicWorld.assertNotNull(typedConstraintId);
        // Links the native constraint back to this Java object. Native-side lookups can then find
        // the wrapper from the handle, so this must be the last step, once the object is fully set
        // up.
        nSetUserPointer(typedConstraintId, this);
    }

    /**
     * Allocates the native slider and returns its handle. The frames are passed as Transform
     * objects and read on the native side during this call.
     */
    private static native long nAlloc(long boda,long bodb,Transform fra,Transform frb);

    private static native float nGetAngularPos(long constraintId);

    private static native float nGetDampingDirAng(long constraintId);

    private static native float nGetDampingDirLin(long constraintId);

    private static native float nGetDampingLimAng(long constraintId);

    private static native float nGetDampingLimLin(long constraintId);

    private static native float nGetDampingOrthoAng(long constraintId);

    private static native float nGetDampingOrthoLin(long constraintId);

    /**
     * Fills the caller's Transform in place instead of allocating a new one, so repeated queries
     * can reuse one instance.
     */
    private static native void nGetFrameOffsetA(long constraintId, Transform out);

    private static native void nGetFrameOffsetB(long constraintId, Transform out);

    private static native float nGetLinearPos(long constraintId);

    private static native float nGetLowerAngLimit(long constraintId);

    private static native float nGetLowerLinLimit(long constraintId);

    private static native float nGetMaxAngMotorForce(long constraintId);

    private static native float nGetMaxLinMotorForce(long constraintId);

    private static native boolean nGetPoweredAngMotor(long constraintId);

    private static native boolean nGetPoweredLinMotor(long constraintId);

    private static native float nGetRestitutionDirAng(long constraintId);

    private static native float nGetRestitutionDirLin(long constraintId);

    private static native float nGetRestitutionLimAng(long constraintId);

    private static native float nGetRestitutionLimLin(long constraintId);

    private static native float nGetRestitutionOrthoAng(long constraintId);

    private static native float nGetRestitutionOrthoLin(long constraintId);

    private static native float nGetSoftnessDirAng(long constraintId);

    private static native float nGetSoftnessDirLin(long constraintId);

    private static native float nGetSoftnessLimAng(long constraintId);

    private static native float nGetSoftnessLimLin(long constraintId);

    private static native float nGetSoftnessOrthoAng(long constraintId);

    private static native float nGetSoftnessOrthoLin(long constraintId);

    private static native float nGetTargetAngMotorVelocity(long constraintId);

    private static native float nGetTargetLinMotorVelocity(long constraintId);

    private static native float nGetUpperAngLimit(long constraintId);

    private static native float nGetUpperLinLimit(long constraintId);

    private static native void nSetDampingDirAng(long constraintId, float dampingDirAng);

    private static native void nSetDampingDirLin(long constraintId, float dampingDirLin);

    private static native void nSetDampingLimAng(long constraintId, float dampingLimAng);

    private static native void nSetDampingLimLin(long constraintId, float dampingLimLin);

    private static native void nSetDampingOrthoAng(long constraintId, float dampingOrthoAng);

    private static native void nSetDampingOrthoLin(long constraintId, float dampingOrthoLin);

    /**
     * Replaces both attachment frames in one call, so the joint never sees a new frame A paired
     * with an old frame B.
     */
    private static native void nSetFrames(long constraintId, Transform frameA, Transform frameB);

    private static native void nSetLowerAngLimit(long constraintId, float lowerAngLimit);

    private static native void nSetLowerLinLimit(long constraintId, float lowerLimit);

    private static native void nSetMaxAngMotorForce(long constraintId, float maxAngMotorForce);

    private static native void nSetMaxLinMotorForce(long constraintId, float maxLinMotorForce);

    private static native void nSetPoweredAngMotor(long constraintId, boolean onOff);

    private static native void nSetPoweredLinMotor(long constraintId, boolean onOff);

    private static native void nSetRestitutionDirAng(long constraintId, float restitutionDirAng);

    private static native void nSetRestitutionDirLin(long constraintId, float restitutionDirLin);

    private static native void nSetRestitutionLimAng(long constraintId, float restitutionLimAng);

    private static native void nSetRestitutionLimLin(long constraintId, float restitutionLimLin);

    private static native void nSetRestitutionOrthoAng(long constraintId, float restitutionOrthoAng);

    private static native void nSetRestitutionOrthoLin(long constraintId, float restitutionOrthoLin);

    private static native void nSetSoftnessDirAng(long constraintId, float softnessDirAng);

    private static native void nSetSoftnessDirLin(long constraintId, float softnessDirLin);

    private static native void nSetSoftnessLimAng(long constraintId, float softnessLimAng);

    private static native void nSetSoftnessLimLin(long constraintId, float softnessLimLin);

    private static native void nSetSoftnessOrthoAng(long constraintId, float softnessOrthoAng);

    private static native void nSetSoftnessOrthoLin(long constraintId, float softnessOrthoLin);

    private static native void nSetTargetAngMotorVelocity(long constraintId, float targetAngMotorVelocity);

    private static native void nSetTargetLinMotorVelocity(long constraintId, float targetLinMotorVelocity);

    private static native void nSetUpperAngLimit(long constraintId, float upperAngLimit);

    private static native void nSetUpperLinLimit(long constraintId, float upperLimit);

    /**
     * Gets the angular pos.
     *
     * @return the angular pos
     */
    public final float getAngularPos() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Reads the current angular position from the native joint. The value comes from the
        // simulation state, not from a setter on this class.
        return nGetAngularPos(typedConstraintId);
    }

    /**
     * Gets the damping dir ang.
     *
     * @return the damping dir ang
     */
    public final float getDampingDirAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // All getters read live from the native constraint, so each value reflects the latest
        // setter call with no Java-side cache.
        return nGetDampingDirAng(typedConstraintId);
    }

    /**
     * Gets the damping dir lin.
     *
     * @return the damping dir lin
     */
    public final float getDampingDirLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetDampingDirLin(typedConstraintId);
    }

    /**
     * Gets the damping lim ang.
     *
     * @return the damping lim ang
     */
    public final float getDampingLimAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetDampingLimAng(typedConstraintId);
    }

    /**
     * Gets the damping lim lin.
     *
     * @return the damping lim lin
     */
    public final float getDampingLimLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetDampingLimLin(typedConstraintId);
    }

    /**
     * Gets the damping ortho ang.
     *
     * @return the damping ortho ang
     */
    public final float getDampingOrthoAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetDampingOrthoAng(typedConstraintId);
    }

    /**
     * Gets the damping ortho lin.
     *
     * @return the damping ortho lin
     */
    public final float getDampingOrthoLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetDampingOrthoLin(typedConstraintId);
    }

    /**
     * Gets the frame offset a.
     *
     * @param transform the transform
     * @return the frame offset a
     */
    public final Transform getFrameOffsetA(Transform transform) {
        // The caller supplies the output Transform. It is overwritten and then returned, so calls
        // can be chained or the object reused each frame.
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(transform);
        // The native side writes frame A's offset straight into the given Transform. Any previous
        // contents are lost.
        nGetFrameOffsetA(typedConstraintId, transform);
        // Returns the same instance that was passed in, not a copy.
        return transform;
    }

    /**
     * Gets the frame offset b.
     *
     * @param transform the transform
     * @return the frame offset b
     */
    public final Transform getFrameOffsetB(Transform transform) {
        // Same contract as getFrameOffsetA: the caller's Transform is filled and handed back.
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(transform);
        // Writes frame B's offset into the given Transform, replacing its contents.
        nGetFrameOffsetB(typedConstraintId, transform);
        return transform;
    }

    /**
     * Gets the linear pos.
     *
     * @return the linear pos
     */
    public final float getLinearPos() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Reads the current linear position along the slide axis from the simulation state.
        return nGetLinearPos(typedConstraintId);
    }

    /**
     * Gets the lower ang limit.
     *
     * @return the lower ang limit
     */
    public final float getLowerAngLimit() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Lower bound of the angular range. It pairs with getUpperAngLimit.
        return nGetLowerAngLimit(typedConstraintId);
    }

    /**
     * Gets the lower lin limit.
     *
     * @return the lower lin limit
     */
    public final float getLowerLinLimit() {
        // Lower bound of the linear travel range. It pairs with getUpperLinLimit to bound
        // getLinearPos.
        return nGetLowerLinLimit(typedConstraintId);
    }

    /**
     * Gets the max ang motor force.
     *
     * @return the max ang motor force
     */
    public final float getMaxAngMotorForce() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetMaxAngMotorForce(typedConstraintId);
    }

    /**
     * Gets the max lin motor force.
     *
     * @return the max lin motor force
     */
    public final float getMaxLinMotorForce() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetMaxLinMotorForce(typedConstraintId);
    }

    /**
     * Gets the restitution dir ang.
     *
     * @return the restitution dir ang
     */
    public final float getRestitutionDirAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetRestitutionDirAng(typedConstraintId);
    }

    /**
     * Gets the restitution dir lin.
     *
     * @return the restitution dir lin
     */
    public final float getRestitutionDirLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetRestitutionDirLin(typedConstraintId);
    }

    /**
     * Gets the restitution lim ang.
     *
     * @return the restitution lim ang
     */
    public final float getRestitutionLimAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetRestitutionLimAng(typedConstraintId);
    }

    /**
     * Gets the restitution lim lin.
     *
     * @return the restitution lim lin
     */
    public final float getRestitutionLimLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetRestitutionLimLin(typedConstraintId);
    }

    /**
     * Gets the restitution ortho ang.
     *
     * @return the restitution ortho ang
     */
    public final float getRestitutionOrthoAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetRestitutionOrthoAng(typedConstraintId);
    }

    /**
     * Gets the restitution ortho lin.
     *
     * @return the restitution ortho lin
     */
    public final float getRestitutionOrthoLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetRestitutionOrthoLin(typedConstraintId);
    }

    /**
     * Gets the softness dir ang.
     *
     * @return the softness dir ang
     */
    public final float getSoftnessDirAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetSoftnessDirAng(typedConstraintId);
    }

    /**
     * Gets the softness dir lin.
     *
     * @return the softness dir lin
     */
    public final float getSoftnessDirLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetSoftnessDirLin(typedConstraintId);
    }

    /**
     * Gets the softness lim ang.
     *
     * @return the softness lim ang
     */
    public final float getSoftnessLimAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetSoftnessLimAng(typedConstraintId);
    }

    /**
     * Gets the softness lim lin.
     *
     * @return the softness lim lin
     */
    public final float getSoftnessLimLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetSoftnessLimLin(typedConstraintId);
    }

    /**
     * Gets the softness ortho ang.
     *
     * @return the softness ortho ang
     */
    public final float getSoftnessOrthoAng() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetSoftnessOrthoAng(typedConstraintId);
    }

    /**
     * Gets the softness ortho lin.
     *
     * @return the softness ortho lin
     */
    public final float getSoftnessOrthoLin() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetSoftnessOrthoLin(typedConstraintId);
    }

    /**
     * Gets the target ang motor velocity.
     *
     * @return the target ang motor velocity
     */
    public final float getTargetAngMotorVelocity() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetTargetAngMotorVelocity(typedConstraintId);
    }

    /**
     * Gets the target lin motor velocity.
     *
     * @return the target lin motor velocity
     */
    public final float getTargetLinMotorVelocity() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetTargetLinMotorVelocity(typedConstraintId);
    }

    /**
     * Gets the upper ang limit.
     *
     * @return the upper ang limit
     */
    public final float getUpperAngLimit() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetUpperAngLimit(typedConstraintId);
    }

    /**
     * Gets the upper lin limit.
     *
     * @return the upper lin limit
     */
    public final float getUpperLinLimit() {
        PhysicWorld.assertNotNull(typedConstraintId);
        return nGetUpperLinLimit(typedConstraintId);
    }

    /**
     * Checks if is powered ang motor.
     *
     * @return true, if is powered ang motor
     */
    public final boolean isPoweredAngMotor() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Reports the native motor flag as it is now, which matches the last value passed to
        // setPoweredAngMotor.
        return nGetPoweredAngMotor(typedConstraintId);
    }

    /**
     * Checks if is powered lin motor.
     *
     * @return true, if is powered lin motor
     */
    public final boolean isPoweredLinMotor() {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Reports the native linear motor flag as it is now, which matches the last value passed
        // to setPoweredLinMotor.
        return nGetPoweredLinMotor(typedConstraintId);
    }

    /**
     * Sets the damping dir ang.
     *
     * @param dampingDirAng the new damping dir ang
     */
    public final void setDampingDirAng(float dampingDirAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Values are forwarded to the native constraint unchanged. No range is enforced on the
        // Java side for any damping, restitution or softness setter.
        nSetDampingDirAng(typedConstraintId, dampingDirAng);
    }

    /**
     * Sets the damping dir lin.
     *
     * @param dampingDirLin the new damping dir lin
     */
    public final void setDampingDirLin(float dampingDirLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDampingDirLin(typedConstraintId, dampingDirLin);
    }

    /**
     * Sets the damping lim ang.
     *
     * @param dampingLimAng the new damping lim ang
     */
    public final void setDampingLimAng(float dampingLimAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDampingLimAng(typedConstraintId, dampingLimAng);
    }

    /**
     * Sets the damping lim lin.
     *
     * @param dampingLimLin the new damping lim lin
     */
    public final void setDampingLimLin(float dampingLimLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDampingLimLin(typedConstraintId, dampingLimLin);
    }

    /**
     * Sets the damping ortho ang.
     *
     * @param dampingOrthoAng the new damping ortho ang
     */
    public final void setDampingOrthoAng(float dampingOrthoAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Damping for the Ortho angular group. It is independent of the Dir and Lim damping
        // values.
        nSetDampingOrthoAng(typedConstraintId, dampingOrthoAng);
    }

    /**
     * Sets the damping ortho lin.
     *
     * @param dampingOrthoLin the new damping ortho lin
     */
    public final void setDampingOrthoLin(float dampingOrthoLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDampingOrthoLin(typedConstraintId, dampingOrthoLin);
    }

    /**
     * Sets the frames.
     *
     * @param frameA the frame a
     * @param frameB the frame b
     */
    public final void setFrames(Transform frameA, Transform frameB) {
        // Both frames are required. Each is checked before the native call so that neither frame
        // changes if one is missing.
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(frameA);
        PhysicWorld.assertNotNull(frameB);
        // Both frames are applied together, in contrast to the single-value setters that follow.
        nSetFrames(typedConstraintId, frameA, frameB);
    }

    /**
     * Sets the lower ang limit.
     *
     * @param lowerAngLimit the new lower ang limit
     */
    public final void setLowerAngLimit(float lowerAngLimit) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Sets only the lower angular bound. The upper bound is left as it was, so set both when
        // moving the whole range.
        nSetLowerAngLimit(typedConstraintId, lowerAngLimit);
    }

    /**
     * Sets the lower lin limit.
     *
     * @param lowerLimit the new lower lin limit
     */
    public final void setLowerLinLimit(float lowerLimit) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Sets only the lower linear bound. The upper linear bound keeps its current value.
        nSetLowerLinLimit(typedConstraintId, lowerLimit);
    }

    /**
     * Sets the max ang motor force.
     *
     * @param maxAngMotorForce the new max ang motor force
     */
    public final void setMaxAngMotorForce(float maxAngMotorForce) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Caps the force the angular motor may apply. It is stored even while the motor is off.
        nSetMaxAngMotorForce(typedConstraintId, maxAngMotorForce);
    }

    /**
     * Sets the max lin motor force.
     *
     * @param maxLinMotorForce the new max lin motor force
     */
    public final void setMaxLinMotorForce(float maxLinMotorForce) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Caps the force the linear motor may apply. It is stored even while the motor is off.
        nSetMaxLinMotorForce(typedConstraintId, maxLinMotorForce);
    }

    /**
     * Sets the powered ang motor.
     *
     * @param onOff the new powered ang motor
     */
    public final void setPoweredAngMotor(boolean onOff) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Switches the angular motor on or off. Its target velocity and maximum force are kept
        // across toggles, because they live in separate setters.
        nSetPoweredAngMotor(typedConstraintId, onOff);
    }

    /**
     * Sets the powered lin motor.
     *
     * @param onOff the new powered lin motor
     */
    public final void setPoweredLinMotor(boolean onOff) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Switches the linear motor on or off without changing its target velocity or maximum
        // force.
        nSetPoweredLinMotor(typedConstraintId, onOff);
    }

    /**
     * Sets the restitution dir ang.
     *
     * @param restitutionDirAng the new restitution dir ang
     */
    public final void setRestitutionDirAng(float restitutionDirAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Restitution is set separately for each group (Dir, Lim and Ortho) and for linear and
        // angular motion. Changing one leaves the other five as they were.
        nSetRestitutionDirAng(typedConstraintId, restitutionDirAng);
    }

    /**
     * Sets the restitution dir lin.
     *
     * @param restitutionDirLin the new restitution dir lin
     */
    public final void setRestitutionDirLin(float restitutionDirLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetRestitutionDirLin(typedConstraintId, restitutionDirLin);
    }

    /**
     * Sets the restitution lim ang.
     *
     * @param restitutionLimAng the new restitution lim ang
     */
    public final void setRestitutionLimAng(float restitutionLimAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetRestitutionLimAng(typedConstraintId, restitutionLimAng);
    }

    /**
     * Sets the restitution lim lin.
     *
     * @param restitutionLimLin the new restitution lim lin
     */
    public final void setRestitutionLimLin(float restitutionLimLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetRestitutionLimLin(typedConstraintId, restitutionLimLin);
    }

    /**
     * Sets the restitution ortho ang.
     *
     * @param restitutionOrthoAng the new restitution ortho ang
     */
    public final void setRestitutionOrthoAng(float restitutionOrthoAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetRestitutionOrthoAng(typedConstraintId, restitutionOrthoAng);
    }

    /**
     * Sets the restitution ortho lin.
     *
     * @param restitutionOrthoLin the new restitution ortho lin
     */
    public final void setRestitutionOrthoLin(float restitutionOrthoLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetRestitutionOrthoLin(typedConstraintId, restitutionOrthoLin);
    }

    /**
     * Sets the softness dir ang.
     *
     * @param softnessDirAng the new softness dir ang
     */
    public final void setSoftnessDirAng(float softnessDirAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Softness follows the same six-way split as damping and restitution. Each value is
        // independent.
        nSetSoftnessDirAng(typedConstraintId, softnessDirAng);
    }

    /**
     * Sets the softness dir lin.
     *
     * @param softnessDirLin the new softness dir lin
     */
    public final void setSoftnessDirLin(float softnessDirLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetSoftnessDirLin(typedConstraintId, softnessDirLin);
    }

    /**
     * Sets the softness lim ang.
     *
     * @param softnessLimAng the new softness lim ang
     */
    public final void setSoftnessLimAng(float softnessLimAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetSoftnessLimAng(typedConstraintId, softnessLimAng);
    }

    /**
     * Sets the softness lim lin.
     *
     * @param softnessLimLin the new softness lim lin
     */
    public final void setSoftnessLimLin(float softnessLimLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetSoftnessLimLin(typedConstraintId, softnessLimLin);
    }

    /**
     * Sets the softness ortho ang.
     *
     * @param softnessOrthoAng the new softness ortho ang
     */
    public final void setSoftnessOrthoAng(float softnessOrthoAng) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetSoftnessOrthoAng(typedConstraintId, softnessOrthoAng);
    }

    /**
     * Sets the softness ortho lin.
     *
     * @param softnessOrthoLin the new softness ortho lin
     */
    public final void setSoftnessOrthoLin(float softnessOrthoLin) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetSoftnessOrthoLin(typedConstraintId, softnessOrthoLin);
    }

    /**
     * Sets the target ang motor velocity.
     *
     * @param targetAngMotorVelocity the new target ang motor velocity
     */
    public final void setTargetAngMotorVelocity(float targetAngMotorVelocity) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Target angular velocity for the motor. It takes effect through the motor only when
        // setPoweredAngMotor(true) has been called.
        nSetTargetAngMotorVelocity(typedConstraintId, targetAngMotorVelocity);
    }

    /**
     * Sets the target lin motor velocity.
     *
     * @param targetLinMotorVelocity the new target lin motor velocity
     */
    public final void setTargetLinMotorVelocity(float targetLinMotorVelocity) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Target linear velocity for the motor. It takes effect through the motor only when
        // setPoweredLinMotor(true) has been called.
        nSetTargetLinMotorVelocity(typedConstraintId, targetLinMotorVelocity);
    }

    /**
     * Sets the upper ang limit.
     *
     * @param upperAngLimit the new upper ang limit
     */
    public final void setUpperAngLimit(float upperAngLimit) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Sets only the upper angular bound. It is independent of setLowerAngLimit, and the two
        // are not checked against each other here.
        nSetUpperAngLimit(typedConstraintId, upperAngLimit);
    }

    /**
     * Sets the upper lin limit.
     *
     * @param upperLimit the new upper lin limit
     */
    public final void setUpperLinLimit(float upperLimit) {
        PhysicWorld.assertNotNull(typedConstraintId);
        // Sets only the upper linear bound. Its order relative to the lower bound is not checked
        // here.
        nSetUpperLinLimit(typedConstraintId, upperLimit);
    }
}
