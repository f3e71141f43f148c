/*
 * Ranks the result of offering a mouse event to a widget, so that results from several widgets can
 * be merged with or and checked with isBlocked.
 */
package com.ixledex.ui;

/**
 * Outcome of handing a mouse event to a widget. A widget that took the event, or that covers the
 * point with an opaque area, keeps the widgets beneath it from being hit.
 */
public enum EventState {
	/** No widget took the event, and nothing covers the point. */
	IGNORED,
	/** A widget covers the point, so the widgets beneath it are not hit, but none took the event. */
	BLOCKED,
	/** A widget took the event. */
	PROCESSED;

	/**
	 * True for BLOCKED and PROCESSED: the widgets beneath are not hit any more.
	 */
	public final boolean isBlocked() {
		return this != IGNORED;
	}

	/**
	 * The stronger of the two states, PROCESSED over BLOCKED over IGNORED.
	 */
	public final EventState or(EventState other) {
		if (other == null) {
			return this;
		}
		// Relies on declaration order: IGNORED, BLOCKED and PROCESSED have rising ordinals, so
		// reordering the constants changes which one wins.
		return other.ordinal() > ordinal() ? other : this;
	}
}
