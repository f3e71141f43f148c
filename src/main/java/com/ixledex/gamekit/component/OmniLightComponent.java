/*
 * Wraps a serialized Light and exposes it as a light component, passing every light and culling
 * query straight to it. The only added state is a homogeneous position that updatePosition fills
 * from the translation of the game object's world transform when the object is ready, and resets
 * to the origin otherwise. start, onDestroy and each updateToView call updatePosition, so the
 * light follows its object frame by frame.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.Light;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.IVolume;

/**
 * A point light that shines in every direction from its game object. While the game object runs,
 * the light sits at the world position of the object; otherwise at the origin of the object, which
 * the edit view draws with the transform of the object.
 */
public final class OmniLightComponent implements ILightComponent {

    @SerializableField("Light")
    public Light light = new Light();

    private GameObject gameObject;

    /**
     * Reused on every update instead of being reallocated; every write sets w to 1.
     */
    private final Vec4 position = new Vec4(0f, 0f, 0f, 1f);

    /**
     * If the light field is replaced after construction, the new Light keeps its own position
     * until updatePosition first runs.
     */
    public OmniLightComponent() {
        // a point light at the origin of the game object until it runs
        light.setPositionOrDirection(position);
    }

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
        updatePosition();
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void onDestroy() {
        // The game object is cleared first so that updatePosition takes its else branch and
        // returns the light to the origin.
        gameObject = null;
        updatePosition();
    }

    /**
     * Moves the light to its game object.
     */
    public void updatePosition() {
        // isReady guards the world transform; before the object is ready, or after onDestroy, the
        // position is the origin.
        if (gameObject != null && gameObject.isReady()) {
            // Only the translation of the world transform is taken; its rotation and scale are not
            // used.
            final Vec3 p = gameObject.getWorldTransform(new Transform()).getPosition(new Vec3());
            position.set(p.x, p.y, p.z, 1f);
        } else {
            position.set(0f, 0f, 0f, 1f);
        }
        light.setPositionOrDirection(position);
    }

    @Override
    public LightType getLightType() {
        return light.getLightType();
    }

    @Override
    public boolean getProperty(ILightPropertyReceiver receiver, LightProperty property) {
        return light.getProperty(receiver, property);
    }

    @Override
    public boolean isLightActive() {
        return light.isLightActive();
    }

    @Override
    public void updateToView(View view) {
        // The position is refreshed before the light is updated to the view, so the view uses this
        // frame's position.
        updatePosition();
        light.updateToView(view);
    }

    @Override
    public IVolume<?> getVolume(int options) {
        return light.getVolume(options);
    }

    @Override
    public boolean isCulled() {
        return light.isCulled();
    }

    @Override
    public boolean isVisible() {
        return light.isVisible();
    }

    @Override
    public void setCulled(boolean culled) {
        light.setCulled(culled);
    }
}
