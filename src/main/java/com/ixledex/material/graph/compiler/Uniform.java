/*
 * Declares a uniform, always with the uniform qualifier. The built-in constructor copies the type,
 * precision, array length and enum name of a ShaderUniform.BuiltIn, so the declared name is the
 * constant's name and no define guards it.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * A uniform of a shader.
 */
public final class Uniform extends ShaderDeclaration {

    public Uniform(final ShaderType type, final ShaderPrecision precision, final int length, final String name, final String defineConditional) {
        super(type, precision, length, name, defineConditional);
    }

    /**
     * The uniform of a built-in, unguarded.
     */
    public Uniform(final ShaderUniform.BuiltIn builtIn) {
        this(builtIn.type, builtIn.precision, builtIn.arrayLength, builtIn.name(), null);
    }

    public String code(final int version, final ShaderScope scope) {
        return code("uniform");
    }
}
