/*
 * Editor for ILight fields; hands the panel and context to ComplexField.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.light.ILight;

final class LightField extends ComplexField<ILight> {

	public LightField(ComponentPanel changeDispatch, FieldEditContext<ILight> field) {
		super(changeDispatch, field);
	}

}
