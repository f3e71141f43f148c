package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

/**
 * Edits a String field through a text field whose editor value mirrors the string, with empty text
 * turned into null. set records a change, wrapped in beforeChange and afterChange, only when the
 * value differs from the current one.
 */
final class StringField implements IFieldEditor {

	private final FieldEditContext<String> field;
	private TextField textField;
	
	public StringField(FieldEditContext<String> field) {
		this.field = field;
	}

	@Override
	public void initField() {
		String value = (String) field.getEditorFieldValue();
		// A null editor value leaves the field untouched here; clearing is applied in set.
		if (value != null) {
			field.setFieldValue(value);
		}
	}
	
	private void set(String value) {
		if (!Objects.equals(value, field.getFieldValue())) {
			field.beforeChange();
			
			field.setEditorFieldValue(value);
			initField();
			// initField ignores null, so null is written to the field directly.
			if (value == null) {
				field.setFieldValue(null);
			}
			
			field.afterChange();
		}
	}
	
	@Override
	public Widget createWidget() {
		textField = new TextField();
		textField.addChangeListener((e) -> {
			if (textField.isValueAdjusting()) {
				String value = textField.getText();
				// Only the empty string maps to null. Whitespace such as " " is kept as is.
				value = value == null || value.length() != 0 ? value : null;
				set(value);
			}
		});
		
		onExternalSet();
		
		return textField;
	}
	
	@Override
	public void onExternalSet() {
		String value;
		if (field.hasEditorFieldValue()) {
			value = (String) field.getEditorFieldValue();
		} else {
			value = field.getFieldValue();
		}
		textField.setText(value);
	}
	
	@Override
	public void destroy(IGLApi api) {
		
	}
}
