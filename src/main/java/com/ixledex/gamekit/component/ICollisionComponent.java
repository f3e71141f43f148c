package com.ixledex.gamekit.component;

import com.ixledex.physics.CollisionObject;

/**
 * The collision of a game object; a game object has at most one.
 */
public interface ICollisionComponent extends IComponent {

    /**
     * @return the object in the physic world, or null while the game object is not started
     */
    public CollisionObject getCollisionObject();
}
