/*
 * Both defaults return false, so an event reaching a method that is not overridden counts as
 * unused.
 */
package com.ixledex.io.event;

/**
 * Receives mouse moves. A listener returns {@code true} when it used the event.
 */
public interface MouseMotionListener {
	default boolean mouseDragged(MouseEvent event) {
		return false;
	}
	
	default boolean mouseMoved(MouseEvent event) {
		return false;
	}
}
