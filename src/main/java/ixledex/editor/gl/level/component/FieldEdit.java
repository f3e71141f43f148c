/*
 * Describes one editable field as an index into a serializer, with its display name, description,
 * sandbox flag and annotations. The field name and type come from the serializer each time they
 * are asked for. Values are read and written by name on any object the serializer supports.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.serialize.api.ISerializer;

import java.lang.annotation.Annotation;

final class FieldEdit {

    private final ISerializer serializer;
    private final int fieldIndex;
    private final Annotation[] annotations;

    public final String displayName;
    public final String displayDescription;
    public final boolean sandboxed;

    /**
     * Bean fields pass no annotations, so the array is then empty and getAnnotation returns null.
     */
    public FieldEdit(ISerializer serializer, int fieldIndex, String displayName, String displayDescription, boolean sandboxed, Annotation... annotations) {
        this.serializer = serializer;
        this.fieldIndex = fieldIndex;
        this.displayName = displayName;
        this.displayDescription = displayDescription;
        this.sandboxed = sandboxed;
        this.annotations = annotations;
    }

    @Override
    public String toString() {
        return getFieldName();
    }

    public String getFieldName() {
        return serializer.getFieldName(fieldIndex);
    }

    public Class<?> getFieldType() {
        return serializer.getFieldType(fieldIndex);
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        for (Annotation annotation : annotations) {
            // Returns the first annotation whose type is assignable from the requested class, or
            // null if none is.
            if (annotation.annotationType().isAssignableFrom(annotationClass)) {
                return (T) annotation;
            }
        }
        return null;
    }

    <T> T getFieldValue(Object object) {
        // The cast is unchecked; a mismatched T fails only where the caller uses the value.
        return (T) serializer.getField(object, getFieldName());
    }

    <T> void setFieldValue(Object object, T value) throws Throwable {
        // Failures from the serializer propagate to the caller unchanged.
        serializer.setField(object, getFieldName(), value);
    }

}
