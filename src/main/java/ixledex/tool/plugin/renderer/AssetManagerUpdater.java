/*
 * Queues pending texture and shader loads from an AssetManager to the GL thread through the tool,
 * and frees unreferenced GPU assets. update checks each store and queues at most one load task per
 * store. A task that loads one or more items dispatches a load event through the tool, so
 * listeners learn of new textures or shaders. destroyUnreferenced frees models and material
 * shaders when those stores exist, then shaders and textures.
 */
package ixledex.tool.plugin.renderer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnShaderLoadEvent;
import ixledex.tool.plugin.event.OnTextureLoadEvent;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

public class AssetManagerUpdater {
	private final PluginTool tool;
	
	public AssetManagerUpdater(PluginTool tool) {
		this.tool = tool;
	}

	/**
	 * Check list if there are elements waiting for being loaded.
	 * 
	 * @param gl          GL context for loading resources to GPU.
	 * @param assets      Assets of the current context.
	 */
	public void update(IGLApi gl, AssetManager assets) {
		if(assets == null)
			return;
		IGL api = gl.getGL();
		
		// Textures
		if(assets.textures.hasPendingLoading()) {
			tool.loadInGLThread(gl, (gl2) -> {
				if(assets.textures.load(gl
					) > 0)
					tool.dispatchEvent(new OnTextureLoadEvent());
				});
		}

		// Shaders
		if(assets.shaders.hasPendingLoading()) {
			tool.loadInGLThread(gl, (gl2) -> {
				int shaderProgramPipeline;

				// The shader loader gets 1 when the fixed pipeline is supported and -1 otherwise;
				// this check runs inside the queued task.
				if(api.isSupported(GLApiExt.fixedPipeline))
					shaderProgramPipeline = 1;
				else
					shaderProgramPipeline = -1;

				if(assets.shaders.load(gl, shaderProgramPipeline) > 0)
					tool.dispatchEvent(new OnShaderLoadEvent());
			});
		}
	}
	
	public void destroyUnreferenced(IGLApi gl, AssetManager assets) {
		if(assets.models != null)
			assets.models.destroyUnreferenced(gl);
		if(assets.materials != null)
			assets.materials.destroyUnreferencedShader();
		assets.shaders.destroyUnreferenced(gl);
		assets.textures.destroyUnreferenced(gl);
	}
}
