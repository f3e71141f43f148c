/*
 * Reflection helpers for the injector: one maps an object's field values by type for listener
 * arguments, the other finds a final field able to hold a given type.
 */
package ixledex.tool.plugin.inject;

import com.ixledex.util.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

class ReflectionExtended {
  /**
   * Keyed by declared field type, so when two fields share a type the later one in getAllFields
   * order wins.
   */
  public static Map<Class, Object> findFieldsValueMap(final Object instance, final boolean includeNull) throws Exception {
    final Map<Class, Object> targets = new HashMap<>();
    final Field[] fields = Reflection.getAllFields(instance.getClass());
    for (final Field field : fields) {
      final Object value = Reflection.getFieldValue(instance, field);
      if(includeNull || value != null)
        targets.put(field.getType(), value);
    }
    return targets;
  }

  /**
   * Returns the first final field whose type is the given type or a supertype of it, e.g. a List
   * field for ArrayList; null if none.
   */
  public static Field findFinalFieldsOfType(final Class<?> clazz, final Class<?> type) {
    final Field[] fields = Reflection.getAllFields(clazz);
    for (final Field field : fields) {
      if(Modifier.isFinal(field.getModifiers()) && field.getType().isAssignableFrom(type)){
        return field;
      }
    }
    return null;
  }
}
