/*
 * Sets the lifecycle every component follows: serialized fields are filled first, init binds the
 * owner, start runs once all sibling components are bound, and activation calls may come and go
 * before onDestroy ends it.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * A part of a game object. Its public fields marked with
 * {@link com.ixledex.gamekit.annotation.SerializableField} are set before init; the game then calls
 * init, start, onActivate and onDeactivate as the object changes state, and onDestroy at the end.
 */
public interface IComponent {

    /**
     * @return the game object given to init, or null before init
     */
    public GameObject getGameObject();

    /**
     * Binds the component to its game object, once all fields are set.
     */
    public void init(GameObject gameObject);

    /**
     * Called after every component of the game object has been initialized.
     */
    public void start();

    /**
     * Components here that own physic objects add them to the world in this call, and others leave
     * it empty.
     */
    public void onActivate();

    public void onDeactivate();

    /**
     * The implementations shown clear their game object here, so getGameObject returns null
     * afterwards.
     */
    public void onDestroy();
}
