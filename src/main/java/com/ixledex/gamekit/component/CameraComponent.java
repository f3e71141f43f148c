/*
 * Acts as a scene camera driven by a game object. Reading the view builds a matrix from the
 * object's world transform, and writing a view moves the object, so the camera and the object
 * always share one pose. Each update copies the serialized field of view and clip planes into the
 * perspective projection of the scene view.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Range;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.scene.SceneView;

/**
 * A camera placed by its game object: it looks from the world position of the object along its
 * orientation, with its own perspective.
 */
public final class CameraComponent implements IComponent, ICamera {

    @SerializableField(value = "Field of view", desc = "vertical, in degrees")
    @Range(min = 1, max = 179)
    public float fov = 45f;

    @SerializableField("Near")
    public float zNear = 0.1f;

    @SerializableField("Far")
    public float zFar = 1000f;

    private GameObject gameObject;

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public void start() {

    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void onDestroy() {
        gameObject = null;
    }

    @Override
    public Mat4x4 getLookAt(Mat4x4 result) {
        final Transform t = gameObject.getWorldTransform(new Transform());
        // the view is built from position and rotation only
        t.setScale(null);
        return t.getLookAtMatrix(result);
    }

    /**
     * Moves the game object to the given view.
     */
    @Override
    public void setLookAt(Mat4x4 newLookAt) {
        final Transform t = new Transform();
        // The view matrix is turned back into a transform before it is applied, so the object
        // takes the camera pose in world space.
        t.setLookAtMatrix(newLookAt);
        gameObject.setWorldTransform(t);
    }

    /**
     * Applies the perspective of this camera to the view.
     */
    @Override
    public void update(SceneView view, long timeMillis) {
        // The perspective is written on every update rather than once, so a field of view or clip
        // plane changed in the editor or by a script applies on the next frame.
        final PerspectiveProjection perspective = view.getProjection().getPerspective();
        perspective.setFovY(fov);
        perspective.setZNear(zNear);
        perspective.setZFar(zFar);
    }
}
