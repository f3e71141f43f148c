/*
 * Condition that holds when a named boolean parameter of the graph equals a fixed value. from and
 * to are only stored and reported through ICondition, and evaluate reads the parameter afresh on
 * each call.
 */
package com.ixledex.animation.graph;

/**
 * Holds when the boolean parameter has the given value.
 */
public final class ConditionBool implements ICondition {
    private int from;
    private int to;
    private String valueLeftRef;
    private boolean valueRight;

    /** For the serializer, which sets the fields afterwards. */
    public ConditionBool() {
    }

    public ConditionBool(int from, int to, String valueLeftRef, boolean valueRight) {
        this.from = from;
        this.to = to;
        this.valueLeftRef = valueLeftRef;
        this.valueRight = valueRight;
    }

    /**
     * False if the parameter is not a boolean of the graph.
     */
    @Override
    public final boolean evaluate(AnimGraph graph) {
        final Params params = graph.getParams();
        // isBool is checked first so getBool is only asked for a boolean parameter; a missing or
        // differently typed parameter makes the condition false for either valueRight.
        return params.isBool(valueLeftRef) && params.getBool(valueLeftRef) == valueRight;
    }

    @Override
    public final int getFrom() { return from; }

    @Override
    public final int getTo() { return to; }

    public final String getValueLeftRef() { return valueLeftRef; }

    public final boolean getValueRight() { return valueRight; }

    public final void setFrom(int from) { this.from = from; }

    public final void setTo(int to) { this.to = to; }

    public final void setValueLeftRef(String valueLeftRef) { this.valueLeftRef = valueLeftRef; }

    public final void setValueRight(boolean valueRight) { this.valueRight = valueRight; }
}
