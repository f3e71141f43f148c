/*
 * Base for named property sets: a subclass holds its properties and writes them into a widget in
 * apply, and the Theme keys it by getName.
 */
package com.ixledex.ui;

import com.ixledex.ui.widget.Widget;

/**
 * A named set of properties that a Theme applies to the widgets whose style name matches.
 */
public abstract class Style {

	private final String name;

	protected Style(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Sets this style's properties on the widget.
	 */
	public abstract void apply(UI ui, Widget widget);
}
