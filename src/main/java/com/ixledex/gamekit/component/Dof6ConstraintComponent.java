/*
 * Connects the rigid body of its game object to another rigid body, or to the world, with a six
 * degrees of freedom spring constraint. The constraint is built in start, after the bodies created
 * during init exist, and its lifetime follows the component. Activation schedules it to be added
 * through the game screen after synchronization, deactivation removes it, and destroy removes and
 * frees it. Limits, springs, stiffness and damping are read once in start, so later edits to the
 * fields do not change an existing constraint.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

import collada.AddConstraintTask;

/**
 * A six degrees of freedom constraint with springs between the rigid body of its game object and
 * a connected rigid body, or the world when none is set. An axis is free when its lower limit is
 * above its upper limit, locked when both are equal.
 * <p>
 * The constraint is made when the game object starts; it is put into the physic world by a task
 * that the game screen runs once all started bodies are in the world.
 */
public final class Dof6ConstraintComponent implements IConstraintComponent {

    @SerializableField(value = "Connected Body", desc = "none connects to the world")
    public RigidBodyComponent connectedBody;

    @SerializableField(value = "Pivot", desc = "in the space of this body")
    public Vec3 pivot = new Vec3();

    @SerializableField(value = "Connected Pivot", desc = "in the space of the connected body")
    public Vec3 connectedPivot = new Vec3();

    @SerializableField("Linear Lower Limit")
    public Vec3 linearLowerLimit = new Vec3();

    @SerializableField("Linear Upper Limit")
    public Vec3 linearUpperLimit = new Vec3();

    @SerializableField(value = "Angular Lower Limit", desc = "in radians")
    public Vec3 angularLowerLimit = new Vec3();

    @SerializableField(value = "Angular Upper Limit", desc = "in radians")
    public Vec3 angularUpperLimit = new Vec3();

    @SerializableField(value = "Springs", desc = "linear x, y, z then angular x, y, z")
    public boolean[] springs = new boolean[6];

    @SerializableField("Stiffness")
    public float stiffness = 10f;

    @SerializableField("Damping")
    public float damping = 1f;

    private GameObject owner;

    private Dof6SpringConstraint constraint;

    /**
     * @return the game object of the component, for tasks run by the game screen
     */
    public static GameObject getOwner(Dof6ConstraintComponent component) {
        return component.owner;
    }

    @Override
    public GameObject getGameObject() {
        return owner;
    }

    @Override
    public void init(GameObject gameObject) {
        this.owner = gameObject;
    }

    /**
     * Makes the constraint; without a rigid body on this game object there is none.
     */
    @Override
    public void start() {
        // The bodies are read in start rather than in init, so those created while game objects
        // initialize are already available.
        final RigidBody a = owner.rigidBody != null ? owner.rigidBody.getRigidBody() : null;
        if (a == null) {
            return;
        }
        // A null connected body, or one that has no body yet, leaves b null, which attaches the
        // constraint to the world.
        final RigidBody b = connectedBody != null ? connectedBody.getRigidBody() : null;
        // Each frame carries only a translation, so the constraint axes stay aligned with each
        // body's local axes; for example, a pivot of (0, 1, 0) anchors one unit above this body's
        // origin.
        final Transform frameInA = new Transform();
        frameInA.setPosition(pivot);
        final Transform frameInB = new Transform();
        frameInB.setPosition(connectedPivot);
        constraint = new Dof6SpringConstraint(a, b, frameInA, frameInB, true);
        constraint.setLinearLowerLimit(linearLowerLimit);
        constraint.setLinearUpperLimit(linearUpperLimit);
        constraint.setAngularLowerLimit(angularLowerLimit);
        constraint.setAngularUpperLimit(angularUpperLimit);
        for (int i = 0; i < 6; i++) {
            // A missing or short springs array counts as off for the absent entries: a two-entry
            // array can enable at most linear x and y.
            final boolean spring = springs != null && i < springs.length && springs[i];
            constraint.enableSpring(i, spring);
            if (spring) {
                constraint.setStiffness(i, stiffness);
                constraint.setDamping(i, damping);
            }
        }
        // The equilibrium is taken from the bodies' relative pose at this moment, so the springs
        // pull back toward where the bodies stand when start runs.
        constraint.setEquilibriumPoint();
    }

    @Override
    public void onActivate() {
        if (constraint != null) {
            // Adding is deferred because the bodies may not yet be in the world when this
            // component activates; the game screen runs the task after it synchronizes.
            owner.getGameScreen().invokeAfterSynchronize(new AddConstraintTask(this, constraint));
        }
    }

    @Override
    public void onDeactivate() {
        if (constraint != null) {
            owner.getGameScreen().getPhysic().removeConstraint(constraint);
        }
    }

    @Override
    public void onDestroy() {
        if (constraint != null) {
            final PhysicWorld world = owner.getGameScreen().getPhysic();
            world.removeConstraint(constraint);
            constraint.destroy();
            constraint = null;
        }
        owner = null;
    }
}
