/*
 * Single abstract method, so a lambda can receive wheel turns.
 */
package com.ixledex.io.event;

/**
 * Receives mouse wheel turns. A listener returns {@code true} when it used the event.
 */
@FunctionalInterface
public interface MouseWheelListener {
	boolean mouseWheelMoved(MouseWheelEvent event);
}
