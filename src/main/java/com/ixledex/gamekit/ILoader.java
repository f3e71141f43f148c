package com.ixledex.gamekit;

/**
 * Fills a game screen when the game switches to it.
 */
public interface ILoader<T> {

    /**
     * Called once when the screen becomes the current screen, before its first update.
     */
    public void load(T screen);
}
