package com.ixledex.camera;

/**
 * Camera that can be activated or deactivated.
 */
public interface IActivableCamera extends ICamera {

    /**
     * Test whether the ICamera is active
     *
     * @return The state of activation
     */
    boolean isActive();

    /**
     * Define the state of this ICamera activation
     *
     * @param newActiveState True to activate the camera
     */
    void setActive(boolean newActiveState);
}
