/*
 * Holds only its source; a listener learns what changed by asking that object.
 */
package com.ixledex.io.event;

/**
 * Tells that the state or value of its source changed.
 */
public class ChangeEvent {
	private final Object source;
	
	
	public ChangeEvent(Object source) {
		this.source = source;
	}
	
	
	public final Object getSource() {
		return source;
	}
}
