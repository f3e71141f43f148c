package com.ixledex.pipeline;

import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * The geometries a {@link Pipeline} draws with its {@link Command.Type#Draw} commands.
 */
public interface IPipelineRenderable {

	/**
	 * Draws the named geometry.
	 *
	 * @param renderer the started renderer to draw with
	 * @return false when there is no geometry of that name
	 */
	boolean render(Renderer renderer, SceneView sceneView, String geometry);
}
