/*
 * Describes one component of a game object by its class name and a map of field values. A
 * component can extend a base component from the game object's parent, and then it keeps only
 * fields whose values differ from the base. Reads fall back to the base, and writing a value equal
 * to the base's drops the local entry. The create and store methods move this data to and from a
 * ComponentAssetIO record, linking a component to its base by hash, with -1 meaning no base.
 */
package ixledex.assetrepo.gameobject;

import ixledex.assetrepo.io.ComponentAssetIO;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.io.log.Log;
import com.ixledex.model.ModelInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ComponentAsset implements IHash {

    /**
     * -1 marks an unassigned hash; setHash accepts one assignment and then throws.
     */
    private int hash = -1;
    private final ComponentAsset extend;
    private final String componentClassName;
    private final HashMap<String, Object> fields;

    // package access
    ComponentAsset(ComponentAsset extend) {
        // Takes the base's class name, so an extending component always allocates the same class
        // as its base.
        this.extend = extend;
        this.componentClassName = extend.componentClassName;
        this.fields = new HashMap<>();
    }

    public ComponentAsset(String componentClassName) {
        this.extend = null;
        this.componentClassName = componentClassName;
        this.fields = new HashMap<>();
    }

    @Override
    public int getHash() {
        return this.hash;
    }

    @Override
    public void setHash(int hash) {
        if (this.hash != -1) {
            throw new IllegalStateException();
        }
        this.hash = hash;
    }

    ComponentAsset getExtend() {
        return this.extend;
    }

    public final boolean isInstanced() {
        return this.extend != null;
    }

    @Override
    public String toString() {
        return toString(componentClassName);
    }

    public static String toString(String componentClassName) {
        // Example: "a.b.RigidBodyComponent" loses package and suffix to give "RigidBody", then
        // "Rigid Body"; a name ending in ComponentSandbox skips the first suffix and has the
        // second removed whole.
        int lastPointAt = componentClassName.lastIndexOf(".");
        if (lastPointAt > 0) {
            componentClassName = componentClassName.substring(lastPointAt + 1);
        }
        // remove component and *ComponentSandbox suffixes
        final String[] suffixes = {"Component", "ComponentSandbox"};
        for (String toRemove : suffixes) {
            if (componentClassName.endsWith(toRemove)) {
                componentClassName = componentClassName.substring(0, componentClassName.length() - toRemove.length());
            }
        }
        final StringBuilder formattedSb = new StringBuilder(componentClassName);
        // add spaces for camel case. starting from the end
        for (int i = formattedSb.length() - 1; i > 0; i--) {
            if (Character.isUpperCase(formattedSb.charAt(i))) {
                formattedSb.insert(i, " ");
            }
        }
        return formattedSb.toString();
    }

    public final IComponent alloc() throws RuntimeException {
        try {
            // Model components get a fresh ModelInstance; runtime exceptions pass through
            // unchanged and checked ones from reflection are wrapped.
            final Class<?> componentClass = Class.forName(componentClassName);
            if (ModelComponent.class.isAssignableFrom(componentClass)) {
                final ModelComponent mc = (ModelComponent) componentClass.newInstance();
                mc.modelInstance = new ModelInstance();
                return mc;
            } else {
                return (IComponent) componentClass.newInstance();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final ComponentAsset clone() {
        // The copy uses the plain constructor, so it has no base and an unset hash, and only this
        // object's own entries are copied, not values inherited from the base.
        final ComponentAsset copy = new ComponentAsset(this.componentClassName);
        for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
            final String fieldName = entry.getKey();
            final Object fieldValue = entry.getValue();
            copy.fields.put(fieldName, fieldValue);
        }
        return copy;
    }

    public final Class<? extends IComponent> getComponentClass() {
        try {
            return (Class<? extends IComponent>) Class.forName(this.componentClassName);
        } catch (Throwable t) {
            Log.printStack(t);
            return null;
        }
    }

    public final String getComponentClassName() {
        return this.componentClassName;
    }

    public final boolean contains(String key) {
        final boolean contains = fields.containsKey(key);
        // A key missing locally is looked up in the base, and from there in the base's own base.
        return !contains && isInstanced() ? this.extend.contains(key) : contains;
    }

    public final boolean isDefault(String key) {
        // Only looks at local entries, so a key set nowhere also counts as default.
        return !fields.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public final <T> T get(String key) {
        return this.fields.containsKey(key) ? (T) this.fields.get(key) : this.isInstanced() ? this.extend.get(key) : null;
    }

    public final void set(String key, Object value) {
        // Storing a value equal to the base's removes the override, so an instanced component with
        // no real changes keeps an empty map.
        if (isInstanced() && Objects.equals(this.extend.get(key), value)) {
            this.fields.remove(key);
        } else {
            this.fields.put(key, value);
        }
    }

    public final String[] fieldNames() {
        final Set<String> fieldNames;
        // A set merges base and local names so each appears once.
        if (isInstanced()) {
            fieldNames = new HashSet<>();
            fieldNames.addAll(this.extend.fields.keySet());
            fieldNames.addAll(this.fields.keySet());
        } else {
            fieldNames = this.fields.keySet();
        }
        final String[] array = new String[fieldNames.size()];
        fieldNames.toArray(array);
        return array;
    }

    final void remove(String key) {
        this.fields.remove(key);
    }

    public final boolean hasChanges() {
        if (isInstanced()) {
            // Only keys the base defines are checked; a local key the base lacks does not count as
            // a change.
            for (String fieldName : this.extend.fields.keySet()) {
                if (!isDefault(fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    static ComponentAsset create(ComponentAssetIO compInfo, GameObjectAsset go) {
        final int extendHash = compInfo.getExtendHash();
        final ComponentAsset component;
        // The base is looked up by hash among the parent game object's components; a hash that
        // matches none throws IllegalStateException.
        if (extendHash != -1) {
            component = new ComponentAsset(find(go.getExtend(), extendHash));
        } else {
            component = new ComponentAsset(compInfo.getComponentClassName());
        }
        component.setHash(compInfo.getHash());
        // Fields go through set, so values equal to the base's are dropped as they load.
        for (String fieldName : compInfo.fieldNames()) {
            component.set(fieldName, compInfo.get(fieldName));
        }
        return component;
    }

    private static ComponentAsset find(final GameObjectAsset extend, final int hash) {
        for (ComponentAsset c : extend.getComponents()) {
            if (c.getHash() == hash) {
                return c;
            }
        }
        throw new IllegalStateException();
    }

    public void store(ComponentAssetIO compInfo) {
        final ComponentAsset extend = isInstanced() ? this.extend : null;
        final int extendHash = extend != null ? extend.getHash() : -1;
        compInfo.setHash(getHash());
        compInfo.setExtendHash(extendHash);
        compInfo.setComponentClassName(this.componentClassName);
        // Only local overrides are written; inherited values stay with the base and are found
        // again through the extend hash on load.
        for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            compInfo.set(key, value);
        }
    }
}
