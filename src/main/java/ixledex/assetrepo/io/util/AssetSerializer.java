/*
 * Serializes a repository asset by reference only. getAttributes writes nothing but the ID from
 * getID under the value attribute, and the zero field count means no field data is ever written or
 * read. Subclasses supply getID and the type-specific parts of the interface.
 */
package ixledex.assetrepo.io.util;

import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

public abstract class AssetSerializer<T> implements ISerializer<T> {
  @Override
  public Map<String, String> getAttributes(T t) {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put(Serializer.Attrib.value.name(), getID(t));
    return map;
  }
  @Override
  public String getFieldName(int i) {
    // No field index is valid because getNumFields reports zero, so any call throws.
    throw new IllegalStateException();
  }
  @Override
  public Class<?> getFieldType(int i) {
    throw new IllegalStateException();
  }
  @Override
  public final void setFieldActive(String field, boolean active) {
    if(!active) throw new UnsupportedOperationException();
  }
  @Override
  public Object getField(T t, String field) {
    return null;
  }
  protected abstract String getID(T t);
  @Override
  public int getNumFields() {
    return 0;
  }
  @Override
  public boolean isDefaultValue(String field, Object obj) {
    return false;
  }
  @Override
  public final boolean isFieldActive(String field) {
    return true;
  }
  @Override
  public boolean setField(T t, String field, Object obj) {
    return false;
  }
}
