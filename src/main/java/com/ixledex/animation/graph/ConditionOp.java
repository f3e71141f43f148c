/*
 * Comparisons used by the float and int conditions, done on doubles so both share one switch; with
 * a NaN operand only notEquals holds.
 */
package com.ixledex.animation.graph;

/**
 * Comparison of a parameter (left) with a value (right).
 */
public enum ConditionOp {
    equals,
    greater,
    less,
    notEquals;

    final boolean compare(double left, double right) {
        switch (this) {
            case equals: return left == right;
            case greater: return left > right;
            case less: return left < right;
            case notEquals: return left != right;
            default: throw new IllegalStateException();
        }
    }
}
