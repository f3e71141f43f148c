/*
 * Single callback for ActionEvents, usable as a lambda.
 */
package com.ixledex.io.event;

@FunctionalInterface
public interface ActionListener {
	void actionPerformed(ActionEvent event);
}
