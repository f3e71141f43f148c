package com.ixledex.io.input;

import com.ixledex.math.Point;

/**
 * The state of the keyboard and the pointer, as seen by the frame being processed. Keys are
 * named by the engine's key codes (those of {@link com.ixledex.io.event.KeyEvent}), buttons by
 * 0 left, 1 middle and 2 right.
 */
public interface IInput {
	/**
	 * Returns the position of the pointer.
	 */
	Point getPointer();
	
	/**
	 * Returns the distance the pointer moved while the given button was held, since the previous
	 * frame; (0, 0) when the button is not held.
	 */
	Point getPointerDrag(int button);
	
	/**
	 * Returns the distance the pointer moved since the previous frame.
	 */
	Point getPointerMove();
	
	/**
	 * Returns the number of clicks of a button that ended in this frame; 0 for none.
	 */
	int isButtonClicked(int button);
	
	/**
	 * Returns the number of frames a button has been held, this one included; 0 when it is up.
	 */
	int isButtonPressed(int button);
	
	/**
	 * Tells if a button was released in this frame.
	 */
	boolean isButtonReleased(int button);
	
	/**
	 * Returns the number of times a key was pressed and released in this frame; 0 for none.
	 */
	int isKeyClicked(int key);
	
	/**
	 * Returns the number of frames a key has been held, this one included; 0 when it is up.
	 */
	int isKeyPressed(int key);
	
	/**
	 * Tells if a key was released in this frame.
	 */
	boolean isKeyReleased(int key);
	
	/**
	 * Tells if the pointer is locked by {@link #lockPointer(Point)}.
	 */
	boolean isPointerLocked();
	
	/**
	 * Locks the pointer at a position, so it keeps reporting moves and drags without leaving it;
	 * {@code null} unlocks it.
	 */
	void lockPointer(Point position);
}
