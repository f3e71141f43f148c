/*
 * Reports a node needed in a stage it can't be computed in; the message gives only the node
 * description.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A node would have to be computed in a shader stage it cannot be computed in.
 */
public class WrongShaderScopeException extends CompilerNodeException {

    private static final long serialVersionUID = 1L;

    public WrongShaderScopeException(final GraphNode node) {
        super("Wrong shader stage", node);
    }
}
