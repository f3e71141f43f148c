/*
 * Contract for a light that can be culled: it reports its kind and whether it is active, pushes
 * single properties into a receiver, and refreshes its view-dependent values through updateToView
 * before those are read.
 */
package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.visibility.ICullable;

/**
 * A light of a scene.
 */
public interface ILight extends ICullable {

	LightType getLightType();

	/**
	 * Hands one property to the receiver.
	 *
	 * @return false when the light does not have the property or the receiver refuses it.
	 */
	boolean getProperty(ILightPropertyReceiver receiver, LightProperty property);

	/**
	 * True when the light lights the scene: it is on and not culled.
	 */
	boolean isLightActive();

	/**
	 * Updates the properties that depend on the view (modelview space positions).
	 */
	void updateToView(View view);
}
