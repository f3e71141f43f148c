package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

/**
 * A piece of work run on a thread owning a GL context, see {@link AsyncGL}, {@link LoaderGL} and
 * {@link com.ixledex.opengl.IGLLoaderContext}.
 */
@FunctionalInterface
public interface GLAction {

	/** Runs the work with the GL api of the current thread. */
	void run(IGLApi gl);

}
