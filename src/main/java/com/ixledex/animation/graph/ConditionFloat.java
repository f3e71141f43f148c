/*
 * Condition that compares a named float parameter of the graph with a fixed value using a
 * ConditionOp. from and to are only stored and reported through ICondition, and evaluate reads the
 * parameter afresh on each call.
 */
package com.ixledex.animation.graph;

/**
 * Holds when the comparison of the float parameter with the value is true.
 */
public final class ConditionFloat implements ICondition {
    private int from;
    private int to;
    private String valueLeftRef;
    /**
     * Until an op is set, the condition tests equality.
     */
    private ConditionOp op = ConditionOp.equals;
    private float valueRight;

    /** For the serializer, which sets the fields afterwards. */
    public ConditionFloat() {
    }

    public ConditionFloat(int from, int to, String valueLeftRef, ConditionOp op, float valueRight) {
        this.from = from;
        this.to = to;
        this.valueLeftRef = valueLeftRef;
        this.op = op;
        this.valueRight = valueRight;
    }

    /**
     * False if the parameter is not a float of the graph.
     */
    @Override
    public final boolean evaluate(AnimGraph graph) {
        final Params params = graph.getParams();
        // isFloat guards getFloat, so a missing parameter gives false even for notEquals; both
        // floats widen to double exactly, so equals is exact float equality.
        return params.isFloat(valueLeftRef) && op.compare(params.getFloat(valueLeftRef), valueRight);
    }

    @Override
    public final int getFrom() { return from; }

    public final ConditionOp getOp() { return op; }

    @Override
    public final int getTo() { return to; }

    public final String getValueLeftRef() { return valueLeftRef; }

    public final float getValueRight() { return valueRight; }

    public final void setFrom(int from) { this.from = from; }

    public final void setOp(ConditionOp op) { this.op = op; }

    public final void setTo(int to) { this.to = to; }

    public final void setValueLeftRef(String valueLeftRef) { this.valueLeftRef = valueLeftRef; }

    public final void setValueRight(float valueRight) { this.valueRight = valueRight; }
}
