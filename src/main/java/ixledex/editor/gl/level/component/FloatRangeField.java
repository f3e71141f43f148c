/*
 * Edits a float field that has a Range annotation, using a slider bounded by the range's min and
 * max. It uses the same flow as the plain float editor: the slider value is stored as the editor
 * value, then copied into the live object by initField.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.gamekit.annotation.Range;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.Widget;

final class FloatRangeField implements IFieldEditor {

	private final FieldEditContext<Float> field;
	private final Range range;

	private Slider2 slider;

	public FloatRangeField(FieldEditContext<Float> field, Range range) {
		this.field = field;
		this.range = range;
	}

	public void initField () {
		Float editValue = field.getEditorFieldValue();
		if (editValue != null) {
			field.setFieldValue(editValue);
		}
	}

	/**
	 * Skips values equal to the live one; beforeChange runs before the store so the panel is
	 * notified ahead of the write.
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
		slider = new Slider2();
		slider.setMinValue(range.min());
		slider.setMaxValue(range.max());
		slider.addChangeListener(event -> {
			// Only user-driven slider moves write; setValue in onExternalSet does not feed back.
			if (slider.isValueAdjusting()) {
				set(slider.getValue());
			}
		});
		onExternalSet();
		return slider;
	}

	public void onExternalSet () {
		float value;
		if (field.hasEditorFieldValue()) {
			Float editValue = field.getEditorFieldValue();
			value = editValue != null ? editValue : 0;
		} else {
			Float fieldValue = field.getFieldValue();
			value = fieldValue != null ? fieldValue : 0;
		}
		// A null stored or live value puts the slider at 0.
		slider.setValue(value);
	}

	@Override
	public void destroy (IGLApi gl) {
	}

}
