/*
 * A Slider with its scroll flag set and its visible-portion accessors fixed against overriding.
 */
package com.ixledex.ui.widget;

public class ScrollBar extends Slider {
	public ScrollBar() {
		scroll = true;
	}

	@Override
	public final int getVisiblePortion() {
		return super.getVisiblePortion();
	}

	@Override
	public final void setVisiblePortion(final int value) {
		super.setVisiblePortion(value);
	}
}
