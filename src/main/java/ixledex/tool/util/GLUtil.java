/*
 * Static helpers that link models and cameras to a GL context: freeing or context-invalidating a
 * model together with its assets, and loading a scene's modelview matrix into the GL state,
 * optionally after setting the projection for picking.
 */
package ixledex.tool.util;

import com.ixledex.camera.IViewable;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

public final class GLUtil {
	private GLUtil() {
	}

	public static void unloadModel(IGLApi api, final Model model) {
		model.destroy(api);
		model.assets.destroy(api);
		model.assets.destroy(api, true);
	}

	public static void onContextLost(final Model model) {
		model.assets.onContextLost();
		model.assets.onContextLost(model);
	}

	public static void setCamera(IGL gl, SceneView scene, IViewable camera) {
		Mat4x4 mat = scene.getModelview().getMatrix();
		// The camera writes its look-at into the scene's modelview matrix, which is then copied
		// into the GL state.
		camera.getLookAt(mat);
		gl.getGLc().getModelview().set(mat);
	}

	public static void setCameraForPicking(IGL gl, SceneView scene) {
		scene.getView().setProjection(gl);
		Mat4x4 mat = scene.getModelview().getMatrix();
		gl.getGLc().getModelview().set(mat);
	}
}
