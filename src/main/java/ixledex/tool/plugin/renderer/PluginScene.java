package ixledex.tool.plugin.renderer;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;

/**
 * This class extends the regular {@link Scene} class. It introduces
 * the {@link PluginTool} class and passes the render instruction to {@link PluginSceneView}.
 */
public class PluginScene extends Scene {
	/**
	 * Created by the scene itself, so the tool lives exactly as long as the scene.
	 */
	private final PluginTool tool;

	public PluginTool getTool() {
		return tool;
	}

	/**
	 * Only constructs tool.
	 */
	public PluginScene(ISceneTarget target) {
		super(target);
		
		tool = new PluginTool(this);
	}

	@Override
	public void reshape(IGLApi gl, Viewport viewport) {
		super.reshape(gl, viewport);
		// The tool view recomputes its projection ratio after the base viewport update.
		tool.getSceneView().reshape(gl);
	}

	@Override
	public void onContextLost(IGLApi gl) {
		super.onContextLost(gl);
		tool.getSceneView().onContextLost(gl);
	}

	@Override
	public void init(IGLApi gl) {
		super.init(gl);
		tool.getSceneView().init(gl);
		// Routes the main scene view's rendering through the tool view; must follow tool view
		// init.
		getSceneView().setRenderable(tool.getSceneView());
	}
}
