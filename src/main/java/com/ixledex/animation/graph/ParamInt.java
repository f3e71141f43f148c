/*
 * Keeps an int setting of a node and, when bound to a parameter name, refreshes it from the
 * graph's Params on each update. The node calls update and then reads the value through get.
 */
package com.ixledex.animation.graph;

/**
 * An int value of a node that can be bound by name to a parameter of the graph; while bound, each
 * update takes the parameter's value.
 */
public final class ParamInt {
    private int value;
    private String ref;

    public ParamInt(int value) {
        this.value = value;
    }

    public final int get() {
        return value;
    }

    /**
     * Returns the name of the bound parameter, or null.
     */
    public final String getRef() {
        return ref;
    }

    public final void set(int value) {
        this.value = value;
    }

    /**
     * Copies the value and the binding of the other.
     */
    public final void set(ParamInt param) {
        this.value = param.value;
        this.ref = param.ref;
    }

    public final void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Takes the value of the bound parameter, if it is set in the graph as an int or a float
     * (truncated).
     */
    public final void update(AnimGraph graph) {
        // Unbound, the value set through set stays as it is.
        if (ref == null) {
            return;
        }
        final Params params = graph.getParams();
        // An int parameter is checked first; a missing name or a boolean parameter leaves the last
        // value unchanged.
        if (params.isInt(ref)) {
            value = params.getInt(ref);
        } else if (params.isFloat(ref)) {
            // The cast drops the fraction toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
            value = (int) params.getFloat(ref);
        }
    }
}
