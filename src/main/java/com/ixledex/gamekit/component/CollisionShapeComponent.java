/*
 * Owns one collision object for its game object over its lifecycle: init creates a ghost or a
 * rigid body, activation adds it to the physic world, deactivation removes it, and destroy frees
 * it. preStep pushes the object's transform into physics before a step. postStep pulls a dynamic
 * body's pose back after the step and compares a sensor's overlaps with the previous ones. The
 * inside set is the only state kept between steps; it drives the enter and exit callbacks and is
 * emptied on deactivation, so every enter is matched by an exit.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.GhostObject;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.util.Array;

import java.util.HashSet;

/**
 * Puts a collision shape of its game object into the physic world of the game screen.
 * <p>
 * Without a {@link RigidBodyComponent} the object is static (mass 0); with one, the rigid body gets
 * its mass. A sensor is a ghost object: it does not collide, and tells the {@link ISensorListener}
 * components of its game object which game objects enter and leave it. Dynamic bodies move their
 * game object; every other collision object follows its game object. Physics ignores scale.
 */
public final class CollisionShapeComponent implements ICollisionComponent {

    @SerializableField(value = "Shape", desc = "edited in the collision studio")
    public CollisionShape shape;

    @SerializableField(value = "Sensor", desc = "reports the objects that enter or leave it, without colliding")
    public boolean sensor;

    private GameObject gameObject;

    private CollisionObject collisionObject;

    /**
     * The game objects inside the sensor after the last step.
     */
    private final HashSet<GameObject> inside = new HashSet<>();

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public CollisionObject getCollisionObject() {
        return collisionObject;
    }

    /**
     * Creates the collision object, so that every body exists when the components start.
     */
    @Override
    public void init(GameObject gameObject) {
        this.gameObject = gameObject;
        // Without a shape, no collision object exists and every later method skips physics, so the
        // component does nothing.
        if (shape == null) {
            return;
        }
        final PhysicWorld world = gameObject.getGameScreen().getPhysic();
        final Transform t = gameObject.getWorldTransform(new Transform());
        if (sensor) {
            final GhostObject ghost = world.createGhostObject(shape);
            // OR-ing in the flag keeps the ghost's other collision flags and makes it report
            // overlaps without pushing anything.
            ghost.setCollisionFlags(ghost.getCollisionFlags() | CollisionObject.CF_NO_CONTACT_RESPONSE);
            ghost.setTransform(t);
            collisionObject = ghost;
        } else {
            final RigidBodyComponent rigidBody = gameObject.rigidBody;
            // The mass is fixed here, so the rigid body component must already be on the game
            // object when init runs. With no such component, or a kinematic one, the mass is 0 and
            // the body is static to the solver.
            final float mass = rigidBody != null && !rigidBody.kinematic ? rigidBody.mass : 0f;
            collisionObject = world.createRigidBody(shape, t, mass);
        }
        collisionObject.setUserObject(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void onActivate() {
        if (collisionObject != null) {
            getWorld().addCollisionObject(collisionObject);
        }
    }

    @Override
    public void onDeactivate() {
        if (collisionObject != null) {
            final PhysicWorld world = getWorld();
            // Constraints are removed before the body, so none is left pointing at a body that is
            // outside the world.
            world.removeConstraints(collisionObject);
            world.removeCollisionObject(collisionObject);
        }
        // Reporting exits here pairs every earlier enter with an exit, so listeners see the sensor
        // as empty while the object is inactive.
        exitAll();
    }

    @Override
    public void onDestroy() {
        if (collisionObject != null) {
            final PhysicWorld world = getWorld();
            world.removeConstraints(collisionObject);
            world.destroyCollisionObject(collisionObject);
            collisionObject = null;
        }
        inside.clear();
        gameObject = null;
    }

    private PhysicWorld getWorld() {
        return gameObject.getGameScreen().getPhysic();
    }

    /**
     * @return true when the simulation moves the game object
     */
    private boolean isDynamic() {
        final RigidBodyComponent rigidBody = gameObject.rigidBody;
        // A sensor is a GhostObject and never a RigidBody, so it is never dynamic, even when the
        // game object has a rigid body component.
        return collisionObject instanceof RigidBody && rigidBody != null && rigidBody.isDynamic();
    }

    /**
     * Before a simulation step: every collision object that the simulation does not move is placed
     * at its game object.
     */
    public void preStep() {
        if (collisionObject != null && !isDynamic()) {
            collisionObject.setTransform(gameObject.getWorldTransform(new Transform()));
        }
    }

    /**
     * After a simulation step: a dynamic body moves its game object, keeping the object's scale,
     * and a sensor reports the game objects that entered or left it.
     */
    public void postStep() {
        if (collisionObject == null) {
            return;
        }
        if (isDynamic()) {
            final Transform current = gameObject.getWorldTransform(new Transform());
            final Transform t = collisionObject.getTransform(new Transform());
            // Physics carries no scale, so the object's current scale is put back onto the
            // simulated pose. Example: a crate scaled 2 keeps scale 2 after every step, while its
            // position and rotation come from the body.
            if (current.hasScale()) {
                t.setScale(current.getScale(new Vec3()));
            }
            gameObject.setWorldTransform(t);
        }
        if (sensor) {
            updateSensor();
        }
    }

    private void updateSensor() {
        final Array<CollisionObject> overlapping = new Array<>();
        ((GhostObject) collisionObject).getOverlappingObjects(overlapping);
        final HashSet<GameObject> now = new HashSet<>();
        // Overlaps are mapped to game objects through the user object set at init. Several shapes
        // of one game object therefore count once, and the sensor's own object and bodies with no
        // component owner are ignored.
        for (CollisionObject o : overlapping) {
            final Object owner = o.getUserObject();
            if (owner instanceof IComponent) {
                final GameObject other = ((IComponent) owner).getGameObject();
                if (other != null && other != gameObject) {
                    now.add(other);
                }
            }
        }
        // HashSet.add returns false for an object already inside, so enter fires only on the step
        // where an object first appears.
        for (GameObject other : now) {
            if (inside.add(other)) {
                notifySensor(other, true);
            }
        }
        // Looping over a copy lets entries be removed during the loop without a
        // ConcurrentModificationException.
        for (GameObject other : inside.toArray(new GameObject[inside.size()])) {
            if (!now.contains(other)) {
                inside.remove(other);
                notifySensor(other, false);
            }
        }
    }

    private void exitAll() {
        for (GameObject other : inside.toArray(new GameObject[inside.size()])) {
            inside.remove(other);
            notifySensor(other, false);
        }
    }

    private void notifySensor(GameObject other, boolean enter) {
        final Array<ISensorListener> listeners = new Array<>();
        gameObject.getComponentsFromInterface(ISensorListener.class, listeners);
        for (ISensorListener listener : listeners) {
            try {
                if (enter) {
                    listener.onEnter(other);
                } else {
                    listener.onExit(other);
                }
            } catch (Throwable t) {
                // A listener that throws is logged, and the remaining listeners still receive the
                // event.
                gameObject.log(t);
            }
        }
    }
}
