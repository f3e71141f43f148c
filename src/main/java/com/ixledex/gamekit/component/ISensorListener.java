/*
 * A pair of callbacks for sensor overlap; onEnter and onExit each receive the other game object
 * involved.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * A component told when another game object enters or leaves the sensor of its game object.
 */
public interface ISensorListener {

    public void onEnter(GameObject gameObject);

    public void onExit(GameObject gameObject);
}
