/*
 * Builds fragment-shader GLSL that offsets a vec2 uv over a fixed number of iterations. Each
 * iteration samples the height and normal maps at the current point and moves a (uv, height) point
 * along the scaled eye vector. getBlock validates the fields, resolves both texture units and
 * registers the eye vector, the texture uniforms, the input and the output, and getCode emits the
 * text. Both methods treat a zero bumpScale as a plain copy of uv.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.texture.TextureUncompress;

/**
 * Simple Iterative Parallax Mapping.
 */
public class IterativeMapping extends GraphNode implements LazyCode {

    private Map.MapType heightMap;
    private int heightMapChannel;
    /**
     * Map sampled for normals; only its z component, after decoding, weights each step.
     */
    private Map.MapType normalMap;
    /**
     * How normal texels are decoded before use; passed to Texture2d.uncompress.
     */
    private TextureUncompress normalMapUncompress;
    private boolean upward;
    private boolean inverseHeight;
    /**
     * Exact number of iterations emitted into the loop, with no early exit; must be above zero.
     */
    private int binarySteps;
    private float bumpScale;
    /**
     * Bias applied together with bumpScale to each height sample through Parallax.scaleBias.
     */
    private float bumpBias;
    private float lodDistance;
    private float lodFadeRange;

    public IterativeMapping() {
        super("uv");
        setInputs(new GraphInput[]{new GraphInput("uv")});
        heightMap = Map.MapType.Height;
        heightMapChannel = 0;
        normalMap = Map.MapType.Normal;
        normalMapUncompress = TextureUncompress.normal;
        upward = false;
        inverseHeight = false;
        binarySteps = 4;
        bumpScale = 0.12f;
        bumpBias = -0.04f;
        lodDistance = 0f;
        lodFadeRange = 0f;
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    public final int getBinarySteps() {
        return binarySteps;
    }

    @Override
    public final Block getBlock(Compiler compiler, ShaderScope scope) {

        if(scope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }

        Block block = new Block();

        final String vInput = compiler.getInputVariableName(this, 0, false);
        final String vOutput = compiler.getOutputVariableName(this);

        // The field checks run while the block is built, so a bad configuration fails before any
        // code is emitted.
        if(bumpScale < 0) throw new WrongFieldValueException(this, "bumpScale");
        if(binarySteps <= 0) throw new WrongFieldValueException(this, "binarySteps");
        if(heightMapChannel < 0 || heightMapChannel > 3) throw new WrongFieldValueException(this, "heightMapChannel");

        final String heightMapUnit = compiler.getTexture2DUnit(block, heightMap);
        if(heightMapUnit == null) throw new WrongFieldValueException(this, "heightMap");

        // Both texture units must resolve even when bumpScale is zero, so a missing map fails the
        // block either way.
        final String normalMapUnit = compiler.getTexture2DUnit(block, normalMap);
        if(normalMapUnit == null) throw new WrongFieldValueException(this, "normalMap");

        final CodeBlock fragment = new CodeBlock(this);

        // With a zero bump scale the emitted code only copies uv, so the eye vector and the
        // texture uniforms are not requested.
        if(bumpScale != 0f) {

            fragment.dependsOn(compiler, compiler.vEyeFrag);
            fragment.uniforms.put(heightMapUnit, null);
            fragment.uniforms.put(normalMapUnit, null);
        }

        fragment.variables.add(vInput);
        fragment.declarations.add(vOutput);

        block.fragment = fragment;
        return block;
    }

    public final float getBumpBias() {
        return bumpBias;
    }

    public final float getBumpScale() {
        return bumpScale;
    }

    @Override
    public String getCode(Compiler compiler, Block block, ShaderScope scope) {

        final Variable vInput = compiler.getInputVariable(this, 0, false);
        // Only a vec2 input is accepted, and the output takes the input's precision.
        if(vInput.type != ShaderType.vec2) throw new WrongInputTypeException(this, 0);
        final Variable vOutput = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, vInput.precision);

        if(bumpScale == 0f) {
            return "\t" + vOutput.declaration() + " = " + vInput + "; \n";
        }

        final Variable vEye = compiler.getVariable(compiler.vEyeFrag);

        final String heightMapUnit = compiler.getTexture2DUnit(block, heightMap);
        final String normalMapUnit = compiler.getTexture2DUnit(block, normalMap);
        final String channel;
        switch(heightMapChannel) {
            case 0: channel = "r"; break;   
            case 1: channel = "g"; break;
            case 2: channel = "b"; break;
            case 3: channel = "a"; break;
            default: throw new WrongFieldValueException(this, "heightMapChannel");
        }

        final String inverse = inverseHeight ? "1.0 - " : "";
        // Fading is on only above 0.01, and lodFactor then multiplies both each height sample and
        // EYE.
        final boolean lod = lodDistance > 0.01f;
        final String lodFactor = lod ? " * lodFactor" : "";
        // Template for one height sample, where %s is replaced by the uv expression; inversion,
        // scale, bias and the optional lodFactor are all built in.
        final String heightFormat = "((" + inverse + compiler.texture2DFunc() + "(" + heightMapUnit + ", %s)." + channel + ")" +
            Parallax.scaleBias(bumpScale, bumpBias) + ")" + lodFactor;

        final StringBuilder vs = new StringBuilder();
        vs.append("\t").append(vOutput.declaration()).append("; {\n");
        vs.append(lod ? "\t" +
            ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" +
            lodDistance + ", " + (lodDistance + lodFadeRange) + ", length(" + vEye + "));\n" : "");
        final String eye = "EYE";
        // EYE is the negated, normalised eye vector scaled by bumpScale and, with fading, by
        // lodFactor; each step moves along it.
        vs.append("\t").append(ShaderPrecision.HIGHP).append(" vec3 ").append(eye).append(" = -normalize(").append(vEye).append(") * ").append(bumpScale).append(lodFactor).append(";\n");

        final String deye = "Deye";
        vs.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 ").append(deye).append(" = ").append("EYE.xy").append(";\n");

        // When upward is true, the iteration starts from uv + Deye instead of uv.
        vs.append(upward ?
            "\t" + vOutput + " = " + vInput + " + Deye;\n" :
            "\t" + vOutput + " = " + vInput + ";\n");

        // With fading on, the iterations are skipped where lodFactor is zero, and the output keeps
        // its start value.
        vs.append(lod ? "\tif(lodFactor > 0.0) {;\n" : "");

        // uvh holds uv in xy and the reached height in z, starting from height 0.
        vs.append("\t").append(ShaderPrecision.HIGHP).append(" vec3 uvh = vec3(").append(vOutput).append(", 0.0);\n");

        vs.append("\tfor(int i = 0; i < ").append(binarySteps).append("; i++) {\n");
        vs.append("\t\t").append(ShaderPrecision.HIGHP).append(" float h = ").append(String.format(heightFormat, "uvh.st")).append(";\n");
        vs.append("\t\t").append(ShaderPrecision.HIGHP).append(" vec4 normal = ").append(compiler.texture2DFunc()).append("(").append(normalMapUnit).append(", uvh.st);\n");

        vs.append(Texture2d.uncompress(normalMapUncompress, ShaderPrecision.HIGHP, "normal"));
        // Each step moves by the gap between the sampled and the current height, weighted by
        // normal.z. For example, h 0.05, uvh.z 0 and normal.z 1 move uvh by 0.05 * EYE, and a
        // normal with z 0 stops the movement.
        vs.append("\t\tuvh += (h - uvh.z) * normal.z * " + eye + ";\n");

        vs.append("\t}\n\t");
        // Only the xy part becomes the output; the accumulated height is dropped.
        vs.append(vOutput).append(" = uvh.st;\n");
        vs.append(lod ? "\t}\n" : "");

        // Closes the scope opened after the output declaration, so helper variables stay local.
        vs.append("\t}");

        return vs.toString();
    }

    public final Map.MapType getHeightMap() {
        return heightMap;
    }

    public final int getHeightMapChannel() {
        return heightMapChannel;
    }

    public final float getLodDistance() {
        return lodDistance;
    }

    public final float getLodFadeRange() {
        return lodFadeRange;
    }

    public final Map.MapType getNormalMap() {
        return normalMap;
    }

    public final TextureUncompress getNormalMapUncompress() {
        return normalMapUncompress;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    public final boolean isInverseHeight() {
        return inverseHeight;
    }

    public final boolean isUpward() {
        return upward;
    }

    public final void setBinarySteps(int binarySteps) {
        this.binarySteps = binarySteps;
    }

    public final void setBumpBias(float bumpBias) {
        this.bumpBias = bumpBias;
    }

    public final void setBumpScale(float bumpScale) {
        this.bumpScale = bumpScale;
    }

    public final void setHeightMap(Map.MapType heightMap) {
        this.heightMap = heightMap;
    }

    public final void setHeightMapChannel(int heightMapChannel) {
        this.heightMapChannel = heightMapChannel;
    }

    public final void setInverseHeight(boolean inverseHeight) {
        this.inverseHeight = inverseHeight;
    }

    public final void setLodDistance(float lodDistance) {
        this.lodDistance = lodDistance;
    }

    public final void setLodFadeRange(float lodFadeRange) {
        this.lodFadeRange = lodFadeRange;
    }

    public final void setNormalMap(Map.MapType normalMap) {
        this.normalMap = normalMap;
    }

    public final void setNormalMapUncompress(TextureUncompress normalMapUncompress) {
        this.normalMapUncompress = normalMapUncompress;
    }

    public final void setUpward(boolean upward) {
        this.upward = upward;
    }
}
