/*
 * Implements IPipelineRenderable by looking up a delegate by geometry name. A name with no
 * delegate returns false, so Pipeline leaves its render flag unchanged for that Draw command.
 */
package com.ixledex.pipeline;

import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

import java.util.HashMap;

/**
 * A pipeline renderable whose geometries are drawn by delegates registered by name.
 */
public final class DelegatePipelineRenderable implements IPipelineRenderable {

	/** Draws one geometry. */
	@FunctionalInterface
	public interface GeometryRenderable {
		void render(Renderer renderer, SceneView sceneView);
	}

	private final HashMap<String, GeometryRenderable> renderables = new HashMap<>();

	/** Sets the delegate of the named geometry, replacing the one it had. */
	public void addRenderable(String geometry, GeometryRenderable renderable) {
		// A null delegate stored here makes render return false for that name, the same as an
		// unknown name.
		renderables.put(geometry, renderable);
	}

	@Override
	public boolean render(Renderer renderer, SceneView sceneView, String geometry) {
		GeometryRenderable renderable = renderables.get(geometry);
		if (renderable == null)
			return false;
		renderable.render(renderer, sceneView);
		return true;
	}
}
