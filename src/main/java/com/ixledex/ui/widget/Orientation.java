/*
 * Names the four run directions, two for each axis; isHorizontal and isVertical sort them by axis,
 * and each constant answers true to exactly one of them.
 */
package com.ixledex.ui.widget;

/**
 * Direction in which a slider, a scroll bar or a linear layout runs. The plain constants run left
 * to right and bottom to top, horizontalLeft and verticalDown run the other way.
 */
public enum Orientation {
	horizontal,
	horizontalLeft,
	vertical,
	verticalDown;

	public final boolean isHorizontal() {
		return this == horizontal || this == horizontalLeft;
	}

	public final boolean isVertical() {
		return this == vertical || this == verticalDown;
	}
}
