package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

/**
 * An object holding GL resources, freed with {@link #destroy(IGLApi)} on a thread owning the GL
 * context.
 */
public interface IDestroyable {

	/** Frees the GL resources of this object. */
	void destroy(IGLApi gl);

}
