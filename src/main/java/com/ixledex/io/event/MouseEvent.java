/*
 * Mouse and touch events whose position stays writable while the id, click count and button are
 * fixed. The with methods build altered copies through the overridable copy, so a MouseWheelEvent
 * copied this way stays a MouseWheelEvent. CLICK_TOLERANCE is a squared distance, so 64 stands for
 * 8 pixels compared against dx*dx + dy*dy. Both settings are static and apply engine-wide.
 */
package com.ixledex.io.event;

import com.ixledex.math.Point;

/**
 * A mouse or touch event: clicked (500), pressed (501), released (502), moved (503), entered
 * (504), exited (505) or dragged (506). Buttons are 1 left, 2 middle and 3 right; 0 is none.
 * <p>
 * Its position can be changed, so a receiver may move it into its own coordinates.
 */
public class MouseEvent extends InputEvent {
	/**
	 * The squared distance in pixels within which a press and a release count as one click, and two
	 * clicks as a double click.
	 */
	public static int CLICK_TOLERANCE = 64;
	/** The time in milliseconds within which a second click makes a double click. */
	public static int DOUBLE_CLICK_DELAY = 400;
	
	/**
	 * Only x and y can change, so a receiver can shift the event into its own coordinates; copies
	 * and getPoint take the position as it is at that moment.
	 */
	private int x;
	private int y;
	private final int clickCount;
	private final int button;
	
	
	public MouseEvent(Object source, int id, long when, int modifiers, int x, int y, int clickCount, int button) {
		super(source, id, when, modifiers);
		this.x = x;
		this.y = y;
		this.clickCount = clickCount;
		this.button = button;
	}
	
	
	/**
	 * Returns a copy of this event with another id and click count; subclasses copy their own
	 * data.
	 */
	protected MouseEvent copy(int id, int clickCount) {
		return new MouseEvent(getSource(), id, getWhen(), getModifiersEx(), x, y, clickCount, button);
	}
	
	
	public final int getButton() {
		return button;
	}
	
	public final int getClickCount() {
		return clickCount;
	}
	
	/**
	 * Returns a new point at the position of this event.
	 */
	public final Point getPoint() {
		// A new Point is made on each call, so changing it leaves the event where it is.
		return new Point(x, y);
	}
	
	public final int getX() {
		return x;
	}
	
	public final int getY() {
		return y;
	}
	
	public final void setX(int x) {
		this.x = x;
	}
	
	public final void setY(int y) {
		this.y = y;
	}
	
	/**
	 * Returns a copy of this event with another click count.
	 */
	public final MouseEvent withClickCount(int clickCount) {
		return copy(getID(), clickCount);
	}
	
	/**
	 * Returns a copy of this event with another id.
	 */
	public final MouseEvent withID(int id) {
		return copy(id, clickCount);
	}
}
