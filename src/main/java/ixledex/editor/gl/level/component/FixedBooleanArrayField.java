/*
 * Edits a boolean array as a row of checkboxes. The live array is modified in place, while the
 * editor value stored in the component is kept as a separate array copy. Each refresh from outside
 * rebuilds the checkboxes from the stored values, or from the live values when nothing is stored.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

final class FixedBooleanArrayField implements IFieldEditor {

	private final FieldEditContext<boolean[]> field;

	private Panel panel;

	public FixedBooleanArrayField(FieldEditContext<boolean[]> field) {
		this.field = field;
	}

	/**
	 * Copies the stored values into the live array in place, so the live array must be at least as
	 * long as the stored one.
	 */
	public void initField () {
		boolean[] values = field.getFieldValue();
		boolean[] editValues = field.getEditorFieldValue();
		if (editValues != null) {
			System.arraycopy(editValues, 0, values, 0, editValues.length);
		}
	}

	/**
	 * Writes the live array directly, then stores a copy: the existing stored array is reused when
	 * it is not default and has the same length; otherwise the live array is cloned, so the stored
	 * value never aliases it.
	 */
	private void set (int index, boolean value) {
		boolean[] value2 = field.getFieldValue();
		if (value == value2[index]) {
			return;
		}

		field.beforeChange();
		value2[index] = value;
		// TODO: allocation!
		boolean[] value3 = field.getEditorFieldValue();
		if (field.isEditorFieldValueDefault() || value3 == null || value3.length != value2.length) {
			value3 = value2.clone();
		} else {
			System.arraycopy(value2, 0, value3, 0, value2.length);
		}
		field.setEditorFieldValue(value3);
		field.onFieldSet();
		field.afterChange();
	}

	public Widget createWidget () {
		panel = new Panel();
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());
		onExternalSet();
		return panel;
	}

	/**
	 * All checkboxes are removed and rebuilt each time, so the count follows the current array
	 * length.
	 */
	public void onExternalSet () {
		boolean[] values = field.getEditorFieldValue();
		if (values == null) {
			values = field.getFieldValue();
		}

		panel.removeAll();

		String[] labels = {"X", "Y", "Z", "W"};
		for (int i = 0; i < values.length; i++) {
			CheckBox checkBox = new CheckBox(new Label());
			checkBox.setInsets(0, 0, 0, 12);
			// Arrays of up to 4 elements get X, Y, Z, W labels; longer arrays are labelled by
			// index.
			if (values.length <= 4) {
				checkBox.setText(labels[i]);
			} else {
				checkBox.setText(Integer.toString(i));
			}
			checkBox.setSelected(values[i]);
			checkBox.getConstraint().gridX = i;
			// A per-iteration copy of i is captured, so each listener writes its own element.
			int index = i;
			checkBox.addChangeListener(event -> {
				// Only user-driven changes write, so setSelected during a rebuild does not trigger
				// set.
				if (checkBox.isValueAdjusting()) {
					set(index, checkBox.isSelected());
				}
			});
			panel.add(checkBox);
		}
	}

	@Override
	public void destroy (IGLApi gl) {
	}
}
