/*
 * Edits a float field through a text field. User input is stored as the editor value in the
 * component and then copied into the live object by initField. The display prefers the stored
 * value and falls back to the live one.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class FloatField implements IFieldEditor {

	private final FieldEditContext<Float> field;

	private TextField textField;

	public FloatField(FieldEditContext<Float> field) {
		this.field = field;
	}

	public void initField () {
		Float editValue = field.getEditorFieldValue();
		if (editValue != null) {
			field.setFieldValue(editValue);
		}
	}

	/**
	 * An unchanged value returns before beforeChange, so no change notification is sent.
	 */
	private void set (float value) {
		Float value2 = field.getFieldValue();
		if (value2 != null && value == value2) {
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
				// The current live value, or 0 when it reads as null, is passed as the fallback
				// for the text conversion.
				Float fallback = field.getFieldValue();
				set(textField.getTextAsFloatOrSet(fallback != null ? fallback : 0));
			}
		});
		onExternalSet();
		return textField;
	}

	/**
	 * A stored or live value that reads as null is displayed as 0.
	 */
	public void onExternalSet () {
		float value;
		if (field.hasEditorFieldValue()) {
			Float editValue = field.getEditorFieldValue();
			value = editValue != null ? editValue : 0;
		} else {
			Float liveValue = field.getFieldValue();
			value = liveValue != null ? liveValue : 0;
		}
		textField.setText(Float.toString(value));
	}

	@Override
	public void destroy (IGLApi gl) {
	}

}
