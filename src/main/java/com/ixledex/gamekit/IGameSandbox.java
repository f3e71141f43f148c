package com.ixledex.gamekit;

/**
 * The host a game runs in, for example the world editor: it decides how the game draws and receives
 * the game's errors and its exit.
 */
public interface IGameSandbox {

    /**
     * @return true when the game clears the color and depth buffers before it draws
     */
    public boolean isClearBuffers();

    /**
     * @return true when the game views the scene through the camera of its screen
     */
    public boolean isUseCamera();

    /**
     * Receives an error thrown while the game updates.
     */
    public void onException(Throwable t);

    /**
     * Called once the game has ended after an exit request.
     */
    public void exit();
}
