/*
 * Declares a vertex attribute, with the qualifier chosen by GLSL version: 130 and above write in,
 * and lower versions such as 120 write attribute.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A vertex attribute of the vertex shader.
 */
public final class Attribute extends ShaderDeclaration {

    public Attribute(final ShaderType type, final ShaderPrecision precision, final int length, final String name, final String defineConditional) {
        super(type, precision, length, name, defineConditional);
    }

    public String code(final int version, final ShaderScope scope) {
        return code(version >= 130 ? "in" : "attribute");
    }
}
