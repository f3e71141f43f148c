/*
 * Reports a node field holding a value the node can't be compiled with, quoting the field name
 * ahead of the node description.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A field (property) of a node has a value the node cannot be compiled with.
 */
public class WrongFieldValueException extends CompilerNodeException {

    private static final long serialVersionUID = 1L;

    public WrongFieldValueException(final GraphNode node, final String fieldName) {
        super("Wrong value of field '" + fieldName + "'", node);
    }
}
