/*
 * Adds the failing input to a node error, naming it by its name in quotes or, failing that, by its
 * index, and keeps the index for callers.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * An input of a node of the graph could not be compiled.
 */
public class CompilerInputException extends CompilerNodeException {

    private static final long serialVersionUID = 1L;

    private final int inputIndex;

    public CompilerInputException(final String message, final GraphNode node, final int inputIndex) {
        super(message + " " + inputName(node, inputIndex), node);
        this.inputIndex = inputIndex;
    }

    private static String inputName(final GraphNode node, final int index) {
        // A null node, an index out of range or an unnamed input falls back to the index: input 2
        // gives #2, and an input named uv gives 'uv'.
        final String name = node != null && index >= 0 && index < node.getNumInputs() ? node.getInput(index).getName() : null;
        return name != null ? "'" + name + "'" : "#" + index;
    }

    /**
     * Index of the input that could not be compiled.
     */
    public final int getInputIndex() {
        return inputIndex;
    }
}
