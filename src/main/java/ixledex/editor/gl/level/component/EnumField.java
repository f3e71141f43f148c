/*
 * Edits an enum field with a combo box listing every constant of the given enum class. The stored
 * editor value is copied to the live field by initField, and user selections go through set().
 * onExternalSet selects the stored value, falling back to the live one, and requires createWidget
 * to have run first.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class EnumField<T extends Enum<T>> implements IFieldEditor {

    private final FieldEditContext<T> field;

    private ComboBox<T> enumList;

    private final Class<T> clazz;

    public EnumField(FieldEditContext<T> field, Class<T> clazz) {
        this.field = field;
        this.clazz = clazz;
    }

    @Override
    public void initField() {
        // A null stored value leaves the live field unchanged.
        Enum<T> fieldValue = (Enum<T>) field.getEditorFieldValue();
        if (fieldValue != null) {
            field.setFieldValue((T) fieldValue);
        }
    }

    private void set(T e) {
        T currentValue = field.getFieldValue();
        // Selecting the current value is a no-op, so no change is recorded.
        if (!Objects.equals(e, currentValue)) {
            field.beforeChange();
            // Only the editor value is written here; the live value is not assigned directly.
            field.setEditorFieldValue(e);
            field.onFieldSet();
            field.afterChange();
        }
    }

    @Override
    public Widget createWidget() {
        enumList = new ComboBox<>();
        // The combo box lists the constants in declaration order.
        enumList.setElements((clazz.getEnumConstants()));
        enumList.addChangeListener(event -> {
            // Selections set programmatically that do not report isValueAdjusting are not written
            // back.
            if (enumList.isValueAdjusting()) {
                T newValue = enumList.getSelectedElement();
                set(newValue);
            }
        });
        onExternalSet();
        return enumList;
    }

    @Override
    public void onExternalSet() {
        Enum<T> e = field.hasEditorFieldValue() ? (Enum<T>) field.getEditorFieldValue() : field.getFieldValue();
        enumList.setSelectedElement((T) e);
    }

    @Override
    public void destroy(IGLApi gl) {

    }

}
