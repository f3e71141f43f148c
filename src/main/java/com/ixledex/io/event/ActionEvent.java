/*
 * Carries a command string beside the base event's source, id, time and modifiers, so listeners
 * can tell actions apart by name.
 */
package com.ixledex.io.event;

/**
 * Tells that a widget performed its action, such as a button pressed (id 1001).
 */
public class ActionEvent extends InputEvent {
	private final String command;
	
	
	public ActionEvent(Object source, int id, long when, String command, int modifiers) {
		super(source, id, when, modifiers);
		this.command = command;
	}
	
	
	/**
	 * Returns the name of the action performed.
	 */
	public final String getCommand() {
		return command;
	}
}
