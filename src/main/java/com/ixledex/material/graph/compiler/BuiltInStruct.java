/*
 * Builds, once per light when the enum is loaded, the text declaring that light's material uniform
 * as ten separate uniforms. The constructor joins a fixed list of member names, types and
 * precisions to the built-in uniform's name. lightMaterialStruct picks the constant by light
 * index, relying on the constants being declared in light order.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderUniform;

/**
 * Declarations of the built-in structured uniforms: each light material uniform is declared as
 * one uniform per member, named "&lt;uniform&gt;_&lt;member&gt;", as set by
 * {@link com.ixledex.shader.LightMaterial}.
 */
public enum BuiltInStruct {
    lightMaterialStruct0(ShaderUniform.BuiltIn.lightMaterial0),
    lightMaterialStruct1(ShaderUniform.BuiltIn.lightMaterial1),
    lightMaterialStruct2(ShaderUniform.BuiltIn.lightMaterial2),
    lightMaterialStruct3(ShaderUniform.BuiltIn.lightMaterial3);

    /** The declarations, to be written before the other uniforms. */
    public final String structCode;

    private BuiltInStruct(final ShaderUniform.BuiltIn uniform) {
        final String prefix = "uniform ";
        // With lightMaterial0 this gives a space, lightMaterial0 and an underscore, so the
        // position member becomes lightMaterial0_position.
        final String name = " " + uniform.name() + "_";
        this.structCode = ""
                + prefix + ShaderPrecision.HIGHP + " vec4" + name + "position;\n"
                + prefix + Compiler.C_P + " vec3" + name + "ambient;\n"
                + prefix + Compiler.C_P + " vec3" + name + "diffuse;\n"
                + prefix + Compiler.C_P + " vec3" + name + "specular;\n"
                + prefix + ShaderPrecision.MEDIUMP + " float" + name + "shininess;\n"
                + prefix + ShaderPrecision.MEDIUMP + " vec3" + name + "attenuation;\n"
                + prefix + ShaderPrecision.LOWP + " float" + name + "spot;\n"
                + prefix + Compiler.N_P + " vec3" + name + "spotDirection;\n"
                + prefix + ShaderPrecision.MEDIUMP + " float" + name + "spotCosCutoff;\n"
                + prefix + ShaderPrecision.MEDIUMP + " float" + name + "spotExponent;\n";
    }

    /**
     * The declarations of the light material uniform of the light, 0 to
     * {@link ShaderUniform.BuiltIn#MAX_NUM_LIGHTS} - 1.
     */
    public static BuiltInStruct lightMaterialStruct(final int index) {
        // The index is the constant's position, so lightMaterialStruct(2) is lightMaterialStruct2;
        // an index outside 0 to 3 throws ArrayIndexOutOfBoundsException. values() makes a new
        // array on each call.
        return values()[index];
    }
}
