/*
 * Edits an int field through a text field. User input is stored as the editor value in the
 * component and then copied into the live object by initField. The display prefers the stored
 * value, showing a null stored value as 0, and otherwise shows the live value.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class IntField implements IFieldEditor {

	private final FieldEditContext<Integer> field;

	private TextField textField;

	public IntField(FieldEditContext<Integer> field) {
		this.field = field;
	}

	public void initField () {
		Integer editValue = field.getEditorFieldValue();
		if (editValue != null) {
			field.setFieldValue(editValue);
		}
	}

	/**
	 * An unchanged value returns before beforeChange; otherwise the value is stored, applied to
	 * the live field, then afterChange fires.
	 */
	private void set (int value) {
		int value2 = field.getFieldValue();
		if (value == value2) {
			return;
		}

		field.beforeChange();
		field.setEditorFieldValue(value);
		initField();
		field.afterChange();
	}

	public Widget createWidget () {
		textField = new TextField();
		textField.addChangeListener(event -> {
			if (textField.isValueAdjusting()) {
				// The current live value is passed as the fallback for the text-to-int conversion.
				int fallback = field.getFieldValue();
				set(textField.getTextAsIntOrSet(fallback));
			}
		});
		onExternalSet();
		return textField;
	}

	public void onExternalSet () {
		int value;
		if (field.hasEditorFieldValue()) {
			Integer editValue = field.getEditorFieldValue();
			value = editValue != null ? editValue : 0;
		} else {
			value = field.getFieldValue();
		}
		textField.setText(Integer.toString(value));
	}

	@Override
	public void destroy (IGLApi gl) {
	}

}
