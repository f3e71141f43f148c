/*
 * Reports an input connected to a node whose type it does not take, naming the input and then the
 * node.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * The node connected to an input gives a value of a type the input does not take.
 */
public class WrongInputTypeException extends CompilerInputException {

    private static final long serialVersionUID = 1L;

    public WrongInputTypeException(final GraphNode node, final int inputIndex) {
        super("Wrong type for input", node, inputIndex);
    }
}
