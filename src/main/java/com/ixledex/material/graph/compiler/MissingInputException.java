/*
 * Reports an unconnected required input; its message reads Missing input 'a': followed by the node
 * description.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A required input of a node is not connected.
 */
public class MissingInputException extends CompilerInputException {

    private static final long serialVersionUID = 1L;

    public MissingInputException(final GraphNode node, final int inputIndex) {
        super("Missing input", node, inputIndex);
    }
}
