/*
 * Key-value store of configuration properties with per-key defaults. It dispatches a change event
 * through the tool whenever set actually alters a value.
 */
package ixledex.tool.plugin.settings;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.ConfigurationPropertyChangeEvent;

import java.util.HashMap;
import java.util.Objects;

public class Properties {
    private final HashMap<PropertyKey, Object> properties = new HashMap<PropertyKey, Object>();

    private final PluginTool tool;

    public Properties(final PluginTool tool) {
        this.tool = tool;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final PropertyKey key) {
        // Unset keys yield the key's default; the cast is unchecked, so a wrong T fails at the
        // caller.
        return (T) properties.getOrDefault(key, key.getDefaultValue());
    }

    public <T> void set(final PropertyKey key, final T value) {
        // Compared against the effective value, so setting a key to its default while unset stores
        // nothing and fires no event.
        if (!Objects.equals(get(key), value)) {
            properties.put(key, value);
            firePropertyChange(key, value);
        }
    }

    private void firePropertyChange(final PropertyKey key, final Object value) {
        tool.dispatchEvent(new ConfigurationPropertyChangeEvent(key, value));
    }

    public interface PropertyKey {
        Object getDefaultValue();
    }
}
