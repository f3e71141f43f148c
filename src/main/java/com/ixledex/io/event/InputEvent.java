/*
 * Immutable base of the engine's events: source, numeric id, time and a bit set of modifier keys.
 * It has tests for the shift, control and alt bits that subclasses inherit, and subclasses add
 * their own data.
 */
package com.ixledex.io.event;

/**
 * An event of the input devices or of the widgets, identified by its id: 401 key pressed, 402 key
 * released, 500 mouse clicked, 501 pressed, 502 released, 503 moved, 504 entered, 505 exited,
 * 506 dragged, 507 wheel moved, 1001 action performed, 1004 focus gained and 1005 focus lost.
 */
public abstract class InputEvent {
	/** Modifier bit: a shift key is down. */
	public static final int SHIFT_DOWN_MASK = 0x40;
	/** Modifier bit: a control key is down. */
	public static final int CTRL_DOWN_MASK = 0x80;
	/** Modifier bit: an alt key is down. */
	public static final int ALT_DOWN_MASK = 0x200;
	
	private final Object source;
	private final int id;
	private final long when;
	private final int modifiers;
	
	
	/**
	 * @param source
	 * 		the object the event comes from; may be {@code null}
	 * @param id
	 * 		the kind of event
	 * @param when
	 * 		the time of the event, in milliseconds
	 * @param modifiers
	 * 		the modifier keys down, as a combination of the *_DOWN_MASK bits
	 */
	protected InputEvent(Object source, int id, long when, int modifiers) {
		this.source = source;
		this.id = id;
		this.when = when;
		this.modifiers = modifiers;
	}
	
	
	public final int getID() {
		return id;
	}
	
	/**
	 * Returns the modifier keys down, as a combination of the *_DOWN_MASK bits.
	 */
	public final int getModifiersEx() {
		return modifiers;
	}
	
	public final Object getSource() {
		return source;
	}
	
	/**
	 * Returns the time of the event, in milliseconds.
	 */
	public final long getWhen() {
		return when;
	}
	
	public final boolean isAltDown() {
		// Each test checks one bit, so they combine: modifiers 0x40 | 0x80 make isShiftDown and
		// isControlDown true and isAltDown false.
		return (modifiers & ALT_DOWN_MASK) != 0;
	}
	
	public final boolean isControlDown() {
		return (modifiers & CTRL_DOWN_MASK) != 0;
	}
	
	public final boolean isShiftDown() {
		return (modifiers & SHIFT_DOWN_MASK) != 0;
	}
	
	@Override
	public String toString() {
		// The source and any subclass fields, such as a key code or a position, are not printed.
		return getClass().getSimpleName() + "[id=" + id + ", when=" + when + ", modifiers=" + modifiers + "]";
	}
}
