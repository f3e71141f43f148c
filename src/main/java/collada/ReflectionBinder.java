/*
 * Binds textual names and values onto Java objects through reflection: it loads classes by path,
 * builds instances from an optional string value, sets properties through setters or fields, and
 * calls named methods. Four maps memoize class lookups, each class's public methods, and each
 * method's or constructor's parameter types. String values become typed arguments through
 * WidgetTagParser.parseValue, using the parameter type of the chosen member. Failures are logged,
 * then either rethrown as RuntimeException when loading or instantiating, or reported by a false
 * return when setting or calling.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.util.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ReflectionBinder {

    /**
     * Caches keyed by class path, class, method and constructor; an entry is added on the first
     * lookup of its key and nothing here removes it.
     */
    private final HashMap<String, Class<?>> classByName = new HashMap<String, Class<?>>();
    private final HashMap<Class<?>, Method[]> methodsByClass = new HashMap<Class<?>, Method[]>();
    private final HashMap<Method, Class<?>[]> parameterTypesByMethod = new HashMap<Method, Class<?>[]>();
    private final HashMap<Constructor<?>, Class<?>[]> parameterTypesByConstructor = new HashMap<Constructor<?>, Class<?>[]>();

    /**
     * True for exactly one parameter when a value is given, or none when no value is given; with
     * noValue false, a two-parameter method gives false.
     */
    private boolean matchesArity(final Method method, final boolean noValue) {
        final int parameterTypes = parameterTypesOf(method).length;
        return (parameterTypes == 1 && !noValue) || (parameterTypes == 0 && noValue);
    }

    /**
     * Asks reflection for the parameter types only on the first call for a constructor and serves
     * later calls from the cache.
     */
    private Class<?>[] parameterTypesOf(final Constructor<?> constructor) {
        Class<?>[] parameterTypes = parameterTypesByConstructor.get(constructor);

        if (parameterTypes == null) {
            parameterTypes = constructor.getParameterTypes();
            parameterTypesByConstructor.put(constructor, parameterTypes);
        }

        return parameterTypes;
    }

    /**
     * Same memoization as the constructor variant, keyed by Method.
     */
    private Class<?>[] parameterTypesOf(final Method method) {
        Class<?>[] parameterTypes = parameterTypesByMethod.get(method);

        if (parameterTypes == null) {
            parameterTypes = method.getParameterTypes();
            parameterTypesByMethod.put(method, parameterTypes);
        }

        return parameterTypes;
    }

    /**
     * Computes type.getMethods() once per class; that array holds public methods, inherited ones
     * included.
     */
    private synchronized Method[] methodsOf(final Class<?> type) {
        Method[] methods = methodsByClass.get(type);

        if (methods == null) {
            methods = type.getMethods();
            methodsByClass.put(type, methods);
        }

        return methods;
    }

    /**
     * Resolves a path not yet cached with ParserUtils.forName and caches the result; any throwable
     * is logged and rethrown wrapped in a RuntimeException.
     */
    public final Class<?> loadClass(final String path) {
        try {
            Class<?> type = classByName.get(path);

            if (type == null) {
                type = ParserUtils.forName(path);
                classByName.put(path, type);
            }

            return type;

        } catch (final Throwable th) {
            Log.printStack(th);
            throw new RuntimeException(th);
        }
    }

    /**
     * A null value selects the default constructor. Otherwise the first one-parameter constructor
     * is used, or else a two-parameter one whose first parameter accepts a UI, and the string is
     * parsed into the type of the value parameter.
     */
    public final Object instantiate(final Class<?> type, final UI ui, final String value) {
        final boolean defaultContructor = (value == null);

        try {
            if (defaultContructor) {

                // use the default contructor
                return Reflection.newInstance(type);
            } else {

                // try to find a constructor with one argument
                Constructor<?> constructor = null;
                final Constructor<?>[] constructors = Reflection.getConstructors(type);

                for (Constructor<?> constructor_i : constructors) {
                    if (parameterTypesOf(constructor_i).length == 1) {
                        constructor = constructor_i;
                        break;
                    }
                }

                boolean uiConstructor = false;
                if (constructor == null) {

                    // try to find a constructor with a UI and one argument
                    for (Constructor<?> constructor_i : constructors) {
                        final Class<?>[] parameterTypes = parameterTypesOf(constructor_i);
                        // isAssignableFrom(UI.class) holds when the first parameter is UI or a
                        // supertype of it, so the ui argument fits there.
                        if (parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(UI.class)) {
                            constructor = constructor_i;
                            uiConstructor = true;
                            break;
                        }
                    }
                }

                // The value parameter is the second for a UI constructor, otherwise the first; if
                // neither search matched, constructor is null, and the exception that follows is
                // logged and rethrown below.
                final Object argument = WidgetTagParser.parseValue(value,
                  parameterTypesOf(constructor)[uiConstructor ? 1 : 0], ui, null);

                if (uiConstructor) {
                    return Reflection.newInstance(constructor, ui, argument);
                } else {
                    return Reflection.newInstance(constructor, argument);
                }
            }

        } catch (final Throwable th) {
            Log.printStack(th);
            throw new RuntimeException(th);
        }
    }

    /**
     * Looks for a public setter, named from the property, that takes one parameter accepting the
     * value's runtime class, or any one-parameter setter when value is null. If that path throws,
     * a field of that name is set instead; if that also fails, both exceptions are logged and
     * false is returned.
     */
    public final boolean setProperty(final Object object, final String name, final Object value) {
        try {
            // first try a setter: setName( ... )
            Method setter = null;
            final String setterMethodName = Reflection.setterOfMethodName(name);

            for (Method setter_i : methodsOf(object.getClass())) {
                if (setter_i.getName().equals(setterMethodName)) {
                    final Class<?>[] parameterTypes = parameterTypesOf(setter_i);
                    if ((parameterTypes.length == 1)
                      && (value == null || parameterTypes[0].isAssignableFrom(value.getClass()))) {

                        setter = setter_i;
                        break;
                    }
                }
            }

            Reflection.invoke(object, setter, value);

            return true;

        } catch (final Throwable setterExpt) {

            // try to set the field directly
            try {
                final Field field = Reflection.getField(object.getClass(), name);
                Reflection.setFieldValue(object, field, value);
                return true;

            } catch (final Throwable fieldExpt) {
                Log.printStack(setterExpt);
                Log.printStack(fieldExpt);
            }
        }

        return false;
    }

    /**
     * Like setProperty, but parses the string to the chosen member's parameter type, and a null
     * value calls a no-argument method. An arity-matching setter wins; otherwise the first
     * arity-matching method named exactly methodName is used.
     */
    protected final boolean setParsedProperty(final Object object, final String methodName, final String value,
      final UI ui) {
        final boolean noValue = (value == null);

        try {
            // first try a setter: setName( ... )
            Method setter = null;
            final String setterMethodName = Reflection.setterOfMethodName(methodName);

            final Method[] methods = methodsOf(object.getClass());
            Method methodNotSetter = null;

            // The loop stops at the first matching setter; a plain-named match is only recorded,
            // so a setter later in the array still overrides it.
            for (Method methodValue_i : methods) {

                // First priority: setter with a matching parameter count
                if (methodValue_i.getName().equals(setterMethodName)) {
                    if (matchesArity(methodValue_i, noValue)) {
                        setter = methodValue_i;
                        break;
                    }
                } else if (methodNotSetter == null && methodValue_i.getName().contentEquals(methodName)) {

                    // record the first method named like the property with a matching parameter count
                    if (matchesArity(methodValue_i, noValue)) {
                        methodNotSetter = methodValue_i;
                    }
                }
            }

            if (setter != null) {

                // a setter-method was found, it takes precedence
                methodNotSetter = setter;
            }

            if (noValue) {

                // a method with no value
                Reflection.invoke(object, methodNotSetter);

                return true;

            } else {

                // try to parse the property value according to the parameter of the method
                final Object parsedValue = WidgetTagParser.parseValue(value,
                  parameterTypesOf(methodNotSetter)[0], ui, methodName);

                Reflection.invoke(object, methodNotSetter, parsedValue);

                return true;
            }

        } catch (final Throwable setterExpt) {

            // try to set the field directly
            try {
                final Field field = Reflection.getField(object.getClass(), methodName);
                // The string is parsed to the field's declared type before it is assigned.
                Reflection.setFieldValue(object, field, WidgetTagParser.parseValue(
                  value, field.getType(), ui, methodName));

                return true;

            } catch (final Throwable fieldExpt) {
                Log.printStack(setterExpt);
                Log.printStack(fieldExpt);
            }
        }

        return false;
    }

    /**
     * Calls the first public method with this name taking one parameter that accepts the value's
     * runtime class, or no parameters when value is null; any failure is logged and reported as
     * false.
     */
    public final boolean callMethod(final Object object, final String name, final Object value) {
        final boolean noValue = (value == null);
        Method method = null;

        try {
            for (final Method method_i : methodsOf(object.getClass())) {
                if (method_i.getName().equals(name)) {
                    final Class<?>[] parameterTypes = parameterTypesOf(method_i);
                    final int parametersCount = parameterTypes.length;

                    // Matching uses the runtime class, so an Integer value fits an Integer or
                    // Object parameter but not a primitive int.
                    if ((!noValue && (parametersCount == 1) && parameterTypes[0].isAssignableFrom(value.getClass())) ||
                      (noValue && (parametersCount == 0))) {

                        method = method_i;
                        break;
                    }
                }
            }

            if (noValue) {
                Reflection.invoke(object, method);
            } else {
                Reflection.invoke(object, method, value);
            }

            return true;

        } catch (final Throwable th) {
            Log.printStack(th);
        }

        return false;
    }
}
