package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.ISceneTarget;

/**
 * Interface for common Application properties that are independent of the type of rendering platform
 */

public interface IApplication {

    /**
     * Destroy the application.
     */
    public void destroy();

    /**
     * Exit the application.
     */
    public void exit();

    /**
     * Retrieve a location for the application window, from the top-left of the screen.
     *
     * @return A location
     */
    public Point getAppLocation();

    /**
     * Retrieve a size for the application window
     *
     * @return A size
     */
    public Size getAppSize();

    /**
     * Get the scene target of this application.
     *
     * @return the scene target
     */
    public ISceneTarget getSceneTarget();

    /**
     * Position the application window, from the top-left of the screen.
     *
     * @param value the new location
     */
    public void setAppLocation(Point value);

    /**
     * Define a size for the application window
     *
     * @param newSize A size
     */
    public void setAppSize(Size newSize);

    /**
     * Set the title text for the application window.
     *
     * @param value the new title
     */
    public void setTitle(String value);
}
