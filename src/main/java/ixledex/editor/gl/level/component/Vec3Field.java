/*
 * Edits a Vec3 field in place through a three-component vector widget. The field's Vec3 object is
 * never replaced, only overwritten with set, and that same object is stored as the editor value.
 * Changes reach the field only from afterChange while the widget reports value adjusting.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Vec3Field implements IFieldEditor {

	private final FieldEditContext<Vec3> field;
	private ixledex.tool.plugin.ui.widget.math.Vec3Field vec3Field;

	public Vec3Field(FieldEditContext<Vec3> field) {
		this.field = field;
	}

	@Override
	public void initField() {
		Vec3 value = (Vec3) field.getEditorFieldValue();
		if (value != null) {
			// Copies into the existing vector, so the field value must be non-null.
			field.getFieldValue().set(value);
		}
	}

	private void set(Vec3 vec3) {
		Vec3 val = field.getFieldValue();
		if (!Objects.equals(vec3, val)) {
			field.beforeChange();
			
			val.set(vec3);
			field.setEditorFieldValue(val);
			field.onFieldSet();
			
			field.afterChange();
		}
	}

	@Override
	public Widget createWidget() {
		vec3Field = new ixledex.tool.plugin.ui.widget.math.Vec3Field();
		vec3Field.addChangeEventListener(new ChangeEventListener() {
			
			@Override
			public void beforeChange() {
				
			}
			
			@Override
			public void afterChange() {
				if (vec3Field.isValueAdjusting()) {
					Vec3 vec3 = vec3Field.getVector();
					Vec3Field.this.set(vec3);
				}
			}
		});
		
		onExternalSet();
		
		return vec3Field;
	}

	@Override
	public void onExternalSet() {
		// Passes a fresh copy, so the widget never holds the field's own object.
		Vec3 vec3 = new Vec3();
		if (field.hasEditorFieldValue()) {
			vec3.set((Vec3) field.getEditorFieldValue());
		} else {
			vec3.set(field.getFieldValue());
		}
		vec3Field.setVector(vec3);
	}
	
	@Override
	public void destroy(IGLApi api) {
		
	}
}
