/*
 * Stores the graph's named parameters as boxed values in one insertion-ordered map. The type of a
 * parameter is whichever setter last wrote it, and the typed getters and is-checks test that type
 * with instanceof. ParamFloat and ParamInt read their bound names through these methods.
 */
package com.ixledex.animation.graph;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Named parameters of an animation graph; each holds a boolean, an int or a float. Nodes and
 * conditions refer to them by name.
 */
public class Params {
    /**
     * One map for all types, so a name has exactly one value; setting an existing name with
     * another type replaces it and changes its type.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public final void clear() {
        values.clear();
    }

    /**
     * Returns the boolean parameter, or false if there is no boolean of that name.
     */
    public final boolean getBool(String name) {
        final Object value = values.get(name);
        // Missing names and names holding an int or a float both read as false, so isBool is
        // needed to tell them apart.
        return value instanceof Boolean ? (Boolean) value : false;
    }

    /**
     * Returns the float parameter, or 0 if there is no float of that name.
     */
    public final float getFloat(String name) {
        final Object value = values.get(name);
        // An int parameter does not read as a float here; ParamFloat converts it itself.
        return value instanceof Float ? (Float) value : 0f;
    }

    /**
     * Returns the int parameter, or 0 if there is no int of that name.
     */
    public final int getInt(String name) {
        final Object value = values.get(name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public final int getNumParams() {
        return values.size();
    }

    public final boolean isBool(String name) {
        return values.get(name) instanceof Boolean;
    }

    public final boolean isFloat(String name) {
        return values.get(name) instanceof Float;
    }

    public final boolean isInt(String name) {
        return values.get(name) instanceof Integer;
    }

    /**
     * Returns the names of the parameters, in the order they were first set.
     */
    public final Set<String> keySet() {
        // The set is the map's live key view, so it follows later changes and removing from it
        // removes the parameter.
        return values.keySet();
    }

    /**
     * Replaces the parameters with those of the other.
     */
    public final void set(Params params) {
        // Without this check, clearing first would also empty the source map before it is copied.
        if (params == this) {
            return;
        }
        values.clear();
        // The boxed values are immutable, so sharing them leaves the two Params independent.
        values.putAll(params.values);
    }

    public final void setBool(String name, boolean value) {
        values.put(name, value);
    }

    public final void setFloat(String name, float value) {
        values.put(name, value);
    }

    public final void setInt(String name, int value) {
        values.put(name, value);
    }
}
