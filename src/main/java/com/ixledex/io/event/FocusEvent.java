/*
 * Stamped with the current time and no modifiers; any id other than 1004 reads as a loss of focus.
 */
package com.ixledex.io.event;

/**
 * Tells that a window or widget gained (id 1004) or lost (id 1005) the input focus.
 */
public class FocusEvent extends InputEvent {
	public FocusEvent(Object source, int id) {
		super(source, id, System.currentTimeMillis(), 0);
	}
	
	
	public final boolean isFocusGained() {
		return getID() == 1004;
	}
}
