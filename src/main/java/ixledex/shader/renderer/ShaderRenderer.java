/*
 * Per-update hook that lets the shared AssetManagerUpdater process the Context's asset manager
 * with the given OpenGL API. The manager is fetched from the Context on each call.
 */
package ixledex.shader.renderer;

import ixledex.shader.Context;
import ixledex.tool.plugin.renderer.AssetManagerUpdater;

import com.ixledex.opengl.IGLApi;

public class ShaderRenderer {

	private final Context context;
	private final AssetManagerUpdater assetManagerUpdater;

	public ShaderRenderer(Context context, AssetManagerUpdater assetManagerUpdater) {
		this.context = context;
		this.assetManagerUpdater = assetManagerUpdater;
	}

	public void update(IGLApi opengl) {
		assetManagerUpdater.update(opengl, context.getAssets());
	}
}
