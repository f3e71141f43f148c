/*
 * Gives a background loader its own OpenGL ES 2 context, sharing objects with a given context and
 * bound to a 1x1 pbuffer surface. start, stop, isRunning and runInGLContext all delegate to a
 * LoaderLoop built around this object. onStart opens the display, creates the context and surface,
 * makes them current and returns the GL API. onEnd unbinds and destroys them. The display, context
 * and surface fields carry this state between the two calls.
 */
package collada;

import android.opengl.EGL14;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.helper.GLAction;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class EglLoaderContext implements IGLLoaderContext, LoaderLoop.ILoopable {
	private EGLDisplay display;
	private EGLContext context;
	private EGLSurface surface;
	
	private final IGLApi glApi;
	private final EGL10 egl;
	private final EGLConfig config;
	private final EGLContext sharedContext;

	private final LoaderLoop loop;
    
    public EglLoaderContext(IGLApi api, EGL10 egl, EGLConfig config, EGLContext sharedContext) {
    	glApi = api;
    	this.egl = egl;
    	this.config = config;
    	this.sharedContext = sharedContext;
    	loop = new LoaderLoop(this);
    }

	@Override
	public final boolean isRunning() {
		return loop.isRunning();
	}
	
	@Override
	public final void onEnd() {
		// A null display means onStart never ran or onEnd already ran, so there is nothing to
		// release.
		EGLDisplay d = display;
		if (d == null) {
			return;
		}
		
		// Unbinds everything first, so the context and surface are no longer current when they are
		// destroyed.
		egl.eglMakeCurrent(d, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

		if (context != null) {
			egl.eglDestroyContext(display, context);
			context = null;
		}

		if (surface != null) {
			egl.eglDestroySurface(display, surface);
			surface = null;
		}
		
		// Clearing the display makes a second onEnd return early.
		display = null;
	}
	
	@Override
	public final IGLApi onStart() {
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] context_attrs = new int[] {
            	EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            	EGL10.EGL_NONE,
        };
        
        // Passing sharedContext as the share context lets this context use the textures and
        // buffers created in that one.
        context = egl.eglCreateContext(display, config, sharedContext, context_attrs);

        // 1x1 pbuffer surface without texture binding
        int[] surface_attrs = new int[] {
        	EGL10.EGL_WIDTH, 1, 
        	EGL10.EGL_HEIGHT, 1,
        	
        	EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_NO_TEXTURE,
        	EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE,
        	EGL10.EGL_NONE,
        };

        surface = egl.eglCreatePbufferSurface(display, config, surface_attrs);

        // On failure this throws with the EGL error code; context and surface stay assigned, so
        // onEnd can still destroy them.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
        	throw new IllegalStateException("Could not make EGL context current: "+egl.eglGetError());
        }
		return glApi;
	}

	@Override
	public final void runInGLContext(GLAction action) {
		loop.runInGLContext(action);
	}

	@Override
	public final void start() {
		loop.start();
	}

	@Override
	public final void stop() {
		loop.stop();
	}
}
