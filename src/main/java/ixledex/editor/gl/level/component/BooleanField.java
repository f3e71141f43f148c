/*
 * Binds a Boolean field to a check box, with a Boolean editor value that initField copies into the
 * field value when it is non-null. User toggles go through set, which skips unchanged values and
 * wraps the update in beforeChange and afterChange. onExternalSet shows the editor value, or the
 * field value when no editor value exists.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Widget;

final class BooleanField implements IFieldEditor {

	private final FieldEditContext<Boolean> field;
	private CheckBox checkBox;

	public BooleanField(final FieldEditContext<Boolean> field) {
		this.field = field;
	}

	@Override
	public void initField() {
		// update from edit field
		final Boolean editorFieldValue = (Boolean) field.getEditorFieldValue();
		if (editorFieldValue != null)
			field.setFieldValue(editorFieldValue.booleanValue());
	}

	private void set(final boolean value) {
		// Unboxes the current field value, so that value must be non-null here.
		if (value != field.getFieldValue().booleanValue()) {
			field.beforeChange();
			field.setEditorFieldValue(Boolean.valueOf(value));
			initField();
			field.afterChange();
		}
	}

	@Override
	public Widget createWidget() {
		this.checkBox = new CheckBox();
		checkBox.addChangeListener(event -> {
			if (checkBox.isValueAdjusting())
				set(checkBox.isSelected());
		});
		onExternalSet();
		return checkBox;
	}

	@Override
	public void onExternalSet() {
		final boolean v;
		if (field.hasEditorFieldValue()) {
			final Boolean editorFieldValue = (Boolean) field.getEditorFieldValue();
			// An editor value that is present but null shows as unchecked.
			v = editorFieldValue != null ? Boolean.valueOf(editorFieldValue) : false;
		} else {
			v = field.getFieldValue();
		}
		checkBox.setSelected(v);
	}

	@Override
	public void destroy(final IGLApi gl) {
	}

}
