/*
 * Adds the notch count to a mouse event and overrides copy, so withID and withClickCount keep the
 * rotation.
 */
package com.ixledex.io.event;

/**
 * A turn of the mouse wheel (id 507).
 */
public class MouseWheelEvent extends MouseEvent {
	private final int wheelRotation;
	
	
	/**
	 * @param wheelRotation
	 * 		the number of notches turned: negative away from the user, positive toward the user
	 */
	public MouseWheelEvent(Object source, int id, long when, int modifiers, int x, int y, int clickCount,
			int button, int wheelRotation) {
		super(source, id, when, modifiers, x, y, clickCount, button);
		this.wheelRotation = wheelRotation;
	}
	
	
	@Override
	protected MouseWheelEvent copy(int id, int clickCount) {
		// The position comes from the getters, so a copy taken after setX or setY has the moved
		// position; the rotation is carried over unchanged.
		return new MouseWheelEvent(getSource(), id, getWhen(), getModifiersEx(), getX(), getY(), clickCount,
				getButton(), wheelRotation);
	}
	
	/**
	 * Returns the number of notches turned: negative away from the user, positive toward the user.
	 */
	public final int getWheelRotation() {
		return wheelRotation;
	}
}
