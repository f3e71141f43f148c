/*
 * Helpers that put the GL matrices into a one-unit-per-pixel 2D space and take them out again.
 * beginOrtho pushes the projection and modelview, and endOrtho pops them in reverse order, so
 * every begin needs exactly one end.
 */
package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;

/**
 * Switches the GL matrices to a pixel space over an area and back, for 2D drawing: x goes right
 * and y up from the area's bottom left corner, one unit a pixel, as in the UI.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	/** Same as {@link #beginOrtho(IGLApi, Area, float, float)} with a depth range of -1 to 1. */
	public static void beginOrtho(IGLApi api, Area area) {
		beginOrtho(api, area, -1f, 1f);
	}

	/**
	 * Pushes an orthographic projection over the area's size and an identity modelview; undo it
	 * with {@link #endOrtho(IGLApi)}.
	 */
	public static void beginOrtho(IGLApi api, Area area, float near, float far) {
		GLc glc = api.getGL().getGLc();
		// Only the area's width and height are used, so its x and y do not shift the projection,
		// and the viewport is left as it is.
		glc.getProjection().push().setOrthographicProjection(0, area.width, 0, area.height, near, far);
		glc.getModelview().push().setIdentity();
	}

	/** Pops the matrices pushed by beginOrtho. */
	public static void endOrtho(IGLApi api) {
		GLc glc = api.getGL().getGLc();
		glc.getModelview().pop();
		glc.getProjection().pop();
	}
}
