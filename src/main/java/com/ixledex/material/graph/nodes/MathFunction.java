/*
 * Lists the math operations a graph node can perform and builds the matching node, with up to
 * three inputs connected.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

/**
 * Math functions.
 */
public enum MathFunction {

    add, subtract, multiply, divide,
    cos, sin, tan, acos, asin, atan, atan2, pow, sqrt, inversesqrt,
    exp, exp2, log, log2, abs, sign, floor, ceil, fract, mod, min, max, clamp,
    mix, step, smoothstep, length, distance, dot, cross, normalize,
    faceforward, reflect, refract, refract2;

    /**
     * Asks MathFunction1, MathFunction2 and MathFunction3 in that order whether they accept this
     * constant. The first that does is created with the function set, and a constant that none
     * accepts throws IllegalStateException.
     */
    public final GraphNode create() {

        if(MathFunction1.checkFunction(this)) {
            final MathFunction1 node = new MathFunction1();
            node.setFunction(this);
            return node;
        }
        else
        if(MathFunction2.checkFunction(this)) {
            final MathFunction2 node = new MathFunction2();
            node.setFunction(this);
            return node;
        }
        else
        if(MathFunction3.checkFunction(this)) {
            final MathFunction3 node = new MathFunction3();
            node.setFunction(this);
            return node;
        }
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * These overloads build on each other and connect the given nodes to slots 0, 1 and 2 in
     * argument order.
     */
    public final GraphNode create(GraphNode input0) {
        final GraphNode out = create();
        out.connect(0, input0);
        return out;
    }

    public final GraphNode create(GraphNode input0, GraphNode input1) {
        final GraphNode out = create(input0);
        out.connect(1, input1);
        return out;
    }

    public final GraphNode create(GraphNode input0, GraphNode input1, GraphNode input2) {
        final GraphNode out = create(input0, input1);
        out.connect(2, input2);
        return out;
    }
}
