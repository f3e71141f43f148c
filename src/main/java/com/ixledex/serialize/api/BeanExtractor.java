/*
 * Exposes a class's JavaBean-style properties to a serializer through reflection. The constructor
 * scans the public methods in name order and keeps each one-argument setX whose getX getter, or
 * isX if there is no getX, returns exactly the setter's parameter class. Four parallel arrays then
 * share one index per property. Every accessor reads or writes by that index, and getSerializer
 * wraps the extractor in an ExtractorSerializer.
 */
package com.ixledex.serialize.api;

import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import collada.ExtractorSerializer;

/**
 * Acts as its own Comparator so the constructor can sort methods by name.
 */
public final class BeanExtractor<T> implements IExtractor<T> , Comparator<Method> {
    private final Class<T> type;
    /**
     * Index i in fieldNames, fieldTypes, getters and setters always describes the same property,
     * in setter-name order.
     */
    private final String[] fieldNames;
    private final Class<?>[] fieldTypes;
    private final Method[] getters;
    private final Method[] setters;
    
    public BeanExtractor(Class<T> type)
    {
        this.type = type;
        Array<String> fieldNames = new Array<String>();
        Array<Class<?>> fieldTypes = new Array<Class<?>>();
        Array<Method> getters = new Array<Method>();
        Array<Method> setters = new Array<Method>();
        
        Method[] methods = type.getMethods();
        // The property order follows setter names alphabetically whatever order getMethods
        // returns, e.g. setAlpha gets index 0 and setBeta index 1.
        Arrays.sort(methods, this);
        
        for (Method method : methods)
        {
            Class<?>[] params = method.getParameterTypes();
            String methodName = method.getName();
            if (methodName.startsWith("set") && params.length==1) {
                Method getter = null;
                // Any throwable from the lookup is swallowed and leaves getter null, so a failed
                // getX lookup falls through to the isX lookup.
                try {getter = Reflection.getMethod(type, "get"+methodName.substring(3));}
                catch (Throwable e) {}
                if (getter==null) {
                    try {getter = Reflection.getMethod(type, "is"+methodName.substring(3));}
                    catch (Throwable e) {}
                }
                if (getter==null) continue;
                
                Class<?> valueClass = params[0];
                // The check is exact class identity, so setX(int) paired with Integer getX() is
                // dropped, as is a getter returning a subclass.
                if (getter.getReturnType()!=valueClass) continue;
                
                // Only the first letter after set is lower-cased: setFooBar becomes fooBar, and
                // setURL becomes uRL.
                String name = Character.toLowerCase(methodName.charAt(3))+methodName.substring(4);
                // A property derived as name is never exposed.
                if (name.equals("name")) continue;
                
                fieldNames.add(name);
                fieldTypes.add(valueClass);
                getters.add(getter);
                setters.add(method);
            }
        }
        
        int count = fieldNames.size();
        String[] _fieldNames = new String[count];
        Class<?>[] _fieldTypes = new Class<?>[count];
        Method[] _getters = new Method[count];
        Method[] _setters = new Method[count];
        fieldNames.toArray(_fieldNames);
        fieldTypes.toArray(_fieldTypes);
        getters.toArray(_getters);
        setters.toArray(_setters);
        
        this.fieldNames = _fieldNames;
        this.fieldTypes = _fieldTypes;
        this.getters = _getters;
        this.setters = _setters;
    }
    
    @Override
    public final int compare(Method o1, Method o2)
    {
        return o1.getName().compareTo(o2.getName());
    }
    
    /**
     * Builds a new extractor on each call, so the class is rescanned every time.
     */
    public static <T> ISerializer<T> serializerOf(Class<T> clas)
    {
        return new BeanExtractor<T>(clas).getSerializer();
    }
    
    @Override
	public final int getFieldIndex(String fieldName) {
		// Linear scan that returns -1 for an unknown name or a null name.
		for (int i=0; i<fieldNames.length; i++)
            if (fieldNames[i].equals(fieldName))
            {
                return i;
            }
        return -1;
	}
    
    @Override
	public final String getFieldName(int fieldIndex) {
		return fieldNames[fieldIndex];
	}
    
    @Override
	public final Class<?> getFieldType(int fieldIndex) {
		// The recorded type is the setter's parameter class.
		return fieldTypes[fieldIndex];
	}
    
    @Override
	public final Object getFieldValue(T inst, int fieldIndex) {
        Method m = getters[fieldIndex];
        try {
            // Any throwable from the getter call is caught and null is returned, so a null result
            // can also mean that the read failed.
            return Reflection.invoke(inst, m);
        } catch (Throwable e)
        {
            return null;
        }
	}
    
    @Override
	public final int getNumFields() {
		return fieldNames.length;
	}
    
    @Override
	public final ISerializer<T> getSerializer() {
		return new ExtractorSerializer<T>(this);
	}
    
    @Override
	public final Class<T> getType() {
		return type;
	}
    
    @Override
	public final boolean isDefaultFieldValue(int fieldIndex, Object value) {
		try {
        // A fresh instance is built through the no-argument constructor on every call, and this
        // property's value on it counts as the default. The comparison uses Objects.equals, and
        // any failure answers false.
        T inst = type.newInstance();
        Object defaultValue = getFieldValue(inst, fieldIndex);
        return Objects.equals(value, defaultValue);
        } catch (Throwable e) {return false;}
	}
    
    @Override
	public final boolean setFieldValue(T inst, int fieldIndex, Object value) throws Exception {
        // Unlike getFieldValue, nothing is caught here; true is returned whenever the call
        // completes.
        Reflection.invoke(inst, setters[fieldIndex], value);
        return true;
	}
}
