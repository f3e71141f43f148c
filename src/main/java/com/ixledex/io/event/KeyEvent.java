/*
 * Adds a key code and a typed character to InputEvent. The two are independent, so a key like
 * shift has a code but no character.
 */
package com.ixledex.io.event;

/**
 * A key pressed (id 401) or released (id 402). Key codes are those of the engine: 8 backspace,
 * 9 tab, 10 enter, 16 shift, 17 control, 18 alt, 27 escape, 32 space, 37 to 40 the arrows left,
 * up, right and down, '0' to '9' and 'A' to 'Z' for the digits and letters, 127 delete.
 */
public class KeyEvent extends InputEvent {
	/**
	 * Compare this against the engine codes listed above, not against typed characters; only
	 * digits and capital letters equal their chars.
	 */
	private final int keyCode;
	private final char keyChar;
	
	
	/**
	 * @param keyChar
	 * 		the character typed; '\uffff' for a key without character
	 */
	public KeyEvent(Object source, int id, long when, int modifiers, int keyCode, char keyChar) {
		super(source, id, when, modifiers);
		this.keyCode = keyCode;
		this.keyChar = keyChar;
	}
	
	
	/**
	 * Returns the character typed; '\uffff' for a key without character.
	 */
	public final char getKeyChar() {
		return keyChar;
	}
	
	public final int getKeyCode() {
		return keyCode;
	}
}
