/*
 * Edits an integer 3D vector through three inline text fields and a "+" label that opens a popup
 * panel below the widget, with labelled X/Y/Z fields and a reset action. Edits from either set of
 * fields are parsed, compared with the current vector and written into it by setAndNotify, which
 * wraps the write in beforeChange/afterChange callbacks and the panel's own change event. The
 * notifyChanges flag is cleared while onVectorSet rewrites the inline fields, so its setText calls
 * are not taken as user edits. setVector swaps the held vector by reference, and null empties and
 * disables the inline fields and the button.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3i;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

public class Vec3iField extends Panel {
	/**
	 * Told before and after each vector write; kept apart from the inherited ChangeListener set,
	 * which is reached through fireChange.
	 */
	private final Array<ChangeEventListener> changeEventListeners = new Array<ChangeEventListener>();
	/**
	 * Cleared only for the span of onVectorSet, so setText calls made there skip the inline-field
	 * listener.
	 */
	private volatile boolean notifyChanges = true;

	private final TextField x, y, z;
	private final Label button;

	private final Panel _panel;

	private final Label _xLabel, _yLabel, _zLabel;

	private final TextField _x, _y, _z;

	private final Label _reset;

	private boolean editable;
	/**
	 * Value applied by the reset action; setResetValue hides the reset label while it is null.
	 */
	private Vec3i resetValue;
	/**
	 * Held by reference: setAndNotify writes into this same object with set instead of replacing
	 * it, so code that passed it in sees the edits.
	 */
	private Vec3i vector;

	public Vec3iField() {
		// One listener is shared by all three inline fields, and every edit re-reads all three.
		ChangeListener listener = event -> {
			if (notifyChanges)
				onValueSet();
		};

		x = new TextField();
		x.addChangeListener(listener);
		Constraint cons = x.getConstraint();
		cons.fillWidth = true;
		cons.fillHeight = true;
		// Equal weights split the row width evenly between the three fields.
		cons.weightX = 1f;
		x.setInsets(0, 0, 0, 0);
		y = new TextField();
		y.addChangeListener(listener);
		cons = y.getConstraint();
		cons.fillWidth = true;
		cons.fillHeight = true;
		cons.weightX = 1f;
		y.setInsets(0, 0, 0, 0);
		z = new TextField();
		z.addChangeListener(listener);
		cons = z.getConstraint();
		cons.fillWidth = true;
		cons.fillHeight = true;
		cons.weightX = 1f;
		z.setInsets(0, 0, 0, 0);

		button = new Label();
		button.setText("+");
		button.setStyle("labelWithButton-default");
		button.setSize(UI.scale(12), -1);
		cons = button.getConstraint();
		cons.fillWidth = true;
		cons.fillHeight = true;
		button.setInsets(0, 2, 0, 0);
		button.addActionListener(event -> showPopup());

		add(x);
		add(y);
		add(z);
		add(button);
		setLayout(new LinearLayout(Orientation.horizontal));

		// The popup widgets must exist before initPopup, which configures and wires them.
		_panel = new Panel();

		_xLabel = new Label();
		_yLabel = new Label();
		_zLabel = new Label();

		_x = new TextField();
		_y = new TextField();
		_z = new TextField();

		_reset = new Label();

		initPopup();

		// Initial sync runs with vector still null, so the fields start empty and disabled.
		onVectorSet();
	}

	private void initPopup() {
		_xLabel.setText("X");
		Constraint cons = _xLabel.getConstraint();
		// Labels sit in column 0 and fields in column 1, on rows with gridY 0, -1 and -2; the
		// reset label uses -3 and spans both columns.
		cons.gridX = 0;
		cons.gridY = 0;
		cons.anchor = Anchor.Center;
		cons = _x.getConstraint();
		cons.gridX = 1;
		cons.gridY = 0;
		cons.fillWidth = true;
		cons.weightX = 1f;

		_yLabel.setText("Y");
		cons = _yLabel.getConstraint();
		cons.gridX = 0;
		cons.gridY = -1;
		cons.anchor = Anchor.Center;
		cons = _y.getConstraint();
		cons.gridX = 1;
		cons.gridY = -1;
		cons.fillWidth = true;
		cons.weightX = 1f;

		_zLabel.setText("Z");
		cons = _zLabel.getConstraint();
		cons.gridX = 0;
		cons.gridY = -2;
		cons.anchor = Anchor.Center;
		cons = _z.getConstraint();
		cons.gridX = 1;
		cons.gridY = -2;
		cons.fillWidth = true;
		cons.weightX = 1f;

		_reset.setStyle("labelWithButton-default");

		setResetValue(resetValue);
		_reset.setTextObject(TTxt.reset);
		cons = _reset.getConstraint();
		cons.gridX = 0;
		cons.gridY = -3;
		cons.gridWidth = 2;
		cons.anchor = Anchor.Center;

		ChangeListener listener = event -> {
			// Popup edits are applied only while some field reports isValueAdjusting; a component
			// that does not parse keeps its current value.
			if (isValueAdjusting()) {
				int nx = _x.getTextAsIntOrSet(vector.x);
				int ny = _y.getTextAsIntOrSet(vector.y);
				int nz = _z.getTextAsIntOrSet(vector.z);
				setAndNotify(new Vec3i(nx, ny, nz));
			}
		};

		_x.addChangeListener(listener);
		_y.addChangeListener(listener);
		_z.addChangeListener(listener);

		_reset.addActionListener(e -> {
			setAndNotify(resetValue);
			// setAndNotify refreshes only the inline fields, so the popup fields are rewritten
			// here to show the reset value.
			updatePopup();
		});

		_panel.setStyle("panelWithBorder-default");
		_panel.setInsets(0, 0, 0, 0);
		_panel.setLocationAnchor(Anchor.TopLeft);
		// The popup's top-left corner is pinned to this widget's bottom-left corner, so it opens
		// directly below it.
		_panel.setLocationRefWidget(Vec3iField.this);
		_panel.setLocationRefAnchor(Anchor.BotLeft);
		_panel.setLayout(new GridLayout());
		_panel.add(_xLabel);
		_panel.add(_x);
		_panel.add(_yLabel);
		_panel.add(_y);
		_panel.add(_zLabel);
		_panel.add(_z);
		_panel.add(_reset);
		_panel.setVisible(false);

		setPopup(_panel);
	}

	private void showPopup() {
		// The popup is forced to the widget's viewport width and filled with the current vector
		// before it becomes visible.
		int width = getViewportInternal().width;
		updatePopup();
		_panel.forceSize(width, 0);
		_panel.setVisible(true);
	}

	private void updatePopup() {
		_x.setText(Integer.toString(vector.x));
		_y.setText(Integer.toString(vector.y));
		_z.setText(Integer.toString(vector.z));
	}

	private void onVectorSet() {
		final boolean isEnabled;
		// suppress change handling while the fields are refreshed
		notifyChanges = false;
		isEnabled = (vector != null);
		if (isEnabled) {
			x.setText(Integer.toString(vector.x));
			y.setText(Integer.toString(vector.y));
			z.setText(Integer.toString(vector.z));
		} else {
			x.setText(null);
			y.setText(null);
			z.setText(null);
		}
		x.setEnabled(isEnabled);
		y.setEnabled(isEnabled);
		z.setEnabled(isEnabled);
		button.setEnabled(isEnabled);
		notifyChanges = true;
	}

	/**
	 * A component that does not parse falls back to the current one: with vector (1,2,3) and x
	 * text "abc", the result is (1,2,3), and setAndNotify then does nothing.
	 */
	private void onValueSet() {
		if (vector != null) {
			int vx = vector.x;
			int vy = vector.y;
			int vz = vector.z;
			int nx = x.getTextAsIntOrSet(vx);
			int ny = y.getTextAsIntOrSet(vy);
			int nz = z.getTextAsIntOrSet(vz);
			setAndNotify(new Vec3i(nx, ny, nz));
		}
	}

	private void setAndNotify(Vec3i value) {
		// Equal values cause no callbacks and no field refresh.
		if (!vector.equals(value)) {
			if (notifyChanges)
				notifyBeforeChange();
			vector.set(value);
			onVectorSet();
			if (notifyChanges) {
				fireChange();
				notifyAfterChange();
			}
		}
	}

	public final void setVector(Vec3i value) {
		// Compared by identity: passing the same object again after changing it elsewhere does not
		// refresh the fields.
		if (vector != value) {
			vector = value;
			onExternalSet();
		}
	}

	public final Vec3i getVector() {
		return vector;
	}

	private void setResetValue(Vec3i value) {
		resetValue = value;
		_reset.setVisible(value != null);
	}

	public final Vec3i getResetValue() {
		return resetValue;
	}

	/**
	 * An open popup is refreshed for a new vector, or closed when the vector becomes null.
	 */
	private void onExternalSet() {
		onVectorSet();
		if (_panel.isVisible()) {
			if (vector != null)
				updatePopup();
			else
				_panel.setVisible(false);
		}
	}

	public final boolean isValueAdjusting() {
		return x.isValueAdjusting() || y.isValueAdjusting() || z.isValueAdjusting()
				|| _x.isValueAdjusting() || _y.isValueAdjusting() || _z.isValueAdjusting();
	}

	public final void setEditable(boolean value) {
		this.editable = value;
		x.setEditable(value);
		y.setEditable(value);
		z.setEditable(value);
		_x.setEditable(value);
		_y.setEditable(value);
		_z.setEditable(value);
	}

	public final boolean isEditable() {
		return this.editable;
	}

	/**
	 * Only the inline fields are affected, and isDelayEvents reports the x field alone.
	 */
	public final void setDelayEvents(boolean value) {
		x.setDelayEvents(value);
		y.setDelayEvents(value);
		z.setDelayEvents(value);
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

	/**
	 * A listener that throws is logged, and the remaining listeners are still called;
	 * notifyAfterChange does the same.
	 */
	private void notifyBeforeChange() {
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
