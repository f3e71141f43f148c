/*
 * Abstract base for script components. It holds the owning game object and an enabled flag, and
 * supplies empty hooks for init, start, activation, input and three update phases. The final
 * init(GameObject) binds the owner once and then calls the no-argument init hook. onDestroy clears
 * the owner. getService only returns services that the subclass's RequireService annotation lists.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.IService;
import com.ixledex.gamekit.annotation.RequireService;
import com.ixledex.io.input.IInput;

import java.util.Arrays;

/**
 * Script component with default empty methods.
 */
public abstract class ScriptComponent implements IComponent {

    private GameObject gameObject;

    private boolean enabled;

    public ScriptComponent() {
        enabled = true;
    }

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    /**
     * Get required service by class annotation
     */
    public final <T extends IService> T getService(Class<T> cls) {
        // getClass() is the concrete subclass, so the annotation is looked up on it rather than on
        // ScriptComponent.
        final RequireService requireService = getClass().getAnnotation(RequireService.class);

        if (requireService == null || !Arrays.asList(requireService.value()).contains(cls)) {
            throw new IllegalArgumentException("Must require by annotation");
        }

        // Needs the owner. Before init, or after onDestroy nulls gameObject, this chain throws
        // NullPointerException.
        return gameObject.getGameScreen().getGame().getService(cls);
    }

    public void init() {

    }

    @Override
    public final void init(GameObject gameObject) {
        // A second bind throws. After onDestroy the field is null again, so init may run once
        // more.
        if (this.gameObject != null) {
            throw new IllegalStateException();
        }
        this.gameObject = gameObject;
        init();
    }

    public boolean isEnabled() {
        return enabled;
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

    public void processInputs(IInput input) {

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void start() {

    }

    public void update(long deltaTime) {

    }

    public void updateEnd(long deltaTime) {

    }

    public void updateStep(long deltaTime) {

    }
}
