package com.ixledex.ui.widget;

/**
 * Contents of a ScrollPane that know how far one scroll step should move them.
 */
public interface IScrollable {
	/**
	 * @return the step of the horizontal scroll bar in pixels, or 0 or less to keep the current
	 *         one.
	 */
	int getStepForHorizontalScrolling();

	/**
	 * @return the step of the vertical scroll bar in pixels, or 0 or less to keep the current one.
	 */
	int getStepForVerticalScrolling();
}
