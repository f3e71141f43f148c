/*
 * Binds a Color4 field to a color picker widget. initField copies the stored editor value into the
 * live Color4 in place. createWidget must run before onExternalSet, because onExternalSet writes
 * to the widget it creates. User edits reach set(), which wraps the in-place update in the
 * context's beforeChange/afterChange calls.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Color4Field implements IFieldEditor {

    private final FieldEditContext<Color4> field;
    private ixledex.tool.plugin.ui.widget.math.Color4Field color4Field;

    public Color4Field(FieldEditContext<Color4> field) {
        this.field = field;
    }

    @Override
    public void initField() {
        // A null editor value leaves the live color untouched. Otherwise the existing Color4
        // instance is overwritten rather than replaced.
        Color4 fieldValue = (Color4) field.getEditorFieldValue();
        if (fieldValue != null) {
            field.getFieldValue().set(fieldValue);
        }
    }

    /**
     * Equal colors are a no-op, so no change is recorded. On a change, the live instance is
     * mutated and then that same object is handed back as the editor value.
     */
    private void set(Color4 color) {
        Color4 currentColor = field.getFieldValue();
        if (!Objects.equals(color, currentColor)) {
            field.beforeChange();
            currentColor.set(color);
            field.setEditorFieldValue(currentColor);
            field.onFieldSet();
            field.afterChange();
        }
    }

    @Override
    public Widget createWidget() {
        color4Field = new ixledex.tool.plugin.ui.widget.math.Color4Field();
        color4Field.addChangeEventListener(new ChangeEventListener() {
            @Override
            public void beforeChange() {
            }

            @Override
            public void afterChange() {
                // Only events raised while the widget reports isValueAdjusting are applied; every
                // other change event is ignored.
                if (color4Field.isValueAdjusting()) {
                    Color4 newColor = color4Field.getColor();
                    Color4Field.this.set(newColor);
                }
            }
        });
        onExternalSet();
        return color4Field;
    }

    @Override
    public void onExternalSet() {
        // A fresh Color4 is built so the widget never holds the field's own instance. The editor
        // value wins when present, otherwise the live value is shown.
        Color4 color = new Color4();
        if (field.hasEditorFieldValue()) {
            color.set((Color4) field.getEditorFieldValue());
        } else {
            color.set(field.getFieldValue());
        }
        color4Field.setColor(color);
    }

    @Override
    public void destroy(IGLApi gl) {
    }
}
