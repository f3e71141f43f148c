/*
 * A check box drawn in the radio style that listens to its own change events to keep an optional
 * RadioGroup in step: selecting it makes the group select it, and clearing it empties the group
 * only if it was the group's selection.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;

public class RadioButton extends CheckBox implements ChangeListener {
	public RadioButton() {
		setFocusable(true);
		getCheckButton().setStyle("radioButton-default");
		setUnselectable(false);
		addChangeListener(this);
	}

	public RadioButton(final Widget widget) {
		this();
		setAdditionalWidget(widget);
	}

	public RadioGroup getGroup() {
		return group;
	}

	public final boolean isUnselectable() {
		return getCheckButton().isUnselectable();
	}

	public void setGroup(final RadioGroup group) {
		this.group = group;
	}

	public final void setUnselectable(final boolean unselectable) {
		getCheckButton().setUnselectable(unselectable);
	}

	@Override
	public final void stateChanged(final ChangeEvent event) {
		final RadioGroup group = getGroup();
		if (group != null) {
			if (isSelected())
				group.setSelected(this);
			else if (group.getSelected() == this) {
				group.setSelected(null);
			}
		}
	}

	/**
	 * Set by RadioGroup add, remove and clear; null means the button belongs to no group.
	 */
	private RadioGroup group;
}
