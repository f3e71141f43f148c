/*
 * Declares a varying by GLSL version: from 130 on it is out in the Vertex scope and in in any
 * other scope, including Both and None; below 130 it is varying in every stage.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A value written by the vertex shader and read, interpolated, by the fragment shader.
 */
public final class Varying extends ShaderDeclaration {

    public Varying(final ShaderType type, final ShaderPrecision precision, final int length, final String name, final String defineConditional) {
        super(type, precision, length, name, defineConditional);
    }

    public String code(final int version, final ShaderScope scope) {
        if (version >= 130) {
            return code(scope == ShaderScope.Vertex ? "out" : "in");
        }
        return code("varying");
    }
}
