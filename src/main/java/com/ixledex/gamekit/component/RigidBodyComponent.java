/*
 * Holds body settings that start copies onto the RigidBody made by the game object's collision
 * component, so that body must exist before this component starts; without it, start does nothing.
 * Constraint components also find the bodies they join through getRigidBody. Mass is not applied
 * in start; in this class only isDynamic reads it.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.RigidBody;

/**
 * Makes the collision of its game object a rigid body moved by the simulation; the body itself is
 * made by the collision component, with the mass given here.
 */
public final class RigidBodyComponent implements IComponent {

    /**
     * Zero mass, like kinematic, makes isDynamic return false.
     */
    @SerializableField(value = "Mass", desc = "0 for a static body")
    public float mass = 1f;

    @SerializableField("Friction")
    public float friction = 0.5f;

    @SerializableField("Linear Damping")
    public float linearDamping;

    @SerializableField("Angular Damping")
    public float angularDamping;

    @SerializableField(value = "Kinematic", desc = "moved by its game object, not by the simulation")
    public boolean kinematic;

    private GameObject gameObject;

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    /**
     * Applies the settings to the body of the collision component.
     */
    @Override
    public void start() {
        final RigidBody body = getRigidBody();
        if (body == null) {
            return;
        }
        body.setFriction(friction);
        body.setLinearDamping(linearDamping);
        body.setAngularDamping(angularDamping);
        // Kinematic is only ever switched on here; false leaves the body's own setting unchanged.
        if (kinematic) {
            body.setKinematic(true);
        }
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void onDestroy() {
        gameObject = null;
    }

    /**
     * @return the rigid body made by the collision component of the game object, or null
     */
    public RigidBody getRigidBody() {
        // Gives null before init, after onDestroy, or while the collision component has no object;
        // a collision object that is not a RigidBody also gives null.
        if (gameObject == null || gameObject.collision == null) {
            return null;
        }
        final CollisionObject collisionObject = gameObject.collision.getCollisionObject();
        return collisionObject instanceof RigidBody ? (RigidBody) collisionObject : null;
    }

    /**
     * @return true when the simulation moves the body
     */
    public boolean isDynamic() {
        // Example: mass 1 and not kinematic gives true, while mass 0 or a kinematic body gives
        // false.
        return !kinematic && mass != 0f;
    }
}
