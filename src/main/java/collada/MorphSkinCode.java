/*
 * Generates vertex-stage shader code that first builds the position, and optionally the normal,
 * tangent and UV values, from static data, keyframe morphing or weighted morph targets, then
 * optionally applies four-influence skinning to the result. createBlock registers every attribute
 * and uniform the code may read, each tagged with the preprocessor symbol that guards it, and
 * names the compiler variables the code declares. getCode then emits the matching text. Both
 * methods test the same four final flags, so the names registered in one match the inputs the
 * other reads.
 */
package collada;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;

public final class MorphSkinCode implements LazyCode {
    /**
     * Each flag adds the matching attribute inputs and output variable in createBlock and the
     * matching lines in getCode. With all four false, only the position is produced.
     */
    private final boolean hasNormals;
    private final boolean hasTangents;
    private final boolean hasUvs;
    private final boolean hasUvSet2;

    public MorphSkinCode(boolean hasNormals, boolean hasTangents, boolean hasUvs, boolean hasUvSet2) {
        this.hasNormals = hasNormals;
        this.hasTangents = hasTangents;
        this.hasUvs = hasUvs;
        this.hasUvSet2 = hasUvSet2;
    }

    /**
     * Emits one braced block per influence, four in all. Each block adds that bone's matrix times
     * the attribute, scaled by its weight, into the skinPos, skinNrm and skinTan sums. Those sums
     * and attribPos, attribNrm and attribTan are declared by getCode just before this text is
     * inserted, so the output only compiles inside that surrounding code.
     */
    private final String buildSkinningCode() {
        var result = "";

        for (int i = 0; i < 4; i++) {
            // The influence index picks the vector component used for both the weight and the bone
            // index. For i = 2 the block reads the .z of the skin-weight input and indexes the
            // matrix array with int() of the .z of the skin-ID input. The default arm covers i =
            // 3.
            var weightSwizzle = switch (i) {
                case 0 -> ".x";
                case 1 -> ".y";
                case 2 -> ".z";
                default -> ".w";
            };
            // The bone index arrives as a float component and is converted with int() before it
            // indexes the matrix array. Normal and tangent sums sit inside
            // IXLEDEX_SKINNING_NRMTAN, so a shader built without that symbol skins only the
            // position. No guarded lines are written at all when neither flag is set.
            result += "\t{\n" +
                    "\t\t" + Compiler.W_P + " float weight = " + ShaderIn.skinWeights + weightSwizzle + ";\n" +
                    "\t\t" + ShaderUniform.BuiltIn.skinMatrices.precision + " " + ShaderUniform.BuiltIn.skinMatrices.type + " skinMatrix = " + ShaderUniform.BuiltIn.skinMatrices + "[int(" + ShaderIn.skinIDs + weightSwizzle + ")];\n" +
                    "\t\tskinPos += (skinMatrix * attribPos) * weight;\n" +
                    (this.hasNormals || this.hasTangents ?
                            "#ifdef IXLEDEX_SKINNING_NRMTAN\n" +
                                    (this.hasNormals ? "\t\tskinNrm += (skinMatrix * attribNrm) * weight;\n" : "") +
                                    (this.hasTangents ? "\t\tskinTan += (skinMatrix * attribTan) * weight;\n" : "") +
                                    "#endif\n"
                            : "") +
                    "\t}\n";
        }
        return result;
    }

    /**
     * Builds a vertex-only Block. The map value beside each attribute or uniform name is the
     * preprocessor symbol under which getCode reads that input.
     */
    public final Block createBlock(Compiler compiler) {
        var block = new CodeBlock(this);

        // Morphing, morph-target and skinning inputs are registered regardless of the flags,
        // because getCode emits the position lines that read them regardless of the flags.
        block.uniforms.put(ShaderUniform.BuiltIn.t.name(), "IXLEDEX_MORPHING");
        block.attributes.put(ShaderIn.vertex2.name(), "IXLEDEX_MORPHING");
        block.uniforms.put(ShaderUniform.BuiltIn.targetWeight0.name(), "IXLEDEX_MORPHTARGETS");
        block.uniforms.put(ShaderUniform.BuiltIn.targetWeight1.name(), "IXLEDEX_MORPHTARGETS");
        block.uniforms.put(ShaderUniform.BuiltIn.targetWeight2.name(), "IXLEDEX_MORPHTARGETS");
        block.uniforms.put(ShaderUniform.BuiltIn.targetWeight3.name(), "IXLEDEX_MORPHTARGETS");
        block.attributes.put(ShaderIn.targetPos0.name(), "IXLEDEX_MORPHTARGETS");
        block.attributes.put(ShaderIn.targetPos1.name(), "IXLEDEX_MORPHTARGETS");
        block.attributes.put(ShaderIn.targetPos2.name(), "IXLEDEX_MORPHTARGETS");
        block.attributes.put(ShaderIn.targetPos3.name(), "IXLEDEX_MORPHTARGETS");
        block.uniforms.put(ShaderUniform.BuiltIn.skinMatrices.name(), "IXLEDEX_SKINNING");
        block.attributes.put(ShaderIn.skinIDs.name(), "IXLEDEX_SKINNING");
        block.attributes.put(ShaderIn.skinWeights.name(), "IXLEDEX_SKINNING");

        // getCode reads the base vertex in every branch. Its entry carries null instead of a
        // symbol, as do the base normal, tangent, UV and second UV set entries below.
        block.attributes.put(ShaderIn.vertex.name(), null);
        // Declarations name the compiler variables that getCode's output declares. Here that is
        // the position variable, which the skinning block reuses.
        block.declarations.add(compiler.positionVar.name);

        // Each optional channel adds its base input, its keyframe and target inputs under their
        // NRMTAN or UV symbols, and its output variable. Leaving a flag off drops all of them
        // together.
        if (this.hasNormals) {
            block.attributes.put(ShaderIn.normal.name(), null);
            block.attributes.put(ShaderIn.normal2.name(), "IXLEDEX_MORPHING_NRMTAN");
            block.attributes.put(ShaderIn.targetNrm0.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.attributes.put(ShaderIn.targetNrm1.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.attributes.put(ShaderIn.targetNrm2.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.attributes.put(ShaderIn.targetNrm3.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.declarations.add(compiler.normalVar.name);
        }

        if (this.hasTangents) {
            block.attributes.put(ShaderIn.tangent.name(), null);
            block.attributes.put(ShaderIn.tangent2.name(), "IXLEDEX_MORPHING_NRMTAN");
            block.attributes.put(ShaderIn.targetTan0.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.attributes.put(ShaderIn.targetTan1.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.attributes.put(ShaderIn.targetTan2.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.attributes.put(ShaderIn.targetTan3.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            block.declarations.add(compiler.tangentVar.name);
        }

        if (this.hasUvs) {
            block.attributes.put(ShaderIn.uv.name(), null);
            block.attributes.put(ShaderIn.uv2.name(), "IXLEDEX_MORPHING_UV");
            block.declarations.add(compiler.uvVar.name);
        }

        // The second UV set has no morph inputs, because getCode only ever copies it straight from
        // its attribute.
        if (this.hasUvSet2) {
            block.attributes.put(ShaderIn.uvSet2.name(), null);
            block.declarations.add(compiler.uvSet2Var.name);
        }

        var result = new Block();
        result.vertex = block;
        return result;
    }

    /**
     * Returns the vertex code in two parts. The first is a preprocessor choice of how the base
     * values are produced; the second is an optional skinning pass that rewrites them. The
     * skinning text always follows the morph text, so bones deform the already morphed position.
     */
    @Override
    public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
        // Each output is written once with declaration() in whichever branch survives
        // preprocessing. The skinning code later refers to it by plain name.
        Variable positionVar = compiler.positionVar;
        Variable normalVar = compiler.normalVar;
        Variable tangentVar = compiler.tangentVar;
        Variable uvVar = compiler.uvVar;
        Variable uvSet2Var = compiler.uvSet2Var;

        // With IXLEDEX_MORPHING, values blend two keyframes by t: vertex x 0, vertex2 x 4 and t
        // 0.25 give 1.0, and UVs blend only under IXLEDEX_MORPHING_UV. With IXLEDEX_MORPHTARGETS,
        // four weighted target offsets are added to the base: base 1 plus target0 2 at weight 0.5,
        // other weights 0, gives 2.0, and UVs are copied. Otherwise all values are copied.
        // Position always gets w 1.0. Skinning gives normals and tangents w 0.0, so matrix
        // translation leaves them unchanged, then divides skinPos by its w. With affine matrices
        // and weights 0.3 and 0.2, w is 0.5 and the position is doubled back to full scale.
        return "#ifdef IXLEDEX_MORPHING\n" +
                "\t" + positionVar.declaration() + " = vec4(mix(" + ShaderIn.vertex + ", " + ShaderIn.vertex2 + ", " + ShaderUniform.BuiltIn.t + "), 1.0);\n" +
                (this.hasNormals ?
                        "#ifdef IXLEDEX_MORPHING_NRMTAN\n" +
                                "\t" + normalVar.declaration() + " = mix(" + ShaderIn.normal + ", " + ShaderIn.normal2 + ", " + ShaderUniform.BuiltIn.t + ");\n" +
                                "#else\n" +
                                "\t" + normalVar.declaration() + " = " + ShaderIn.normal + ";\n" +
                                "#endif\n"
                        : "") +
                (this.hasTangents ?
                        "#ifdef IXLEDEX_MORPHING_NRMTAN\n" +
                                "\t" + tangentVar.declaration() + " = mix(" + ShaderIn.tangent + ", vec3(" + ShaderIn.tangent2 + "), " + ShaderUniform.BuiltIn.t + ");\n" +
                                "#else\n" +
                                "\t" + tangentVar.declaration() + " = " + ShaderIn.tangent + ";\n" +
                                "#endif\n"
                        : "") +
                (this.hasUvs ?
                        "#ifdef IXLEDEX_MORPHING_UV\n" +
                                "\t" + uvVar.declaration() + " = mix(" + ShaderIn.uv + ", " + ShaderIn.uv2 + ", " + ShaderUniform.BuiltIn.t + ");\n" +
                                "#else\n" +
                                "\t" + uvVar.declaration() + " = " + ShaderIn.uv + ";\n" +
                                "#endif\n"
                        : "") +
                (this.hasUvSet2 ?
                        "\t" + uvSet2Var.declaration() + " = " + ShaderIn.uvSet2 + ";\n"
                        : "") +
                "#elif defined IXLEDEX_MORPHTARGETS\n" +
                "\t" + positionVar.declaration() + " = vec4(" + ShaderIn.vertex +
                "\n\t\t+ " + ShaderIn.targetPos0 + " * " + ShaderUniform.BuiltIn.targetWeight0 +
                "\n\t\t+ " + ShaderIn.targetPos1 + " * " + ShaderUniform.BuiltIn.targetWeight1 +
                "\n\t\t+ " + ShaderIn.targetPos2 + " * " + ShaderUniform.BuiltIn.targetWeight2 +
                "\n\t\t+ " + ShaderIn.targetPos3 + " * " + ShaderUniform.BuiltIn.targetWeight3 +
                "\n\t, 1.0);\n" +
                (this.hasNormals ?
                        "#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n" +
                                "\t" + normalVar.declaration() + " = " + ShaderIn.normal +
                                "\n\t\t+ " + ShaderIn.targetNrm0 + " * " + ShaderUniform.BuiltIn.targetWeight0 +
                                "\n\t\t+ " + ShaderIn.targetNrm1 + " * " + ShaderUniform.BuiltIn.targetWeight1 +
                                "\n\t\t+ " + ShaderIn.targetNrm2 + " * " + ShaderUniform.BuiltIn.targetWeight2 +
                                "\n\t\t+ " + ShaderIn.targetNrm3 + " * " + ShaderUniform.BuiltIn.targetWeight3 +
                                "\n\t;\n" +
                                "#else\n" +
                                "\t" + normalVar.declaration() + " = " + ShaderIn.normal + ";\n" +
                                "#endif\n"
                        : "") +
                (this.hasTangents ?
                        "#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n" +
                                "\t" + tangentVar.declaration() + " = " + ShaderIn.tangent +
                                "\n\t\t+ " + ShaderIn.targetTan0 + " * " + ShaderUniform.BuiltIn.targetWeight0 +
                                "\n\t\t+ " + ShaderIn.targetTan1 + " * " + ShaderUniform.BuiltIn.targetWeight1 +
                                "\n\t\t+ " + ShaderIn.targetTan2 + " * " + ShaderUniform.BuiltIn.targetWeight2 +
                                "\n\t\t+ " + ShaderIn.targetTan3 + " * " + ShaderUniform.BuiltIn.targetWeight3 +
                                "\n\t;\n" +
                                "#else\n" +
                                "\t" + tangentVar.declaration() + " = " + ShaderIn.tangent + ";\n" +
                                "#endif\n"
                        : "") +
                (this.hasUvs ?
                        "\t" + uvVar.declaration() + " = " + ShaderIn.uv + ";\n"
                        : "") +
                (this.hasUvSet2 ?
                        "\t" + uvSet2Var.declaration() + " = " + ShaderIn.uvSet2 + ";\n"
                        : "") +
                "#else\n" +
                "\t" + positionVar.declaration() + " = vec4(" + ShaderIn.vertex + ", 1.0);\n" +
                (this.hasNormals ?
                        "\t" + normalVar.declaration() + " = " + ShaderIn.normal + ";\n"
                        : "") +
                (this.hasTangents ?
                        "\t" + tangentVar.declaration() + " = " + ShaderIn.tangent + ";\n"
                        : "") +
                (this.hasUvs ?
                        "\t" + uvVar.declaration() + " = " + ShaderIn.uv + ";\n"
                        : "") +
                (this.hasUvSet2 ?
                        "\t" + uvSet2Var.declaration() + " = " + ShaderIn.uvSet2 + ";\n"
                        : "") +
                "#endif\n" +
                "#ifdef IXLEDEX_SKINNING\n" +
                "\t{\n" +
                "\t" + Compiler.V_P + " vec4 skinPos = vec4(0.0);\n" +
                "\t" + Compiler.V_P + " vec4 attribPos = " + positionVar + ";\n" +
                (this.hasNormals || this.hasTangents ?
                        "#ifdef IXLEDEX_SKINNING_NRMTAN\n" +
                                (this.hasNormals ? "\t" + Compiler.N_P + " vec4 skinNrm = vec4(0.0);\n" +
                                        "\t" + Compiler.N_P + " vec4 attribNrm = vec4(" + normalVar + ", 0.0);\n"
                                        : "") +
                                (this.hasTangents ? "\t" + Compiler.N_P + " vec4 skinTan = vec4(0.0);\n" +
                                        "\t" + Compiler.N_P + " vec4 attribTan = vec4(" + tangentVar + ", 0.0);\n"
                                        : "") +
                                "#endif\n"
                        : "") +
                buildSkinningCode() +
                "\t" + positionVar + " = vec4(vec3(skinPos) / skinPos.w, 1.0);\n" +
                (this.hasNormals || this.hasTangents ?
                        "#ifdef IXLEDEX_SKINNING_NRMTAN\n" +
                                (this.hasNormals ? "\t" + normalVar + " = vec3(skinNrm);\n" : "") +
                                (this.hasTangents ? "\t" + tangentVar + " = vec3(skinTan);\n" : "") +
                                "#endif\n"
                        : "") +
                "\t}\n" +
                "#endif\n";
    }

}
