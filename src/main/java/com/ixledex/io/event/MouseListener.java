/*
 * Entered and exited return no result; the other defaults return false, meaning the event was not
 * used.
 */
package com.ixledex.io.event;

/**
 * Receives mouse button events. A listener returns {@code true} when it used the event.
 */
public interface MouseListener {
	default boolean mouseClicked(MouseEvent event) {
		return false;
	}
	
	default void mouseEntered(MouseEvent event) {}
	
	default void mouseExited(MouseEvent event) {}
	
	default boolean mousePressed(MouseEvent event) {
		return false;
	}
	
	default boolean mouseReleased(MouseEvent event) {
		return false;
	}
}
