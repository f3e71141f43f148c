/*
 * Holds an ordered, append-only list of commands under an id, with an enabled flag that starts
 * true.
 */
package com.ixledex.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named sequence of commands of a {@link Pipeline}, run in their order while it is enabled.
 */
public final class Stage {

	private final String id;
	private final List<Command> commands = new ArrayList<>();
	private boolean enabled = true;

	public Stage(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addCommand(Command command) {
		commands.add(command);
	}

	public Iterable<Command> getCommands() {
		// A read-only view over the live list, so commands added later show up in it.
		return Collections.unmodifiableList(commands);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
