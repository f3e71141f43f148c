/*
 * Shows a nested, non-component value as its own grid of sub-editors inside an owning
 * ComponentPanel. The object is both the field editor and its widget. Its sub-fields are the bean
 * fields of the field's class.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

/**
 * Similar to {@link ComponentPanel}
 */
class ComplexField<T> extends FieldContainer implements IFieldEditor {

    private final FieldEditContext<T> field;
    private final ComponentPanel owner;

    ComplexField(ComponentPanel owner, FieldEditContext<T> field) {
        super(owner.worldEditorModule);
        this.owner = owner;
        this.field = field;
        // initFields calls back into getFields and initField, so owner and field must be assigned
        // before this line.
        initFields();
    }

    @Override
    Array<FieldEdit> getFields() {
        // The false flag marks the sub-fields as not sandboxed, so they survive
        // updateOnSandboxChange.
        return getFields(field.getFieldClass(), false);
    }

    @Override
    void initField(FieldEdit fieldEdit) {
        // Each sub-editor is built against this field's context and reports to the owning panel.
        registerField(FieldFactory.create(owner, field, fieldEdit));
    }

    @Override
    public Widget createWidget() {
        return this;
    }

    @Override
    public void initField() {
    }

    @Override
    public void onExternalSet() {
    }
}
