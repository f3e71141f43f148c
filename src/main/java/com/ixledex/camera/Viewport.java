/*
 * A rectangle in target pixels that marks where a View renders, with a helper that turns a pointer
 * position into the bottom-up coordinates the View takes.
 */
package com.ixledex.camera;

import com.ixledex.math.Area;
import com.ixledex.math.Point;

/**
 * The rectangle of the target that a view renders into, in pixels.
 */
public final class Viewport extends Area {

	public Viewport() {
		super();
	}

	public Viewport(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/**
	 * Turns a pointer position, in pixels of the component with y going down from the top edge of
	 * the viewport, into a position relative to the viewport's bottom left corner with y going up,
	 * as a {@link View} takes it. pointer and out may be the same point.
	 * 
	 * @return out
	 */
	public Point pointerToViewport(Point pointer, Point out) {
		// For example, with x = 10 and a height of 600, the pointer (110, 100) becomes (100, 500);
		// only x is shifted by the viewport's offset.
		return out.set(pointer.x - x, height - pointer.y);
	}

}
