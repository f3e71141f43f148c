package com.ixledex.opengl.helper;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects GL actions from any thread and runs them on the render thread, each time
 * {@link #update(IGLApi)} is called there.
 */
public final class AsyncGL {

	private final ConcurrentLinkedQueue<GLAction> actions = new ConcurrentLinkedQueue<>();

	/** Queues the action; it runs on the next {@link #update(IGLApi)}. */
	public void runInGLContext(GLAction action) {
		actions.add(action);
	}

	/**
	 * Runs the actions queued so far, in their order. Actions queued while running wait for the
	 * next update. A failing action is logged and does not stop the others.
	 */
	public void update(IGLApi gl) {
		for (int n = actions.size(); n > 0; --n) {
			GLAction action = actions.poll();
			if (action == null)
				break;
			try {
				action.run(gl);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
}
