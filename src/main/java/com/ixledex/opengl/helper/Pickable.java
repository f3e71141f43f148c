package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.util.Set;

/**
 * Something whose objects can be picked on screen by a {@link Picker}.
 */
public interface Pickable {

	/**
	 * @param area the picked area in window pixels
	 * @return whether this pickable wants to pick for the event
	 */
	boolean pickEvent(IGLApi gl, PickingEvent event, Area area);

	/** Draws the pickable objects, each in the color {@link Picker#getColorId(Object)} gives for it. */
	void renderObjects(IGLApi gl, SceneView sceneView, Picker picker);

	/**
	 * Called with what was found in the area.
	 *
	 * @param picked the object nearest to the area's origin
	 * @param all every object found in the area
	 */
	void processPicked(IGLApi gl, PickingEvent event, Area area, Object picked, Set<Object> all);

	/** Called when nothing was found in the area. */
	void pickMissed(IGLApi gl, PickingEvent event, Area area);
}
