/*
 * Edits a nullable Quat through four text fields whose meaning depends on RotationMode, plus a
 * popup of X/Y/Z Euler angles in degrees opened by the "+" label. onQuatSet converts the
 * quaternion into the mode's representation and writes the fields, muting notifyChanges so those
 * writes are not taken as edits. onValueSet parses the fields back into a new Quat using the same
 * mode. Both paths, the popup fields and the reset button end in setAndNotify, which copies into
 * the held instance, redisplays, and fires change events between before/after ChangeEventListener
 * callbacks. setQuaternion and setMode only redisplay and fire nothing.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

/**
 * Widget that displays a Quaternion value.
 */
public class QuatField extends Panel {

	/**
	 * How the rotation is displayed in the default view.
	 */
	public enum RotationMode {
		EulerAnglesDegree, EulerAnglesRadians, AxisAnglesDegree, AxisAnglesRadians, Quaternion;
	}

	private boolean editable;
	/**
	 * Held by reference from setQuaternion; setAndNotify writes edits into this same instance.
	 */
	private Quat quat;
	/**
	 * Reset value. Can be null.
	 */
	private Quat resetValue;
	/**
	 * The default Quaternion mode shows the raw x, y, z and w components.
	 */
	private RotationMode mode = RotationMode.Quaternion;

	/**
	 * Event listeners.
	 */
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();
	/**
	 * True if listeners need to be notified.
	 */
	private volatile boolean notifyChanges = true;

	// Default view
	private final TextField x, y, z, w;
	private final Label button;

	// Popup view
	private final Panel _panel;
	private final Label _xLabel, _yLabel, _zLabel;
	private final TextField _x, _y, _z;
	private final Label _reset;

	public QuatField () {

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

		y = new TextField();
		y.addChangeListener(listener);
		constraint = y.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
		y.setInsets(0, 0, 0, 0);

		z = new TextField();
		z.addChangeListener(listener);
		constraint = z.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
		z.setInsets(0, 0, 0, 0);

		// w is hidden in the Euler modes, but it is still listened to and parsed.
		w = new TextField();
		w.addChangeListener(listener);
		constraint = w.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
		w.setInsets(0, 0, 0, 0);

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
		add(y);
		add(z);
		add(w);
		add(button);

		setLayout(new LinearLayout(Orientation.horizontal));

		// Popup view

		_panel = new Panel();
		_xLabel = new Label();
		_yLabel = new Label();
		_zLabel = new Label();
		_x = new TextField();
		_y = new TextField();
		_z = new TextField();
		_reset = new Label();

		initPopup();

		// Runs while quat is still null, so the fields start blank and disabled, with w hidden.
		onQuatSet();
	}

	private void initPopup () {

		// X
		_xLabel.setText("X");
		Constraint constraint = _xLabel.getConstraint();
		constraint.gridX = 0;
		constraint.gridY = 0;
		constraint.anchor = Anchor.Center;
		constraint = _x.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = 0;
		constraint.fillWidth = true;
		constraint.weightX = 1;

		// Y
		_yLabel.setText("Y");
		constraint = _yLabel.getConstraint();
		constraint.gridX = 0;
		// Each popup row takes the next lower gridY: 0 for X, -1 for Y, -2 for Z and -3 for the
		// reset button.
		constraint.gridY = -1;
		constraint.anchor = Anchor.Center;
		constraint = _y.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = -1;
		constraint.fillWidth = true;
		constraint.weightX = 1;

		// Z
		_zLabel.setText("Z");
		constraint = _zLabel.getConstraint();
		constraint.gridX = 0;
		constraint.gridY = -2;
		constraint.anchor = Anchor.Center;
		constraint = _z.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = -2;
		constraint.fillWidth = true;
		constraint.weightX = 1;

		// Reset
		_reset.setStyle("labelWithButton-default");
		// resetValue is still null during construction, so this hides the reset button until
		// setResetValue is given a value.
		setResetValue(resetValue);
		_reset.setTextObject(TTxt.reset);
		constraint = _reset.getConstraint();
		constraint.gridX = 0;
		constraint.gridY = -3;
		// Spans both the label column and the field column.
		constraint.gridWidth = 2;
		constraint.anchor = Anchor.Center;

		ChangeListener listener = (e) -> {
			// Acts only while isValueAdjusting reports an edit in progress on any field;
			// notifyChanges plays no part in this listener.
			if (isValueAdjusting()) {
				// Blank or unparsable entries count as 0 degrees. For example, X=90 with Y and Z
				// empty gives eulerX about 1.5708 and eulerY = eulerZ = 0.
				float eulerX = MathFunc.toRadians(_x.getTextAsFloatOrSet(0));
				float eulerY = MathFunc.toRadians(_y.getTextAsFloatOrSet(0));
				float eulerZ = MathFunc.toRadians(_z.getTextAsFloatOrSet(0));

				Quat q = new Quat();
				q.setAnglesXYZ(eulerX, eulerY, eulerZ);

				setAndNotify(q);
			}
		};
		_x.addChangeListener(listener);
		_y.addChangeListener(listener);
		_z.addChangeListener(listener);

		_reset.addActionListener((e) -> {
			// setAndNotify only updates the default view, so the popup fields are refreshed
			// separately to show the reset angles.
			setAndNotify(resetValue);
			updatePopup();
		});

		// Panel
		_panel.setStyle("panelWithBorder-default");
		_panel.setInsets(0, 0, 0, 0);
		// Attaches the popup's top-left corner to this field's bottom-left corner, so it opens
		// below the field, left-aligned.
		_panel.setLocationAnchor(Anchor.TopLeft);
		_panel.setLocationRefWidget(this);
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

	private void showPopup () {

		int width = getViewportInternal().width;

		// Init popup fields
		updatePopup();

		_panel.forceSize(width, 0);
		_panel.setVisible(true);
	}

	private void updatePopup () {
		Vec3 euler = new Vec3();
		// Dereferences quat. The popup only opens or refreshes while a value is set, because the
		// button is disabled and setQuaternion hides the popup when the value is null.
		quat.getAnglesXYZ(euler);

		_x.setText(Float.toString(MathFunc.toDegrees(euler.x)));
		_y.setText(Float.toString(MathFunc.toDegrees(euler.y)));
		_z.setText(Float.toString(MathFunc.toDegrees(euler.z)));
	}

	private void onQuatSet () {
		boolean enabled;

		notifyChanges = false;

		enabled = quat != null;

		if (enabled) {
			Vec3 euler;
			float angle;

			// Each case fills x, y and z and shows or hides w. The Euler modes have no fourth
			// value, so w is cleared and hidden.
			switch (mode) {
			case EulerAnglesDegree:
				euler = new Vec3();
				quat.getAnglesXYZ(euler);
				x.setText(Float.toString(MathFunc.toDegrees(euler.x)));
				y.setText(Float.toString(MathFunc.toDegrees(euler.y)));
				z.setText(Float.toString(MathFunc.toDegrees(euler.z)));
				w.setText("");
				w.setVisible(false);
				break;
			case EulerAnglesRadians:
				euler = new Vec3();
				quat.getAnglesXYZ(euler);
				x.setText(Float.toString(euler.x));
				y.setText(Float.toString(euler.y));
				z.setText(Float.toString(euler.z));
				w.setText("");
				w.setVisible(false);
				break;
			case AxisAnglesDegree:
				euler = new Vec3();
				// getAxisAngle fills euler with the axis and returns the angle, which this case
				// converts to degrees and the radians case shows as is.
				angle = quat.getAxisAngle(euler);
				x.setText(Float.toString(euler.x));
				y.setText(Float.toString(euler.y));
				z.setText(Float.toString(euler.z));
				w.setText(Float.toString(MathFunc.toDegrees(angle)));
				w.setVisible(true);
				break;
			case AxisAnglesRadians:
				euler = new Vec3();
				angle = quat.getAxisAngle(euler);
				x.setText(Float.toString(euler.x));
				y.setText(Float.toString(euler.y));
				z.setText(Float.toString(euler.z));
				w.setText(Float.toString(angle));
				w.setVisible(true);
				break;
			case Quaternion:
				x.setText(Float.toString(quat.getX()));
				y.setText(Float.toString(quat.getY()));
				z.setText(Float.toString(quat.getZ()));
				w.setText(Float.toString(quat.getW()));
				w.setVisible(true);
				break;
			default:
				break;
			}
		} else {
			// With no value, all fields are emptied and w is hidden; everything is then disabled
			// below.
			x.setText("");
			y.setText("");
			z.setText("");
			w.setText("");
			w.setVisible(false);
		}

		x.setEnabled(enabled);
		y.setEnabled(enabled);
		z.setEnabled(enabled);
		w.setEnabled(enabled);

		button.setEnabled(enabled);

		notifyChanges = true;
	}

	private void onValueSet () {

		if (quat != null) {
			Quat q;
			// Empty or unparsable fields become 0, including w when it is hidden.
			float xValue = x.getTextAsFloatOrSet(0);
			float yValue = y.getTextAsFloatOrSet(0);
			float zValue = z.getTextAsFloatOrSet(0);
			float wValue = w.getTextAsFloatOrSet(0);

			q = new Quat();

			switch (mode) {
			case EulerAnglesDegree:
				q.setAnglesXYZ(MathFunc.toRadians(xValue), MathFunc.toRadians(yValue), MathFunc
						.toRadians(zValue));
				break;
			case EulerAnglesRadians:
				q.setAnglesXYZ(xValue, yValue, zValue);
				break;
			case AxisAnglesDegree:
				// Example: fields 0, 0, 1 and 90 give a rotation of toRadians(90), about 1.5708,
				// around the Z axis.
				q.setAxisAngle(new Vec3(xValue, yValue, zValue), MathFunc.toRadians(wValue));
				break;
			case AxisAnglesRadians:
				q.setAxisAngle(new Vec3(xValue, yValue, zValue), wValue);
				break;
			case Quaternion:
				q.set(xValue, yValue, zValue, wValue);
				break;
			default:
				break;
			}

			setAndNotify(q);
		}
	}

	private void setAndNotify (Quat newQuat) {
		// Equal values skip everything, so entering the same numbers again fires no events.
		if (!quat.equals(newQuat)) {
			if (notifyChanges) {
				notifyBeforeChange();
			}
			// Copies into the held instance instead of replacing it, so the object given to
			// setQuaternion changes in place, and resetValue is copied from rather than shared.
			quat.set(newQuat);
			onQuatSet();
			if (notifyChanges) {
				fireChange();
				notifyAfterChange();
			}
		}
	}

	/**
	 * Set the value that is being edited.
	 */
	public final void setQuaternion (Quat newQuaternion) {
		// Compared by reference, so the same instance is not redisplayed. Unlike PercentField, the
		// popup stays open while the value is non-null.
		if (quat != newQuaternion) {
			quat = newQuaternion;
			// The popup must close first: onExternalSet refreshes the popup only while it is
			// visible, and updatePopup would read the null quat.
			if (quat == null) {
				_panel.setVisible(false);
			}
			onExternalSet();
		}
	}

	/**
	 * Get the value that is being edited.
	 */
	public final Quat getQuaternion () {
		return quat;
	}

	/**
	 * Set display mode.
	 *
	 * @param newMode Cannot be null.
	 */
	public final void setMode (RotationMode newMode) {
		if (mode != newMode) {
			mode = newMode;
			// The Quat itself is unchanged, so only the display is rebuilt and no events fire.
			onExternalSet();
		}
	}

	/**
	 * Get display mode.
	 */
	public final RotationMode getMode () {
		return mode;
	}

	/**
	 * Set the reset value.
	 *
	 * @param newResetValue Can be null.
	 */
	public final void setResetValue (Quat newResetValue) {
		resetValue = newResetValue;

		// A null reset value hides the reset button, so its action never runs with null.
		_reset.setVisible(resetValue != null);
	}

	/**
	 * Get the reset value. Can be null.
	 */
	public final Quat getResetValue () {
		return resetValue;
	}

	public final void onExternalSet () {
		// Value or mode has changed due to external event
		onQuatSet();
		// Keeps an open popup in step with an external change instead of leaving the old angles
		// showing.
		if (_panel.isVisible()) {
			updatePopup();
		}
	}

	private boolean isValueAdjusting () {
		// Covers all seven text fields of both views; the popup's change listener depends on this.
		return x.isValueAdjusting() || y.isValueAdjusting() || z.isValueAdjusting() || w.isValueAdjusting()
				|| _x.isValueAdjusting() || _y.isValueAdjusting() || _z.isValueAdjusting();
	}

	public final void setEditable (boolean editable) {
		// Default view
		this.editable = editable;
		x.setEditable(editable);
		y.setEditable(editable);
		z.setEditable(editable);
		w.setEditable(editable);

		// Popup
		_x.setEditable(editable);
		_y.setEditable(editable);
		_z.setEditable(editable);
	}

	public final boolean isEditable () {
		return editable;
	}

	public final void setDelayEvents (boolean delayEvents) {
		x.setDelayEvents(delayEvents);
		y.setDelayEvents(delayEvents);
		z.setDelayEvents(delayEvents);
		w.setDelayEvents(delayEvents);

		_x.setDelayEvents(delayEvents);
		_y.setDelayEvents(delayEvents);
		_z.setDelayEvents(delayEvents);
	}

	public final boolean isDelayEvents () {
		// Reading x alone is enough, because setDelayEvents applies the same flag to all seven
		// fields.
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
		// A listener that throws is logged, and the loop continues with the rest.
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
