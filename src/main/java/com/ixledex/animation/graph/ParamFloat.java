/*
 * Keeps a float setting of a node and, when bound to a parameter name, refreshes it from the
 * graph's Params on each update. The node calls update and then reads the value through get.
 */
package com.ixledex.animation.graph;

/**
 * A float value of a node that can be bound by name to a parameter of the graph; while bound, each
 * update takes the parameter's value.
 */
public final class ParamFloat {
    private float value;
    private String ref;

    public ParamFloat(float value) {
        this.value = value;
    }

    public final float get() {
        return value;
    }

    /**
     * Returns the name of the bound parameter, or null.
     */
    public final String getRef() {
        return ref;
    }

    public final void set(float value) {
        this.value = value;
    }

    /**
     * Copies the value and the binding of the other.
     */
    public final void set(ParamFloat param) {
        this.value = param.value;
        this.ref = param.ref;
    }

    public final void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Takes the value of the bound parameter, if it is set in the graph as a float or an int.
     */
    public final void update(AnimGraph graph) {
        // Unbound, the value set through set stays as it is.
        if (ref == null) {
            return;
        }
        final Params params = graph.getParams();
        // A float parameter is checked first, and an int one is widened to float; if the name is
        // missing or holds a boolean, the last value is kept.
        if (params.isFloat(ref)) {
            value = params.getFloat(ref);
        } else if (params.isInt(ref)) {
            value = params.getInt(ref);
        }
    }
}
