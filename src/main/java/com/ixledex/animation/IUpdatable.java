package com.ixledex.animation;

/**
 * Something that advances with time.
 */
public interface IUpdatable {

    /**
     * Advances the object by the given delta time.
     *
     * @param delta The elapsed time since the last update.
     * @return True if the update changed the object.
     */
    boolean update(long delta);
}
