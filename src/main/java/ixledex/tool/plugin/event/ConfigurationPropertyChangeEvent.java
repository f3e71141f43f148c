package ixledex.tool.plugin.event;

import ixledex.tool.plugin.settings.Properties;

/**
 * Called when the value of a property changed.<br>
 * @param <Key> A settings property.
 */
public class ConfigurationPropertyChangeEvent< Key extends Properties.PropertyKey > implements IEvent {
  private final Key    property;
  private final Object value;
  
  public ConfigurationPropertyChangeEvent(final Key property, final Object value) {
    this.property = property;
    this.value = value;
  }
  
  public Key getProperty() {
        return property;
    }
  
  @SuppressWarnings("unchecked")
  public <T> T getValue() {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T)value;
    }
}
