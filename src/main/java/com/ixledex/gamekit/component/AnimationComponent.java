/*
 * Feeds asynchronously loading motions into the model of its game object's renderable, polling on
 * every update. start sizes one flag per motion, so update does nothing before start or after
 * onDestroy. Each motion goes into the model at most once, and the first one to arrive becomes the
 * playing animation.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;

/**
 * Puts motions into the model of its game object as they finish loading; the first motion that
 * loads is played.
 */
public final class AnimationComponent implements IComponent {

    @SerializableField("Motions")
    public AsyncMotion[] motions;

    private GameObject gameObject;

    /**
     * One flag per motion, set once the motion is in the model.
     */
    private boolean[] loaded;

    private boolean playing;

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
        // A null motions array leaves loaded null, which makes update a no-op until start runs
        // again with motions set.
        loaded = motions != null ? new boolean[motions.length] : null;
        playing = false;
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
        loaded = null;
    }

    /**
     * Loads the motions that became ready into the model, once the model itself is loaded.
     */
    public void update(long deltaTime) {
        // The renderable or its model may still be missing or loading, so the update waits for a
        // later frame.
        if (loaded == null || gameObject == null || !(gameObject.renderable instanceof ModelComponent)) {
            return;
        }
        final ModelComponent modelComponent = (ModelComponent) gameObject.renderable;
        final Model model = modelComponent.modelInstance != null ? modelComponent.modelInstance.getModelIfLoaded() : null;
        if (model == null) {
            return;
        }
        for (int i = 0; i < loaded.length; i++) {
            // Null slots are skipped but stay unflagged, so they are checked again on every
            // update.
            if (loaded[i] || motions[i] == null) {
                continue;
            }
            final Motion motion = motions[i].getIfLoaded();
            if (motion != null) {
                motion.load(model);
                loaded[i] = true;
                // Example: with three motions where the third finishes loading first, the third
                // plays and the first two are only added to the model.
                if (!playing) {
                    model.getAnimationContext().setAnimation(motion.animation);
                    playing = true;
                }
            }
        }
    }
}
