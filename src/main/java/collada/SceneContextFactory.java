/*
 * GLSurfaceView calls createContext and destroyContext on this factory. The loader context lives
 * on the target through SceneTarget_android's static accessors, so the target holds at most one
 * loader at a time.
 */
package collada;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.scene.target.android.SceneTarget_android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the render EGL context and a loader context sharing it;
 * on destruction stops the loader and destroys the EGL context.
 */
public final class SceneContextFactory implements GLSurfaceView.EGLContextFactory {
	private SceneTarget_android target;
	
	public SceneContextFactory(SceneTarget_android target) {
		this.target = target;
	}
	
	@Override
	public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		// version 2 of the render context to target OpenGLES 2
		
        int[] context_attrs = new int[] {
            	EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            	EGL10.EGL_NONE,
        };
        // EGL_NO_CONTEXT means the render context shares with no other context; the loader created
        // below shares with it.
        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, context_attrs);
        
        // A loader is built only when the target has none, so a later createContext keeps the
        // existing loader, which shares the earlier context.
        if (SceneTarget_android.loaderContext(target) == null) {
	        SceneTarget_android.setLoaderContext(target, new EglLoaderContext(SceneTarget_android.api(target), egl, eglConfig, context));
	        SceneTarget_android.loaderContext(target).start();
        }
		
		return context;
	}
	
	@Override
	public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		IGLLoaderContext loaderContext = SceneTarget_android.loaderContext(target);
		// The loader is cleared before it is stopped, so a createContext that follows builds a new
		// loader for the new context.
		SceneTarget_android.setLoaderContext(target, null);
		if (loaderContext != null) {
			loaderContext.stop();
		}

		// The loader is stopped before the render context it shares is destroyed.
		egl.eglDestroyContext(display, context);
	}
}
