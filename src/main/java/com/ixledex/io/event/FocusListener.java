/*
 * Both methods default to doing nothing, so an implementer overrides only the one it needs.
 */
package com.ixledex.io.event;

public interface FocusListener {
	default void focusGained(FocusEvent event) {}
	
	default void focusLost(FocusEvent event) {}
}
