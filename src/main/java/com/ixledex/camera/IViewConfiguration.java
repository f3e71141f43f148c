package com.ixledex.camera;

/**
 * Configuration of a view.
 */
public interface IViewConfiguration {

    /**
     * Test whether the Z axis points up.
     *
     * @return true if Z is up
     */
    public boolean isZUp();
}
