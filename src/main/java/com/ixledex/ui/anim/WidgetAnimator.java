package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * Called by a widget on each update, while it is visible and enabled, once added with
 * Widget.addAnimator.
 *
 * @param <W> the widget type
 */
public interface WidgetAnimator<W extends Widget> {
	/**
	 * @param widget the animated widget
	 * @param deltaTime the time since the last update, in milliseconds
	 */
	void update(W widget, long deltaTime);
}
