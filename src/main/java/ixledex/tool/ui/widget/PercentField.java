/*
 * Edits a nullable Percent through a text field and a popup slider opened by the "+" label. Both
 * views pass edits to setAndNotify, which writes into the held Percent instance, redraws the text
 * through onPercentSet, and fires the change event wrapped in before/after ChangeEventListener
 * callbacks. notifyChanges is cleared while onPercentSet writes the text, so programmatic updates
 * are not read back as user edits. A null value blanks and disables the field and its button.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Percent;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

/**
 * Widget that displays a percent value.
 */
public class PercentField extends Panel {

	private boolean editable;
	/**
	 * Held by reference from setPercent, not copied, so edits made here are written into the
	 * caller's instance through set.
	 */
	private Percent percent;

	/**
	 * Event listeners.
	 */
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();
	/**
	 * True if listeners need to be notified.
	 */
	private volatile boolean notifyChanges = true;

	// Default view
	private final TextField x;
	private final Label button;

	// Popup view
	private final Panel _panel;
	private final Label _xLabel;
	private final Slider2 _x;

	public PercentField () {

		// Default view

		ChangeListener listener = (e) -> {
			if (notifyChanges) {
				onValueSet();
			}
		};

		x = new TextField();
		x.addChangeListener(listener);
		Constraint constraint = x.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
		x.setInsets(0, 0, 0, 0);

		button = new Label();
		button.setText("+");
		button.setStyle("labelWithButton-default");
		button.setSize(UI.scale(12), -1);
		constraint = button.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		button.setInsets(0, 2, 0, 0);
		button.addActionListener((e) -> {
			showPopup();

		});

		add(x);
		add(button);

		setLayout(new LinearLayout(Orientation.horizontal));

		// Popup view

		_panel = new Panel();
		_xLabel = new Label();
		_x = new Slider2();

		// initPopup needs the popup widgets created just above. onPercentSet runs last, so the
		// field starts blank and disabled, since percent is still null at this point.
		initPopup();

		onPercentSet();
	}

	private void initPopup () {

		// X
		_xLabel.setText("%");
		Constraint constraint = _xLabel.getConstraint();
		constraint.gridX = 0;
		constraint.gridY = 0;
		constraint.anchor = Anchor.Center;
		constraint = _x.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = 0;
		constraint.fillWidth = true;
		constraint.weightX = 1;

		ChangeListener listener = (e) -> {
			float percent = _x.getPercent();
			setAndNotify(new Percent(percent));
		};
		// The slider's value range ends at 100, and its getPercent result is wrapped as the new
		// Percent on every change.
		_x.setMaxValue(100);
		_x.setShowText(true);
		_x.addChangeListener(listener);

		// Panel
		_panel.setStyle("panelWithBorder-default");
		_panel.setInsets(0, 0, 0, 0);
		// Attaches the popup's top-right corner to this field's bottom-right corner, so it opens
		// below the field, aligned to its right edge.
		_panel.setLocationAnchor(Anchor.TopRight);
		_panel.setLocationRefWidget(this);
		_panel.setLocationRefAnchor(Anchor.BotRight);
		_panel.setLayout(new GridLayout());
		_panel.add(_xLabel);
		_panel.add(_x);
		_panel.setVisible(false);

		setPopup(_panel);
	}

	private void showPopup () {

		// The popup is forced to this field's internal viewport width.
		int width = getViewportInternal().width;

		// Init slider
		_x.setPercent(percent.get());

		_panel.forceSize(width, 0);
		_panel.setVisible(true);
	}

	private void onPercentSet () {
		boolean enabled;

		// Stays false until the end, so the text change listener does not feed this update back
		// through onValueSet.
		notifyChanges = false;

		enabled = percent != null;

		if (enabled) {
			x.setText(Float.toString(percent.get()));
		} else {
			x.setText(null);
		}

		x.setEnabled(enabled);
		button.setEnabled(enabled);

		notifyChanges = true;
	}

	private void onValueSet () {

		// A local copy, so the null check and the read use the same reference.
		Percent percent = this.percent;

		if (percent != null) {
			float value = percent.get();

			// The current value is passed as the fallback for text that does not parse as a float.
			value = x.getTextAsFloatOrSet(value);

			setAndNotify(new Percent(value));
		}
	}

	private void setAndNotify (Percent percent) {
		// Unchanged values do nothing and fire no events; for example, typing the same number
		// again leaves listeners silent.
		if (!this.percent.equals(percent)) {
			if (notifyChanges) {
				notifyBeforeChange();
			}
			// Copies into the existing instance rather than replacing the reference, so whoever
			// passed it to setPercent sees the edit.
			this.percent.set(percent);
			onPercentSet();
			if (notifyChanges) {
				fireChange();
				notifyAfterChange();
			}
		}
	}

	/**
	 * Set the value that is being edited.
	 */
	public final void setPercent (Percent newPercent) {
		// Compared by reference, so passing the same instance again skips the refresh.
		if (percent != newPercent) {
			percent = newPercent;
			onExternalSet();
		}
	}

	/**
	 * Get the value that is being edited.
	 */
	public final Percent getPercent () {
		return percent;
	}

	private void onExternalSet () {
		// Percent has changed due to external event
		onPercentSet();
		// Any open popup closes, because its slider would otherwise hold the old value.
		_panel.setVisible(false);
	}

	public final boolean isValueAdjusting () {
		// True while either the text field or the slider is in the middle of an edit.
		return x.isValueAdjusting() || _x.isValueAdjusting();
	}

	public final void setEditable (boolean editable) {
		// Default view
		this.editable = editable;
		x.setEditable(editable);

		// Popup
		_x.setEditable(editable);
	}

	public final boolean isEditable () {
		return editable;
	}

	public final void setDelayEvents (boolean delayEvents) {
		x.setDelayEvents(delayEvents);
	}

	public final boolean isDelayEvents () {
		return x.isDelayEvents();
	}

	@Override
	public final boolean addChangeListener (ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener (ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	/**
	 * Add listener, which is notified before and after each value change.
	 */
	public void addChangeEventListener (ChangeEventListener l) {
		changeEventListeners.add(l);
	}

	/**
	 * @return True if the listener was removed.
	 * @see #addChangeEventListener(ixledex.tool.plugin.ui.widget.ChangeEventListener)
	 */
	public boolean removeChangeEventListener (ChangeEventListener l) {
		return changeEventListeners.remove(l);
	}

	/**
	 * Notify listeners that a change is going to happen.
	 */
	private void notifyBeforeChange () {
		// Each listener runs on its own: one that throws is logged, and the rest still run.
		for (ChangeEventListener l : changeEventListeners) {
			try {
				l.beforeChange();
			} catch (Throwable ex) {
				Log.printStack(ex);
			}
		}
	}

	/**
	 * Notify listeners after a change.
	 */
	private void notifyAfterChange () {
		for (ChangeEventListener l : changeEventListeners) {
			try {
				l.afterChange();
			} catch (Throwable ex) {
				Log.printStack(ex);
			}
		}
	}
}
