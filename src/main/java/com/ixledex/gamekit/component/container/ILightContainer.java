/*
 * Lets one component contribute several lights, unlike ILightComponent, which is itself one light.
 */
package com.ixledex.gamekit.component.container;

import com.ixledex.light.ILight;

/**
 * A component that holds lights of the scene.
 */
public interface ILightContainer {

    public Iterable<? extends ILight> getLights();
}
