/*
 * Unchecked wrapper that GameObject.log hands to Game.onException. Its message is the object's
 * name, or null when no object is given, and the cause is kept.
 */
package com.ixledex.gamekit;

/**
 * Wraps an error thrown by a component, naming the game object the component belongs to.
 */
public class GameObjectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The game object whose component failed.
     */
    public final GameObject gameObject;

    public GameObjectException(GameObject gameObject, Throwable cause) {
        super(gameObject != null ? gameObject.getName() : null, cause);
        this.gameObject = gameObject;
    }
}
