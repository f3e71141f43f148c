package com.ixledex.opengl.android;

import android.opengl.GLSurfaceView;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.android.SceneTarget_android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import collada.GLES20Wrapper;

/**
 * The GL api of the Android scene target: OpenGL ES 2.0 through {@link GLES20Wrapper}. The render
 * thread and the loader thread each get their own wrapper; the loader's shares the GL objects of
 * the render one.
 */
public final class AndroidApi implements IGLApi {
	/** The OpenGL ES version times ten that the wrapper implements. */
	private static final int GLES_VERSION = 20;

	private final SceneTarget_android sceneTarget;
	private final GLES20Wrapper gl;
	private volatile GLES20Wrapper loaderGL;

	/**
	 * The render EGL context when a loader context shares its objects, else null; set by
	 * {@link #update()} on the render thread.
	 */
	public EGLContext sharedContext;

	public AndroidApi(SceneTarget_android sceneTarget, GLSurfaceView glSurface) {
		this.sceneTarget = sceneTarget;
		this.gl = new GLES20Wrapper(null);
		// the default context factory creates an OpenGL ES 1 context unless told otherwise
		glSurface.setEGLContextClientVersion(GLES_VERSION / 10);
	}

	/** @return the OpenGL ES version times ten, e.g. 20 */
	public int getGLEsVersion() {
		return GLES_VERSION;
	}

	/** @return the wrapper of the loader thread when called there, else the one of the render thread */
	@Override
	public IGL getGL() {
		if (LoaderLoop.isCurrentThread()) {
			GLES20Wrapper l = loaderGL;
			if (l == null) {
				synchronized (this) {
					if (loaderGL == null)
						loaderGL = new GLES20Wrapper(gl.getGLc());
					l = loaderGL;
				}
			}
			return l;
		}
		return gl;
	}

	@Override
	public ISceneTarget getSceneTarget() {
		return sceneTarget;
	}

	/**
	 * Called on the render thread before each frame and on surface creation: notes the current
	 * EGL context when a loader context shares it, and advances the frame timer.
	 */
	public void update() {
		if (SceneTarget_android.loaderContext(sceneTarget) != null) {
			sharedContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
		} else {
			sharedContext = null;
		}
		sceneTarget.getRenderLoop().update();
	}
}
