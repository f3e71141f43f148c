/*
 * Draws content using the view state of the SceneView passed in.
 */
package com.ixledex.scene;

import com.ixledex.opengl.IGLApi;

/**
 * Something drawn into a {@link SceneView}.
 */
public interface ISceneViewRenderable {

	void render(IGLApi gl, SceneView sceneView);
}
