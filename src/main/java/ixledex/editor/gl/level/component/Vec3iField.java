/*
 * Binds a Vec3i field of an edited object to a three-integer widget. initField copies any stored
 * editor value into the live field value, and createWidget builds the widget and shows the current
 * value. User edits go through set, which writes the field in place between before and after
 * change notifications. onExternalSet pushes outside changes back into the widget.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.math.Vec3i;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Vec3iField implements IFieldEditor {

    private ixledex.tool.ui.widget.Vec3iField vec3iField;
    private final FieldEditContext<Vec3i> field;

    public Vec3iField(FieldEditContext<Vec3i> field) {
        this.field = field;
    }

    @Override
    public void initField() {
        Vec3i temp = field.getEditorFieldValue();
        if (temp != null) field.getFieldValue().set(temp);
    }

    private void set(Vec3i newValue) {
        Vec3i temp = field.getFieldValue();
        // Equal vectors return early, so no change notifications fire when the widget reports the
        // value the field already holds.
        if (!Objects.equals(newValue, temp)) {
            field.beforeChange();
            temp.set(newValue);
            field.setEditorFieldValue(temp);
            field.onFieldSet();
            field.afterChange();
        }
    }


    @Override
    public Widget createWidget() {
        vec3iField = new ixledex.tool.ui.widget.Vec3iField();
        vec3iField.addChangeEventListener(new ChangeEventListener() {

            @Override
            public void beforeChange() {

            }

            @Override
            public void afterChange() {
                // Only events raised while the widget reports value adjusting are written back to
                // the field.
                if (vec3iField.isValueAdjusting()) {
                    Vec3i vec3i = vec3iField.getVector();
                    set(vec3i);
                }
            }
        });
        onExternalSet();
        return vec3iField;
    }

    @Override
    public void onExternalSet() {
        // A fresh vector is passed, so this call never hands the widget the field's own instance;
        // a stored editor value wins over the live field value.
        Vec3i temp = new Vec3i();
        if (field.hasEditorFieldValue()) {
            temp.set(field.getEditorFieldValue());
        } else temp.set(field.getFieldValue());
        vec3iField.setVector(temp);
    }

    @Override
    public void destroy(IGLApi gl) {

    }


}
