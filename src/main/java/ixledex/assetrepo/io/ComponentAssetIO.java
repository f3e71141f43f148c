/*
 * Holds one component's serialized state: its class name, two hash values that stay -1 until set,
 * and a map from field name to value. Only code in this package can create instances; values go in
 * through set and come back through get and fieldNames.
 */
package ixledex.assetrepo.io;

import java.util.HashMap;
import java.util.Set;

public final class ComponentAssetIO {

  private final HashMap<String, Object> fields;
  private String componentClassName;
  private int hash;
  private int extendHash;
  
  ComponentAssetIO(){
    this.hash = -1;
    this.extendHash = -1;
    
    this.fields = new HashMap<>();
  }//ComponentAssetIO

  
  public int getHash(){
    return hash;
  }
  public int getExtendHash(){
    return extendHash;
  }
  public String getComponentClassName(){
    return componentClassName;
  }

  public void setHash(final int hash){
    this.hash = hash;
  }
  public void setExtendHash(final int extendHash){
    this.extendHash = extendHash;
  }
  public void setComponentClassName(final String componentClassName){
    this.componentClassName = componentClassName;
  }


  /**
   * Returns a fresh array of the current keys, in the HashMap's unspecified order; fields added
   * later do not appear in it.
   */
  public final String[] fieldNames(){
    final Set<String> keys = this.fields.keySet();
    
    final String[] nn = new String[keys.size()];
    keys.toArray(nn);
    
    return nn;
  }

  /**
   * Gives null both for a field that was never set and for one set to null.
   */
  public final Object get(final String field){
    return this.fields.get(field);
  }//get
  
  
  public final void set(final String field, final Object v){
    // Setting a name that already exists replaces its value.
    this.fields.put(field, v);
  }//set
  
  
}
