package com.ixledex.ui;

/**
 * UiListener is used to notify interested parties about changes in UI state.
 */
public interface UiListener {

	/**
	 * The on-screen keyboard should be displayed (if there is one).
	 */
	void showKeyboard();

	/**
	 * The on-screen keyboard should be hidden.
	 */
	void hideKeyboard();

}
