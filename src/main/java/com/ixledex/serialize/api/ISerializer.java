/*
 * Name-based contract a serializer follows for one class. alloc builds an instance from string
 * attributes and a field accessor, getField and setField read and write a field by name, and
 * isFieldActive and setFieldActive switch individual fields on or off.
 */
package com.ixledex.serialize.api;

import java.util.Map;

public interface ISerializer<T> {
    public abstract T alloc(Map<String, String> attributes, Serializer.IFieldAccess fieldAccess, String serializeType) throws Exception;
    
    public abstract Map<String, String> getAttributes(T inst);
    
    public abstract Object getField(T inst, String field);
    
    public abstract String getFieldName(int index);
    
    public abstract Class<?> getFieldType(int index);
    
    public abstract int getNumFields();
    
    public abstract Class<T> getSerializeClass();
    
    public abstract String getSerializeType();
    
    public abstract boolean isDefaultValue(String attr, Object value);
    
    public abstract boolean isFieldActive(String field);
    
    public abstract void setFieldActive(String field, boolean active);
    
    public abstract boolean setField(T inst, String field, Object value) throws Exception;
}
