package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.scene.ISceneTarget;

/**
 * Runs loading work in the loader GL context of the scene target when it has a running one, else
 * at once on the calling thread, which then must own the GL context of the given api.
 */
public final class LoaderGL {

	private LoaderGL() {
	}

	public static void loadInGLContext(IGLApi api, GLAction action) {
		ISceneTarget target = api.getSceneTarget();
		IGLLoaderContext loader = target != null ? target.getLoaderContext() : null;
		if (loader != null && loader.isRunning()) {
			loader.runInGLContext(action);
		} else {
			action.run(api);
		}
	}
}
