/*
 * Adds a description of the node, its simple class name and its quoted name, to the message, as in
 * Wrong shader stage: Mix 'm1'.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A node of the graph could not be compiled.
 */
public class CompilerNodeException extends CompilerException {

    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so it is not written when the exception is serialized, and getNode
     * returns null after the exception is read back.
     */
    private final transient GraphNode node;

    public CompilerNodeException(final String message, final GraphNode node) {
        super(message + ": " + describe(node));
        this.node = node;
    }

    static String describe(final GraphNode node) {
        if (node == null) {
            return "null";
        }
        final String name = node.getName();
        return node.getClass().getSimpleName() + (name != null ? " '" + name + "'" : "");
    }

    /**
     * The node that could not be compiled.
     */
    public final GraphNode getNode() {
        return node;
    }
}
