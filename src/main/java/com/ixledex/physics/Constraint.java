/*
 * Base class for joints between two rigid bodies, backed by a native constraint handle. Subclasses
 * fill the public typedConstraintId and register the user pointer themselves. This class then
 * forwards the enabled flag and the breaking impulse threshold to native code and maps a handle
 * back to its Java wrapper. destroy, which finalize also calls, clears the user pointer and frees
 * the handle once. pivotAxisToTransform is a static helper that builds a joint frame from a pivot
 * and an axis.
 */
package com.ixledex.physics;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

public abstract class Constraint implements INative {
  // --- Private native api ---
  private static native void nDelete(long typedConstraintId);

  private static native Constraint nGetUserPointer(long typedConstraintId);

  protected static native void nSetUserPointer(long typedConstraintId, Constraint constraint);

  private static native float nGetBreakingImpulseThreshold(long typedConstraintId);

  private static native void nSetBreakingImpulseThreshold(long typedConstraintId, float threshold);

  private static native void nSetEnabled(long typedConstraintId, boolean enabled);

  private static native boolean nGetEnabled(long typedConstraintId);

  /**
   * Zero means either that no native constraint has been assigned yet or that destroy has freed
   * it; the constructor does not set it.
   */
  public long typedConstraintId;

  // --- Private members ---
  private final RigidBody rigidBodyA;

  private final RigidBody rigidBodyB;

  private final Type constraintType;

  /**
   * Stored only in Java and never passed to native code in this class; it starts false.
   */
  private boolean collisionBetweenLinkedBodies;

  public Constraint(final Type type, RigidBody rigidBodyA, RigidBody rigidBodyB) {
    this.constraintType = type;
    this.rigidBodyA = rigidBodyA;
    this.rigidBodyB = rigidBodyB;

    this.collisionBetweenLinkedBodies = false;
  }

  protected static long getCollisionObjectId(RigidBody rigidBody) {
    return rigidBody.getCollisionObjectId();
  }

  protected static Constraint getConstraint(long typedConstraintId) {
    // A zero handle maps to null without a native call.
    return (typedConstraintId == 0L) ? null : Constraint.nGetUserPointer(typedConstraintId);
  }

  @Override
  public void destroy() {
    // Guarding on a nonzero handle lets destroy run more than once, including from finalize after
    // an explicit destroy.
    if (this.typedConstraintId != 0L) {
      Constraint.nSetUserPointer(this.getTypedConstraintId(), null);
      Constraint.nDelete(this.getTypedConstraintId());
      this.typedConstraintId = 0L;
    }
  }

  @Override
  protected final void finalize() throws Throwable {
    super.finalize();
    this.destroy();
  }

  public final RigidBody getRigidBodyA() {
    return this.rigidBodyA;
  }

  public final RigidBody getRigidBodyB() {
    return this.rigidBodyB;
  }

  public final Type getType() {
    return this.constraintType;
  }

  protected final long getTypedConstraintId() {
    return this.typedConstraintId;
  }

  /**
   * Returns the native threshold as a float despite the is prefix; no check on the handle is made
   * first.
   */
  public final float isBreakingImpulseThreshold() {
    return Constraint.nGetBreakingImpulseThreshold(this.typedConstraintId);
  }

  public final boolean isCollisionBetweenLinkedBodies() {
    return this.collisionBetweenLinkedBodies;
  }

  public final boolean isEnabled() {
    return Constraint.nGetEnabled(this.typedConstraintId);
  }

  public final void setBreakingImpulseThreshold(final float threshold) {
    Constraint.nSetBreakingImpulseThreshold(this.typedConstraintId, threshold);
  }

  public final void setCollisionBetweenLinkedBodys(final boolean status) {
    this.collisionBetweenLinkedBodies = status;
  }

  public final void setEnabled(final boolean status) {
    Constraint.nSetEnabled(this.typedConstraintId, status);
  }

  // --- Enums ---
  public enum Type {
    hinge,
    slider,
    point2Point,
    coneTwist,
    dof6Spring,
    gear
  }

  // Builds an orthonormal frame whose z axis is the given axis, positioned at the pivot.
  public static final void pivotAxisToTransform(final Transform result, final Vec3 pivot, final Vec3 axis) {
    // With a unit axis, whichever branch runs divides by a squared length of at least 0.5: the
    // first branch runs only when z squared exceeds 0.5, and otherwise x squared plus y squared is
    // at least 0.5.
    Vec3 axisX = new Vec3();
    Vec3 axisY = new Vec3();

    if (MathFunc.abs(axis.z) > MathFunc.sqrt(0.5f)) {
      final float length = (axis.y * axis.y) + (axis.z * axis.z);
      final float invLength = 1.0f / MathFunc.sqrt(length);
      // axisX is (0, -z, y) normalised, which gives a zero dot product with the axis; for axis (0,
      // 0, 1) it is (0, -1, 0).
      axisX.set(0.0f, -axis.z * invLength, axis.y * invLength);
      // axisY is the axis crossed with axisX; for axis (0, 0, 1) it is (1, 0, 0), and axisX
      // crossed with axisY gives back (0, 0, 1), so the frame is right-handed.
      axisY.set(length * invLength, -axis.x * axisX.z, axis.x * axisX.y);
    }
    else {
      final float length = (axis.x * axis.x) + (axis.y * axis.y);
      final float invLength = 1.0f / MathFunc.sqrt(length);
      // For axis (1, 0, 0) this gives axisX (0, 1, 0), and the next line gives axisY (0, 0, 1).
      axisX.set(-axis.y * invLength, axis.x * invLength, 0.0f);
      axisY.set(-axis.z * axisX.y, axis.z * axisX.x, length * invLength);
    }

    Mat4x4 temp = new Mat4x4();
    temp.m[0] = axisX.x;
    temp.m[1] = axisX.y;
    temp.m[2] = axisX.z;

    temp.m[4] = axisY.x;
    temp.m[5] = axisY.y;
    temp.m[6] = axisY.z;

    temp.m[8] = axis.x;
    temp.m[9] = axis.y;
    temp.m[10] = axis.z;

    temp.m[12] = pivot.x;
    temp.m[13] = pivot.y;
    temp.m[14] = pivot.z;
    temp.m[15] = 1.0f;

    // The matrix holds axisX, axisY and the given axis as its rotation part and the pivot as its
    // translation, with 1 in the last element.
    result.setMatrixTRS(temp);
  }
}
