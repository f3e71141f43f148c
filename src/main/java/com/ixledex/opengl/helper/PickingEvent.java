package com.ixledex.opengl.helper;

/**
 * The kinds of pointer input a {@link Picker} picks for.
 */
public enum PickingEvent {
	/** The pointer moved with no button down. */
	Move,
	/** The left button went down. */
	LeftPress,
	/** The left button was clicked. */
	LeftClick,
	/** The left button was double clicked. */
	DoubleLeftClick,
	/** The right button went down. */
	RightPress,
	/** The pointer moved with the left button down. */
	Drag,
	/** A drag ended; the picking area is the dragged rectangle. */
	Area
}
