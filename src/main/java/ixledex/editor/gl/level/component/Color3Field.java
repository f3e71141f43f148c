/*
 * Binds a Color3 field to a color picker widget. The field's Color3 object is updated in place and
 * never replaced, and the editor value is a Color3 as well. User changes go through set, and
 * onExternalSet copies the current color into the widget.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.math.Color3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Color3Field implements IFieldEditor {

	private final FieldEditContext<Color3> field;

	private ixledex.tool.plugin.ui.widget.math.Color3Field color3Field;

	public Color3Field(final FieldEditContext<Color3> field) {
		this.field = field;
	}

	@Override
	public void initField() {
		// update from edit field
		final Color3 color = (Color3) field.getEditorFieldValue();
		if (color != null)
			field.getFieldValue().set(color);
	}

	private void set(final Color3 color3) {
		final Color3 currentColor = field.getFieldValue();
		if (!Objects.equals(color3, currentColor)) {
			field.beforeChange();
			// Copies into the existing field color, then stores that same object as the editor
			// value and applies it through onFieldSet rather than initField.
			currentColor.set(color3);
			field.setEditorFieldValue(currentColor);
			field.onFieldSet();
			field.afterChange();
		}
	}

	@Override
	public Widget createWidget() {
		color3Field = new ixledex.tool.plugin.ui.widget.math.Color3Field();
		color3Field.addChangeEventListener(new ChangeEventListener() {

			@Override
			public void beforeChange() {
			}

			@Override
			public void afterChange() {
				// only react to changes made in the widget
				if (color3Field.isValueAdjusting()) {
					final Color3 tex = color3Field.getColor();
					set(tex);
				}
			}
		});
		onExternalSet();
		return color3Field;
	}

	@Override
	public void onExternalSet() {
		// A fresh Color3 keeps the widget from sharing the field's color object.
		final Color3 color = new Color3();
		if (field.hasEditorFieldValue())
			color.set((Color3) field.getEditorFieldValue());
		else
			color.set(field.getFieldValue());

		color3Field.setColor(color);
	}

	@Override
	public void destroy(final IGLApi gl) {
	}

}
