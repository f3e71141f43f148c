/*
 * Base panel that lays out one label and input widget per editable field in a grid and keeps them
 * in fieldPanels. Subclasses supply the field list and build each row, and initFields clears all
 * rows before rebuilding. getFields uses reflection: component classes expose only
 * @SerializableField fields, any other class exposes all of its bean fields with generated display
 * names.
 */
package ixledex.editor.gl.level.component;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.FieldExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

import java.lang.reflect.Field;
import java.util.HashSet;

abstract class FieldContainer extends Panel implements IDestroyable {

    @Inject
    WorldEditorModule worldEditorModule;
    /**
     * Rows in creation order. destroyFields removes entries by index, and updateOnSandboxChange
     * appends to the end.
     */
    final Array<FieldPanel> fieldPanels;

    FieldContainer(WorldEditorModule worldEditorModule) {
        // Injection runs first, so the injected worldEditorModule field is filled before
        // subclasses use it.
        worldEditorModule.getTool().inject(this);
        fieldPanels = new Array<>();
        setLayout(new GridLayout());
        Constraint constraint = getConstraint();
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        constraint.weightX = 1;
        constraint.weightY = 1;
    }

    final void initFields() {
        // Every existing row is removed first, so calling this again rebuilds the panel from
        // scratch.
        destroyFields(false);
        for (FieldEdit fieldEdit : getFields()) {
            initField(fieldEdit);
        }
    }

    abstract Array<FieldEdit> getFields();

    abstract void initField(FieldEdit fieldEdit);

    FieldPanel registerField(FieldEditContext<?> fieldContext) {
        // Add label
        int row = -fieldPanels.size();
        FieldPanel fieldPanel = new FieldPanel(fieldContext, row);
        add(fieldPanel.label);
        // Add input element
        add(fieldPanel.widget);
        // Register it
        fieldPanels.add(fieldPanel);
        return fieldPanel;
    }

    /**
     * Only the sandboxed rows are removed and rebuilt. The new rows go after the remaining
     * non-sandboxed ones.
     */
    public final void updateOnSandboxChange() {
        destroyFields(true);
        for (FieldEdit fieldEdit : getFields()) {
            if (fieldEdit.sandboxed) {
                initField(fieldEdit);
            }
        }
    }

    /**
     * Rows are matched by field name; names not present in the set are left as they are.
     */
    public final void onExternalSet(HashSet<String> changedFields) {
        for (FieldPanel fieldPanel : fieldPanels) {
            if (changedFields.contains(fieldPanel.getFieldName())) {
                fieldPanel.onExternalSet();
            }
        }

    }

    private void destroyFields(boolean sandboxed) {
        // The loop runs backwards so that removing index i does not shift the rows still to be
        // visited.
        for (int i = fieldPanels.size() - 1; i >= 0; i--) {
            FieldPanel fieldPanel = fieldPanels.get(i);
            // In sandboxed mode, rows for non-sandboxed fields are kept.
            if (sandboxed && !fieldPanel.fieldEdit.getFieldInfo().sandboxed) {
                continue;
            }

            IFieldEditor fieldEditor = fieldPanel.fieldEdit.getEditor();

            // Destroy sub fields, if complex
            worldEditorModule.destroy(fieldEditor);

            // Remove components from panel
            remove(fieldPanel.label);
            remove(fieldPanel.widget);

            // Unregister it
            fieldPanels.remove(i);
        }
    }

    @Override
    public void destroy(IGLApi gl) {
        for (FieldPanel fieldPanel : fieldPanels) {
            // Every row's editor gets the GL context, and sub-containers pass it on to their own
            // rows.
            fieldPanel.fieldEdit.getEditor().destroy(gl);
        }
    }

    static Array<FieldEdit> getFields(Class<?> editClass, boolean sandboxed) {
        Array<FieldEdit> fields = new Array<>();
        if (IComponent.class.isAssignableFrom(editClass)) {
            FieldExtractor extractor = new FieldExtractor(editClass);
            ISerializer serializer = extractor.getSerializer();

            // Check for annotated fields
            for (int i = 0; i < serializer.getNumFields(); i++) {
                String fieldName = serializer.getFieldName(i);
                Field f = extractor.getField(extractor.getFieldIndex(fieldName));
                SerializableField annotation = f.getAnnotation(SerializableField.class);
                if (annotation != null) {
                    // The name "className" is reserved for script fields: a script's own field
                    // with that name is logged and not shown.
                    if (sandboxed && fieldName.equals("className")) {
                        Log.printf("Field name %s is reserved.\n", "className");
                    } else {
                        fields.add(new FieldEdit(serializer, i, annotation.value(), annotation.desc(), sandboxed, f.getAnnotations()));
                    }
                }
            }
        } else {
            // Use all bean fields
            ISerializer serializer = BeanExtractor.serializerOf(editClass);
            for (int i = 0; i < serializer.getNumFields(); i++) {
                // Bean fields get no description and are never sandboxed. Their labels come from
                // the field name.
                fields.add(new FieldEdit(serializer, i, formatFieldName(serializer.getFieldName(i)), null, false));
            }
        }
        return fields;
    }

    /**
     * Capitalizes the first letter and puts a space before each later capital. For "maxSpeedX":
     * first "MaxSpeedX", then a space at index 8 gives "MaxSpeed X", then at index 3 gives "Max
     * Speed X". Scanning backwards keeps the unvisited indices valid after each insert. An empty
     * name throws StringIndexOutOfBoundsException.
     */
    private static String formatFieldName(String name) {
        StringBuilder builder = new StringBuilder(name);
        builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
        for (int i = builder.length() - 1; i > 0; i--) {
            if (Character.isUpperCase(builder.charAt(i))) {
                builder.insert(i, ' ');
            }
        }
        return builder.toString();
    }

}
