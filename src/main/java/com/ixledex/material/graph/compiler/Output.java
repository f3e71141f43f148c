/*
 * Declares a shader output, always with the out qualifier whatever the GLSL version or stage; the
 * version and scope arguments only match those of the other declaration kinds.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A value a shader writes out; names starting with "gl_" are the built-in outputs, which are not
 * declared.
 */
public final class Output extends ShaderDeclaration {

    public Output(final ShaderType type, final ShaderPrecision precision, final int length, final String name, final String defineConditional) {
        super(type, precision, length, name, defineConditional);
    }

    public String code(final int version, final ShaderScope scope) {
        return code("out");
    }
}
