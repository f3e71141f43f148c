/*
 * Edits a mutable Vec2 in place through two text fields bound from a JSON layout, plus a popup
 * holding two numeric fields and an optional reset label. widgetAutoInit binds the named widgets
 * and wires their listeners; until it runs those fields are null. Text edits, popup edits and
 * reset all funnel into setAndNotify, which skips equal values, copies the new value into the
 * shared vector between before- and after-change notifications, and refreshes the text.
 * onVectorSet clears notifyChanges while rewriting text so the refresh is not read back as an
 * edit.
 */
package ixledex.tool.plugin.ui.widget.math;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec2;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * An Editor for a Vec2.
 */
@WidgetXml("/ixledex/tool/plugin/ui/widget/math/vec2-field.ui.json")
public class Vec2Field extends Panel {
	/**
	 * Popup numeric editors for the components; their edits go straight to setAndNotify.
	 */
	@BindToName("_x")
	private NumericField _x;

	@BindToName("_y")
	private NumericField _y;

	@BindToName("_reset")
	private Label _reset;

	/**
	 * Edited in place: setAndNotify copies new values into this object rather than replacing it.
	 */
	private Vec2 vector;
	/**
	 * Value applied by the reset label; null hides that label.
	 */
	private Vec2 resetValue;

	@BindToName("x")
	private TextField x;

	@BindToName("y")
	private TextField y;
	@BindToName("button")
	private Label button;
	@BindToName("popupPanel")
	private Panel popupPanel;
	/**
	 * Cleared by onVectorSet while it rewrites the text fields, so the text listener ignores those
	 * programmatic changes.
	 */
	private volatile boolean notifyChanges = true;
	private boolean editable;

	private final Array<ChangeEventListener> changeEventListeners = new Array<ChangeEventListener>();

	public Vec2Field() {
	}

	public Vec2 getResetValue() {
		return resetValue;
	}

	public boolean isEditable() {
		return editable;
	}

	public Vec2 getVector() {
		return vector;
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		ChangeListener listener = event -> {
			if (notifyChanges) {
				onValueSet();
			}
		};

		x.addChangeListener(listener);
		y.addChangeListener(listener);
		button.setSize(UI.scale(12), -1);
		button.addActionListener(event -> showPopup());

		popupPanel.setLocationRefWidget(this);

		initPopup();
		onVectorSet();
	}

	private void initPopup() {
		_reset.setTextObject(TTxt.reset);
		setResetValue(resetValue);

		ChangeListener listener = event -> {
			// Acts only while some field of this widget reports adjusting; both popup values are
			// read together and replace the whole vector.
			if (!isValueAdjusting())
				return;

			float new_x = _x.getNumeric();
			float new_y = _y.getNumeric();

			setAndNotify(new Vec2(new_x, new_y));
		};

		_x.addChangeListener(listener);
		_y.addChangeListener(listener);
		// Reset goes through the same notify path, then updatePopup refreshes the popup fields,
		// which onVectorSet does not touch.
		_reset.addActionListener(event -> {
			setAndNotify(resetValue);
			updatePopup();
		});
	}

	private void showPopup() {
		int width = getViewportInternal().width;
		updatePopup();
		// The popup takes this widget's viewport width; 0 is passed for the height.
		popupPanel.forceSize(width, 0);
		popupPanel.setVisible(true);
	}

	private void updatePopup() {
		_x.setNumeric(vector.x);
		_y.setNumeric(vector.y);
	}

	private void onVectorSet() {
		notifyChanges = false;
		boolean enabled = vector != null;
		if (enabled) {
			x.setText(Float.toString(vector.x));
			y.setText(Float.toString(vector.y));
		} else {
			x.setText(null);
			y.setText(null);
		}
		x.setEnabled(enabled);
		y.setEnabled(enabled);
		button.setEnabled(enabled);
		notifyChanges = true;
	}

	private void onValueSet() {
		if (vector == null)
			return;

		// Builds a fresh Vec2 from both fields so setAndNotify can compare the pair with equals in
		// one step.
		float _x = x.getTextAsFloatOrSet(vector.x);
		float _y = y.getTextAsFloatOrSet(vector.y);

		setAndNotify(new Vec2(_x, _y));
	}

	private void setAndNotify(Vec2 new_value) {
		// value not set or changed?
		if (vector.equals(new_value))
			return;

		// Because Vec2.equals returned false, at least one component differs here.
		if (notifyChanges) {
			notifyBeforeChange();
		}

		vector.set(new_value);
		// Rewrites the text so popup and reset edits show in the row; onVectorSet leaves
		// notifyChanges true, so the check below passes after this call.
		onVectorSet();

		if (notifyChanges) {
			fireChange();
			notifyAfterChange();
		}
	}

	/**
	 * Compares references, so passing the same object after mutating it elsewhere does not
	 * refresh; onExternalSet does that.
	 */
	public final void setVector(Vec2 vector) {
		if (this.vector != vector) {
			this.vector = vector;
			onExternalSet();
		}
	}

	public final void setResetValue(Vec2 resetValue) {
		this.resetValue = resetValue;
		_reset.setVisible(resetValue != null);
	}

	/**
	 * Refresh all attached UI Widgets with current vector value.
	 */
	public final void onExternalSet() {
		onVectorSet();

		// An open popup is refreshed to the new vector, or closed when the vector is now null.
		if (popupPanel.isVisible()) {
			if (vector != null) {
				updatePopup();
			} else {
				popupPanel.setVisible(false);
			}
		}
	}

	public final boolean isValueAdjusting() {
		// Covers both the row's text fields and the popup numeric fields.
		return x.isValueAdjusting() || y.isValueAdjusting() || _x.isValueAdjusting() || _y.isValueAdjusting();
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
		x.setEditable(editable);
		y.setEditable(editable);
		_x.setEditable(editable);
		_y.setEditable(editable);
	}

	/**
	 * Only the x and y text fields delay events; the popup numeric fields are left as they are.
	 */
	public final void setDelayEvents(boolean delay) {
		x.setDelayEvents(delay);
		y.setDelayEvents(delay);
	}

	public final boolean isDelayEvents() {
		return x.isDelayEvents();
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	public void addChangeEventListener(ChangeEventListener listener) {
		changeEventListeners.add(listener);
	}

	public boolean removeChangeEventListener(ChangeEventListener listener) {
		return changeEventListeners.remove(listener);
	}

	private void notifyBeforeChange() {
		// Each listener failure is logged and the loop continues, so one failing listener does not
		// stop the others or the write.
		for (ChangeEventListener listener : changeEventListeners) {
			try {
				listener.beforeChange();
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}

	private void notifyAfterChange() {
		for (ChangeEventListener listener : changeEventListeners) {
			try {
				listener.afterChange();
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
}
