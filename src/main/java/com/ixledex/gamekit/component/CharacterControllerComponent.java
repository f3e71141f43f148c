/*
 * Gives a game object a kinematic capsule body that the physic world drives through the controller
 * callbacks. init builds the shape and the body, activation registers this component as a
 * controller, and every preStep copies the object's world transform onto the body, so the
 * simulation sees it where the game placed it. onDestroy releases the controller, then the body,
 * then the shape, before it drops the game object.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.IController;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * The collision of a character: an upright capsule that follows its game object and pushes the
 * bodies of the simulation. The capsule is height tall overall; its lower sphere is centred on the
 * origin of the game object.
 */
public final class CharacterControllerComponent implements ICollisionComponent, IController {

    @SerializableField("Radius")
    public float radius = 0.5f;

    @SerializableField(value = "Height", desc = "overall height of the capsule")
    public float height = 2f;

    private GameObject gameObject;

    private CollisionShape shape;

    private RigidBody body;

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public CollisionObject getCollisionObject() {
        return body;
    }

    @Override
    public void init(GameObject gameObject) {
        this.gameObject = gameObject;
        final PhysicWorld world = gameObject.getGameScreen().getPhysic();
        // The straight part of the capsule is the height less both half spheres. Example: height 2
        // and radius 0.5 give a straight part of 1; a height below twice the radius clamps to 0,
        // which leaves a sphere.
        final float straight = MathFunc.max(height - radius * 2, 0);
        shape = world.createCapsuleCollisionShape(radius, straight);
        // the capsule shape is centred on its origin; the origin of the game object is the centre
        // of the lower half sphere, as the world editor draws the controller
        final Transform local = new Transform();
        // With a straight part of 1, the shape centre sits 0.5 above the object origin, which puts
        // the lower sphere's centre on that origin.
        local.setPosition(new Vec3(0, straight * 0.5f, 0));
        shape.setTransform(local);
        // A mass of 0 plus the kinematic flag makes the body move only when code sets its
        // transform. The user object lets CollisionShapeComponent sensors map an overlapping body
        // back to this game object.
        body = world.createRigidBody(shape, gameObject.getWorldTransform(new Transform()), 0f);
        body.setKinematic(true);
        body.setUserObject(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void onActivate() {
        if (body != null) {
            gameObject.getGameScreen().getPhysic().addController(this);
        }
    }

    @Override
    public void onDeactivate() {
        if (body != null) {
            gameObject.getGameScreen().getPhysic().removeController(this);
        }
    }

    @Override
    public void onDestroy() {
        if (body != null) {
            final PhysicWorld world = gameObject.getGameScreen().getPhysic();
            world.removeController(this);
            world.destroyCollisionObject(body);
            body = null;
        }
        if (shape != null) {
            shape.destroy();
            shape = null;
        }
        gameObject = null;
    }

    @Override
    public void add(PhysicWorld world) {
        world.addCollisionObject(body);
    }

    @Override
    public boolean remove(PhysicWorld world) {
        world.removeConstraints(body);
        return world.removeCollisionObject(body);
    }

    /**
     * Before a simulation step the capsule is placed at its game object.
     */
    public void preStep() {
        if (body != null) {
            body.setTransform(gameObject.getWorldTransform(new Transform()));
        }
    }
}
