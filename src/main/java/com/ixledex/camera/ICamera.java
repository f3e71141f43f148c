package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.scene.SceneView;

/**
 * Camera whose view can be set and updated.
 */
public interface ICamera extends IViewable {

    /**
     * Alter the view of this ICamera
     *
     * @param newLookAt the new view matrix
     */
    void setLookAt(Mat4x4 newLookAt);

    /**
     * Update this camera.
     *
     * @param view the scene view
     * @param timeMillis the current time in milliseconds
     */
    void update(SceneView view, long timeMillis);
}
