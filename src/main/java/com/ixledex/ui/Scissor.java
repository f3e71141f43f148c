/*
 * Keeps nested clip areas for drawing: push narrows a copy of the given area to the current top,
 * pop drops it, and getScissorArea reads the top. Popped Area objects go into a pool and later
 * pushes refill them, so no Area is allocated once the deepest nesting has been reached.
 */
package com.ixledex.ui;

import com.ixledex.math.Area;
import com.ixledex.util.Array;

/**
 * Stack of clip areas. Each pushed area is narrowed to the area on top of the stack, so the top
 * is always the intersection of every area pushed. An empty stack clips nothing.
 */
public final class Scissor {

	private final Array<Area> stack = new Array<Area>();
	private final Array<Area> pool = new Array<Area>();

	/**
	 * Drops every pushed area.
	 */
	public final void clear() {
		while (!stack.isEmpty()) {
			pool.push(stack.pop());
		}
	}

	/**
	 * Returns the current clip area, or null when nothing is pushed. The result is owned by this
	 * stack and changes with push and pop.
	 */
	public final Area getScissorArea() {
		return stack.isEmpty() ? null : stack.peek();
	}

	/**
	 * Pushes the part of the area that lies inside the current clip area. An area disjoint from it
	 * gives an empty area (zero or negative size), so nothing inside it is visible.
	 */
	public final void push(Area area) {
		final Area top = getScissorArea();
		final Area entry = pool.isEmpty() ? new Area() : pool.pop();
		// The values are copied, so the caller's area is never stored and may change after the
		// call.
		entry.set(area.x, area.y, area.width, area.height);
		if (top != null) {
			entry.intersection(top);
		}
		stack.push(entry);
	}

	/**
	 * Removes the area pushed last; does nothing on an empty stack.
	 */
	public final void pop() {
		if (!stack.isEmpty()) {
			// A popped area is reused by the next push, so a reference from getScissorArea must
			// not be kept past a pop.
			pool.push(stack.pop());
		}
	}
}
