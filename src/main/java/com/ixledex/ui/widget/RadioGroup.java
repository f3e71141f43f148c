/*
 * Keeps at most one member radio button selected and reports changes of the selected button to
 * listeners. setSelected checks membership, rewrites every member's selected flag and fires only
 * when the selected reference changes; add and remove settle selection through it, and each member
 * points back to the group so its own toggles reach setSelected.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

public class RadioGroup {
	public final boolean add(final RadioButton radioButton) {
		if (radioButton == null) return false;
		if (buttons.contains(radioButton)) return true;
		final boolean result = buttons.add(radioButton);
		if (result) {
			// A button added while selected becomes the selection if the group has none; otherwise
			// it is cleared.
			if (radioButton.isSelected()) {
				if (selected == null) setSelected(radioButton);
				else radioButton.setSelected(false);
			}
			radioButton.setGroup(this);
		}
		return result;
	}

	public boolean addChangeListener(final ChangeListener listener) {
		return listeners.add(listener);
	}

	public final void clear() {
		for (int i = buttons.size() - 1; i >= 0; --i)
			buttons.get(i).setGroup(null);
		buttons.clear();
		selected = null;
	}

	protected void fireChange() {
		// The subclass hook runs before the listeners; a listener that throws is logged and the
		// rest still run.
		final ChangeEvent event = new ChangeEvent(selected);
		onStateChanged(event);
		for (int i = 0; i < listeners.size(); ++i) {
			final ChangeListener listener = listeners.get(i);
			try {
				listener.stateChanged(event);
			} catch (final Throwable t) {
				Log.printStack(t);
			}
		}
	}

	public Array<RadioButton> getRadioButtons() {
		return buttons;
	}

	public RadioButton getSelected() {
		return selected;
	}

	protected void onStateChanged(final ChangeEvent event) {
	}

	public final boolean remove(final RadioButton radioButton) {
		if (radioButton == null) return false;
		final boolean result = buttons.remove(radioButton);
		if (result) {
			if (selected == radioButton) {
				// Cleared first so setSelected below sees a change and fires; if no selected
				// member remains, a change with a null selection is fired instead.
				selected = null;
				for (int i = 0; i < buttons.size(); ++i) {
					final RadioButton button = buttons.get(i);
					if (button.isSelected()) {
						setSelected(button);
						break;
					}
				}
				if (selected == null) fireChange();
			}
			radioButton.setGroup(null);
		}
		return result;
	}

	public boolean removeChangeListener(final ChangeListener listener) {
		return listeners.remove(listener);
	}

	/** Set selected button. If I set selected button of not added button IllegalArgumentException will be thrown. */
	public final void setSelected(final RadioButton selected) {
		if (selected != null && !buttons.contains(selected)) throw new IllegalArgumentException();
		// Example: with A selected, setSelected(B) sets A false and B true, then fires with B;
		// passing null deselects every member.
		final boolean change = this.selected != selected;
		this.selected = selected;
		for (int i = 0; i < buttons.size(); ++i) {
			final RadioButton radioButton = buttons.get(i);
			radioButton.setSelected(radioButton == this.selected);
		}
		if (change) fireChange();
	}

	private final Array<RadioButton> buttons   = new Array<RadioButton>();
	private final Array<ChangeListener> listeners = new Array<ChangeListener>();

	private RadioButton selected;
}
