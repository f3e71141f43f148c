/*
 * Single callback for ChangeEvents, usable as a lambda.
 */
package com.ixledex.io.event;

@FunctionalInterface
public interface ChangeListener {
	void stateChanged(ChangeEvent event);
}
