/*
 * Index-based contract for reading and writing the fields of one class, implemented by
 * BeanExtractor and FieldExtractor. Indices run from 0 to getNumFields() minus one, and
 * getFieldIndex maps a name to its index.
 */
package com.ixledex.serialize.api;

public interface IExtractor<T> {
    public abstract int getFieldIndex(String fieldName);
	
	public abstract String getFieldName(int fieldIndex);
	
	public abstract Class<?> getFieldType(int fieldIndex);
	
	public abstract Object getFieldValue(T inst, int fieldIndex);
	
	public abstract int getNumFields();
	
	public abstract ISerializer<T> getSerializer();
	
	public abstract Class<T> getType();
	
	public abstract boolean isDefaultFieldValue(int fieldIndex, Object value);
	
	public abstract boolean setFieldValue(T inst, int fieldIndex, Object value) throws Exception;
}
