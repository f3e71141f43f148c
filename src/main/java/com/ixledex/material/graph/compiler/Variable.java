/*
 * Describes a local variable of main: declaration writes its precision when not empty, its type
 * and its name, for the compiler to end with an assignment or semicolon. toString gives the bare
 * name, so the variable can be joined into code.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A local variable of a shader's main function.
 */
public final class Variable {

    public final String name;
    public final ShaderType type;
    public final ShaderPrecision precision;

    public Variable(final String name, final ShaderType type, final ShaderPrecision precision) {
        this.name = name;
        this.type = type;
        this.precision = precision;
    }

    /**
     * The declaration without its end, for example "MEDIUMP vec3 l0", to be followed by an
     * assignment or ";".
     */
    public final String declaration() {
        final String p = precision != null ? precision.toString() : "";
        // A null precision makes the text start at the type, as in vec3 l0.
        return (p.isEmpty() ? "" : p + " ") + type + " " + name;
    }

    /**
     * The name, so a variable can be written into code as it is.
     */
    @Override
    public final String toString() {
        return name;
    }
}
