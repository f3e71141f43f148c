/*
 * Exposes a class's public fields to a serializer, reading and writing them directly by
 * reflection. The constructor takes the fields from getFields, sorts them by name, drops one
 * called name, and stores names and Field objects in two arrays indexed alike. Every accessor
 * works by that index, and getSerializer wraps the extractor in an ExtractorSerializer.
 */
package com.ixledex.serialize.api;

import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import collada.ExtractorSerializer;

/** This class gets and sets values directly to public fields of a class */
public final class FieldExtractor<T> implements IExtractor<T> , Comparator<Field> {
    private final Class<T> type;
    private final String[] fieldNames;
    private final Field[] fields;
    
    public FieldExtractor(Class<T> type)
    {
        this.type = type;
        Array<String> fieldNames = new Array<String>();
        Array<Field> fields = new Array<Field>();
        
        Field[] allFields = type.getFields();
        // Name order fixes each field's index, e.g. fields beta and alpha get indices 1 and 0.
        Arrays.sort(allFields, this);
        
        for (Field field : allFields) {
            boolean isPublic = ((field.getModifiers() & Modifier.PUBLIC)!=0);
            if (!isPublic) continue;
            
            String name = field.getName();
            // A field called name is never exposed, the same rule BeanExtractor applies to
            // properties.
            if (name.equals("name")) continue;
            
            fieldNames.add(name);
            fields.add(field);
        }
        
        int count = fieldNames.size();
        String[] _fieldNames = new String[count];
        Field[] _fields = new Field[count];
        // The entries are copied one by one into fixed arrays, so later lookups index plain
        // arrays.
        for (int i=0; i<count; i++) {
            _fieldNames[i] = fieldNames.get(i);
            _fields[i] = fields.get(i);
        }
        
        this.fieldNames = _fieldNames;
        this.fields = _fields;
    }
    
    @Override
    public final int compare(Field o1, Field o2)
    {
        return o1.getName().compareTo(o2.getName());
    }
    
    public static <T> ISerializer<T> serializerOf(Class<T> clas)
    {
        return new FieldExtractor<T>(clas).getSerializer();
    }
    
    /**
     * Not part of IExtractor; returns the underlying Field at an index and throws for an index out
     * of range.
     */
    public final Field getField(int i) {
        return fields[i];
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
		// Reads the declared type from the Field on each call instead of caching it.
		return fields[fieldIndex].getType();
	}
    
    @Override
	public final Object getFieldValue(T inst, int fieldIndex) {
        Field f = fields[fieldIndex];
        try {
            // Any throwable from the read is caught and null is returned, so null can also signal
            // a failed read.
            return Reflection.getFieldValue(inst, f);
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
            // A fresh instance is built with the no-argument constructor on every call, and its
            // field value counts as the default; any failure answers false.
            T inst = type.newInstance();
            Object defaultValue = getFieldValue(inst, fieldIndex);
            return Objects.equals(value, defaultValue);
        } catch (Throwable e) {return false;}
	}
    
    @Override
	public final boolean setFieldValue(T inst, int fieldIndex, Object value) throws Exception {
        // Exceptions from the write propagate; true is returned whenever it completes.
        Reflection.setFieldValue(inst, fields[fieldIndex], value);
        return true;
	}
}
