/*
 * Edits a Stream field through a text field holding its path. The stored editor value is that path
 * string, and initField builds a Stream from it. Typed text is trimmed, blank text means no
 * stream, and set records a change only when the new Stream differs from the current value.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.io.Stream;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class StreamField implements IFieldEditor {

	private final FieldEditContext<Stream> field;
	private TextField textField;

	public StreamField(FieldEditContext<Stream> field) {
		this.field = field;
	}
	
	@Override
	public void initField() {
		if (field.hasEditorFieldValue()) {
			String path = (String) field.getEditorFieldValue();
			// A stored null path clears the field value.
			field.setFieldValue(path == null ? null : new Stream(path));
		}
	}
	
	private void set(Stream stream) {
		if (!Objects.equals(stream, field.getFieldValue())) {
			field.beforeChange();
			
			String newPath = stream == null ? null : stream.getPath();
			field.setEditorFieldValue(newPath);
			initField();
			
			field.afterChange();
		}
	}

	@Override
	public Widget createWidget() {
		textField = new TextField();
		textField.addChangeListener((e) -> {
			if (textField.isValueAdjusting()) {
				String value = textField.getText();
				Stream stream = null;
				if (value != null) {
					// Example: "  a/b.png " becomes "a/b.png", while "   " becomes a null stream.
					value = value.trim();
					if (value.length() > 0) {
						stream = new Stream(value);
					}
				}
				set(stream);
			}
		});
		
		onExternalSet();
		
		return textField;
	}

	@Override
	public void onExternalSet() {
		String path;
		// Prefers the stored path and falls back to the runtime value's path.
		if (field.hasEditorFieldValue()) {
			path = (String)field.getEditorFieldValue();
		} else {
			Stream stream = field.getFieldValue();
			if (stream != null) {
				path = stream.getPath();
			} else {
				path = null;
			}
		}
		textField.setText(path);
	}
	
	@Override
	public void destroy(IGLApi api) {
		
	}
}
