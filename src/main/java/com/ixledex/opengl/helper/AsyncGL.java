package com.ixledex.opengl.helper;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects GL actions from any thread and runs them on the render thread, each time
 * {@link #update(IGLApi)} is called there. An action posted from the render thread itself runs at
 * once, so that thread may post one and wait for it.
 */
public final class AsyncGL {

	private final ConcurrentLinkedQueue<GLAction> actions = new ConcurrentLinkedQueue<>();
	/** The thread that last called {@link #update(IGLApi)}, with the api it gave; null before. */
	private volatile Thread glThread;
	private volatile IGLApi gl;

	/**
	 * Runs the action at once when called on the render thread; from any other thread, queues it
	 * for the next {@link #update(IGLApi)}.
	 */
	public void runInGLContext(GLAction action) {
		if (Thread.currentThread() == glThread)
			run(action, gl);
		else
			actions.add(action);
	}

	/**
	 * Runs the actions queued so far, in their order. Actions that other threads queue while
	 * running wait for the next update. A failing action is logged and does not stop the others.
	 */
	public void update(IGLApi gl) {
		this.gl = gl;
		glThread = Thread.currentThread();
		for (int n = actions.size(); n > 0; --n) {
			GLAction action = actions.poll();
			if (action == null)
				break;
			run(action, gl);
		}
	}

	private static void run(GLAction action, IGLApi gl) {
		try {
			action.run(gl);
		} catch (Throwable t) {
			Log.printStack(t);
		}
	}
}
