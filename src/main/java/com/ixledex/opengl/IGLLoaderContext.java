/*
 * Start and stop lifecycle with a running flag and GLAction submission.
 */
package com.ixledex.opengl;

import com.ixledex.opengl.helper.GLAction;

public interface IGLLoaderContext {

	boolean isRunning();

	void runInGLContext(GLAction action);


	void start();

	void stop();

}
