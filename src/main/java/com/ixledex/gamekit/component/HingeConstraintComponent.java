/*
 * Joins the rigid body of its game object to another component's body, or to the world, with a
 * hinge whose two frames come from pivot and axis pairs given in each body's own space. start
 * finds both bodies through RigidBodyComponent.getRigidBody, so each game object's collision
 * component must already have made its body. onActivate queues the addition to the physic world
 * until after the game screen synchronizes, while onDeactivate and onDestroy remove the constraint
 * at once. The constraint field is the only state these calls share: null means none was made or
 * it is already destroyed, and every call then does nothing.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.constraints.HingeConstraint;

/**
 * A hinge between the rigid body of its game object and a connected rigid body, or the world when
 * none is set. Like {@link Dof6ConstraintComponent}, the constraint is made when the game object
 * starts and put into the physic world once all started bodies are in it.
 */
public final class HingeConstraintComponent implements IConstraintComponent {

    /**
     * A connected component whose game object has no rigid body gives the same null second body in
     * start as leaving this field unset.
     */
    @SerializableField(value = "Connected Body", desc = "none connects to the world")
    public RigidBodyComponent connectedBody;

    @SerializableField(value = "Pivot", desc = "in the space of this body")
    public Vec3 pivot = new Vec3();

    @SerializableField(value = "Axis", desc = "in the space of this body")
    public Vec3 axis = new Vec3(0, 1, 0);

    @SerializableField(value = "Connected Pivot", desc = "in the space of the connected body")
    public Vec3 connectedPivot = new Vec3();

    @SerializableField(value = "Connected Axis", desc = "in the space of the connected body")
    public Vec3 connectedAxis = new Vec3(0, 1, 0);

    @SerializableField("Limited")
    public boolean limited;

    /**
     * The limits are read only in start and only when limited is true, so edits after start do not
     * change the hinge.
     */
    @SerializableField(value = "Lower Limit", desc = "in degrees")
    public float lowerLimit = -90f;

    @SerializableField(value = "Upper Limit", desc = "in degrees")
    public float upperLimit = 90f;

    private GameObject gameObject;

    private HingeConstraint constraint;

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    /**
     * Makes the constraint; without a rigid body on this game object there is none.
     */
    @Override
    public void start() {
        // Without a collision component that made a rigid body there is no constraint, and every
        // later lifecycle call skips its work.
        final RigidBody a = gameObject.rigidBody != null ? gameObject.rigidBody.getRigidBody() : null;
        if (a == null) {
            return;
        }
        final RigidBody b = connectedBody != null ? connectedBody.getRigidBody() : null;
        // Each frame is filled by Constraint.pivotAxisToTransform from one pivot and axis pair;
        // the vectors are read now, so later edits to them do not move the hinge.
        final Transform frameInA = new Transform();
        Constraint.pivotAxisToTransform(frameInA, pivot, axis);
        final Transform frameInB = new Transform();
        Constraint.pivotAxisToTransform(frameInB, connectedPivot, connectedAxis);
        constraint = new HingeConstraint(a, b, frameInA, frameInB);
        if (limited) {
            // Example: the default limits of -90 and 90 degrees reach the constraint as about
            // -1.571 and 1.571 radians.
            constraint.setLimit(MathFunc.toRadians(lowerLimit), MathFunc.toRadians(upperLimit));
        }
    }

    @Override
    public void onActivate() {
        if (constraint != null) {
            // The queued lambda captures this local and the world as they are now, so it does not
            // read the field when it runs later.
            final HingeConstraint added = constraint;
            final PhysicWorld world = gameObject.getGameScreen().getPhysic();
            gameObject.getGameScreen().invokeAfterSynchronize(() -> world.addConstraint(added));
        }
    }

    @Override
    public void onDeactivate() {
        if (constraint != null) {
            // Removal happens immediately, unlike the queued addition in onActivate.
            gameObject.getGameScreen().getPhysic().removeConstraint(constraint);
        }
    }

    @Override
    public void onDestroy() {
        if (constraint != null) {
            final PhysicWorld world = gameObject.getGameScreen().getPhysic();
            // The constraint leaves the world before it is destroyed, and the field is cleared so
            // a repeated onDestroy or onActivate skips it.
            world.removeConstraint(constraint);
            constraint.destroy();
            constraint = null;
        }
        gameObject = null;
    }
}
