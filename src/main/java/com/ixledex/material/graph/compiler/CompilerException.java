/*
 * Unchecked base of the graph compile errors: it extends RuntimeException and carries only a
 * message.
 */
package com.ixledex.material.graph.compiler;

/**
 * A material graph could not be compiled into shader code.
 */
public class CompilerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CompilerException(final String message) {
        super(message);
    }
}
