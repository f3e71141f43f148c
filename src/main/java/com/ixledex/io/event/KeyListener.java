/*
 * Both defaults return false, so a key event that an implementer ignores is reported as unused.
 */
package com.ixledex.io.event;

/**
 * Receives key events. A listener returns {@code true} when it used the event.
 */
public interface KeyListener {
	default boolean keyPressed(KeyEvent event) {
		return false;
	}
	
	default boolean keyReleased(KeyEvent event) {
		return false;
	}
}
