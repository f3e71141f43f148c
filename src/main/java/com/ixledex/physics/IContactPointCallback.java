package com.ixledex.physics;

/**
 * Receives the contacts of a contact test, one call for each pair of touching collision objects.
 */
public interface IContactPointCallback {

	/**
	 * Called from the native side; the points object is reused for the next pair, so it must not be
	 * kept after the call.
	 */
	public void contact(ContactPoints contactPoints);
}
