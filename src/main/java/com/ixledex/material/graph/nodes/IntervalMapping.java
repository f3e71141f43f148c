/*
 * Builds fragment-shader GLSL that shifts a vec2 uv input along the view direction until it meets
 * a height-map surface. It runs a fixed-step linear search and then refines the result between two
 * bracketing samples. getBlock validates the fields and records the fragment's eye, texture,
 * depth, input and output needs, and getCode emits the shader text. Both methods treat a zero
 * bumpScale as a plain copy of uv, so their checks must stay in step. Optional parts fade the
 * effect with eye distance and write a corrected depth.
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
import com.ixledex.shader.ShaderUniform;

/**
 * Displaces texture uv by the interval mapping method.
 */
public class IntervalMapping extends GraphNode implements LazyCode {

    /**
     * Material map that supplies heights; getBlock throws if the compiler resolves no texture unit
     * for it.
     */
    private Map.MapType heightMap;
    /**
     * Channel of the height texture, 0 to 3 for r, g, b, a; any other value throws in both
     * getBlock and getCode.
     */
    private int heightMapChannel;
    /**
     * When false, the offset Deye is divided by EYE.z, so grazing views get longer offsets; when
     * true it is left undivided.
     */
    private boolean offsetLimiting;
    /**
     * When true, the search starts from uv + Deye instead of uv.
     */
    private boolean upward;
    /**
     * When true, each height sample is taken as 1.0 minus the texture value.
     */
    private boolean inverseHeight;
    /**
     * Number of linear search steps; must be above zero.
     */
    private int linearSteps;
    /**
     * Upper bound on refinement iterations; must be above zero, and the emitted loop also stops
     * once the error is 0.01 or less.
     */
    private int binarySteps;
    /**
     * Offset length per unit of eye direction; a negative value throws, and zero makes the node a
     * plain copy of its input.
     */
    private float bumpScale;
    /**
     * Eye distance where fading starts; values at or below 0.01 turn fading off. lodFadeRange is
     * the width of the fade.
     */
    private float lodDistance;
    private float lodFadeRange;
    /**
     * When true, also emits code that writes a corrected depth from the model-view position and
     * the projPlanes uniform.
     */
    private boolean depthCorrection;

    public IntervalMapping() {
        super("uv");
        setInputs(new GraphInput[]{new GraphInput("uv")});
        heightMap = Map.MapType.Height;
        heightMapChannel = 0;
        offsetLimiting = true;
        upward = false;
        inverseHeight = false;
        linearSteps = 10;
        binarySteps = 3;
        bumpScale = 0.12f;
        lodDistance = 0f;
        lodFadeRange = 0f;
        depthCorrection = false;
    }

    /**
     * Returns GLSL that intersects the view line with the straight segment between the lower and
     * upper bracket samples and moves result by lookupOffset * (pointD - 1.0). Example: lowerH
     * 0.6, lowerD 0.5, upperH 0.4, upperD 0.7 give dH 0.2, dD 0.2 and pointD (0.12 + 0.10) / 0.4 =
     * 0.55, so result moves by -0.45 * lookupOffset. The variables it reads must already exist in
     * the surrounding shader text.
     */
    protected final static String intervalMappingIntersection(String result, String lookupOffset) {

        final String offset = "" +
        "\t\t" + ShaderPrecision.HIGHP + " float dH = (lowerH - upperH);\n" +
        "\t\t" + ShaderPrecision.HIGHP + " float dD = (upperD - lowerD);\n" +
        "\t\t" + ShaderPrecision.HIGHP + " float pointD = (dD * lowerH + dH * lowerD) / (dD + dH);\n" + 
        "\t\t" + result + " += " + lookupOffset + " * (pointD - 1.0);\n";

        return offset;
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

        // Only the fragment scope is accepted, matching getResultScope.
        if(scope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }

        Block block = new Block();

        final String vInput = compiler.getInputVariableName(this, 0, false);
        final String vOutput = compiler.getOutputVariableName(this);

        // Checking the fields here makes a bad configuration fail while the block is built, before
        // any code is emitted.
        if(bumpScale < 0) throw new WrongFieldValueException(this, "bumpScale");
        if(linearSteps <= 0) throw new WrongFieldValueException(this, "linearSteps");
        if(binarySteps <= 0) throw new WrongFieldValueException(this, "binarySteps");
        if(heightMapChannel < 0 || heightMapChannel > 3) throw new WrongFieldValueException(this, "heightMapChannel");

        final String heightMapUnit = compiler.getTexture2DUnit(block, heightMap);
        if(heightMapUnit == null) throw new WrongFieldValueException(this, "heightMap");

        final CodeBlock fragment = new CodeBlock(this);

        // With a zero bump scale the emitted code only copies uv, so the eye vector, the texture
        // and the depth inputs are not requested.
        if(bumpScale != 0f) {

            fragment.dependsOn(compiler, compiler.vEyeFrag);
            fragment.uniforms.put(heightMapUnit, null);

            // Depth correction needs the fragment model-view position for vertexEyeZ and the
            // projection planes uniform, and adds SteepParallax's depth output to the fragment.
            if(depthCorrection) {

                fragment.dependsOn(compiler, compiler.vMvFrag);
                fragment.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
                SteepParallax.outputDepth(fragment);
            }
        }

        // The fragment reads the input variable and declares the output; getCode emits that
        // declaration.
        fragment.variables.add(vInput);
        fragment.declarations.add(vOutput);

        block.fragment = fragment;
        return block;
    }

    public final float getBumpScale() {
        return bumpScale;
    }

    @Override
    public String getCode(Compiler compiler, Block block, ShaderScope scope) {

        // Only a vec2 input is accepted, and the output takes the input's precision.
        final Variable vInput = compiler.getInputVariable(this, 0, false);
        if(vInput.type != ShaderType.vec2) throw new WrongInputTypeException(this, 0);
        final Variable vOutput = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, vInput.precision);

        // This pass-through case mirrors getBlock, which registered no eye or texture dependencies
        // for it.
        if(bumpScale == 0f) {
            return "\t" + vOutput.declaration() + " = " + vInput + "; \n";
        }

        final Variable vEye = compiler.getVariable(compiler.vEyeFrag);
        final Variable vMv = depthCorrection ? compiler.getVariable(compiler.vMvFrag) : null;

        final String heightMapUnit = compiler.getTexture2DUnit(block, heightMap);
        final String channel;
        switch(heightMapChannel) {
            case 0: channel = "r"; break;   
            case 1: channel = "g"; break;
            case 2: channel = "b"; break;
            case 3: channel = "a"; break;
            default: throw new WrongFieldValueException(this, "heightMapChannel");
        }

        final String inverse = inverseHeight ? "1.0 - " : "";
        // Fading is on only when lodDistance is above 0.01; lodFactor is then spliced into the
        // offset as a multiplier.
        final boolean lod = lodDistance > 0.01f;
        final String lodFactor = lod ? "lodFactor * " : "";

        // The output is declared before an opening brace, so the helper variables stay local while
        // the result stays visible after the brace closed at the end.
        final StringBuilder vs = new StringBuilder();
        vs.append("\t");
        vs.append(vOutput.declaration());
        vs.append("; {\n");
        // lodFactor falls from 1 to 0 as eye distance goes from lodDistance to lodDistance +
        // lodFadeRange; with 10 and 5, a fragment at distance 12.5 gets 1 - 0.5 = 0.5.
        vs.append(lod ? "\t" +
        ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" +
            lodDistance + ", " + (lodDistance + lodFadeRange) + ", length(" + vEye + "));\n" : "");
        vs.append(depthCorrection ? "\t" + ShaderPrecision.HIGHP + " float vertexEyeZ = " + vMv + ".z;\n" : "");
        final String eyeNorm = "-normalize(" + vEye + ")";
        // EYE is the negated, normalised eye vector, and its xy drives the uv offset.
        vs.append("\t" + ShaderPrecision.HIGHP + " vec3 EYE = ").append(eyeNorm).append(";\n");

        final String deye = "Deye";
        // Deye = EYE.xy * lodFactor * bumpScale; for EYE.xy (0.6, 0) and bumpScale 0.12 with no
        // fading this gives (0.072, 0).
        vs.append("\t" + ShaderPrecision.HIGHP + " vec2 ").append(deye).append(" = ").append("EYE.xy * ").append(lodFactor).append(bumpScale).append(";\n");

        if(!offsetLimiting) vs.append("\tDeye /= EYE.z;\n");

        vs.append(upward ?
            "\t\t" + vOutput + " = " + vInput + " + Deye;\n" :
            "\t\t" + vOutput + " = " + vInput + ";\n");

        // With fading on, the whole search is skipped where lodFactor is zero, and the output
        // keeps its start value.
        vs.append(lod ? "\tif(lodFactor > 0.0) {;\n" : "");
        // The linear search text must come first, because the refinement below reads and updates
        // lowerH, upperH, lowerD, upperD, lowerUv and upperUv, and none of them is declared in
        // this method.
        vs.append(SteepParallax.linearSearch(compiler, linearSteps, heightMapUnit, channel, inverse, vOutput.name, deye, true));

        // Each refinement pass puts pointD where the view line crosses the segment between the
        // bracket samples and samples the height there. It then replaces the lower or upper
        // bracket, depending on which side the sample falls. It stops after binarySteps passes or
        // once the error is at most 0.01, and the last pointUv becomes the output.
        vs.append(
        "\t" + ShaderPrecision.HIGHP + " float aView = -Deye.y;\n" +
        "\t" + ShaderPrecision.HIGHP + " float bView = Deye.x;\n" +
        "\t" + ShaderPrecision.HIGHP + " float slopeView = -bView / aView;\n" +
        "\t" + ShaderPrecision.HIGHP + " vec2 vecForIntersect = vec2(bView, -aView);\n" +

        "\t" + ShaderPrecision.HIGHP + " float pointH = 1.0;\n" +
        "\t" + ShaderPrecision.HIGHP + " float pointD = 0.0;\n" +
        "\t" + ShaderPrecision.HIGHP + " float pointErr = 1.0;\n" +
        "\t" + ShaderPrecision.HIGHP + " vec2 pointUv = " + vOutput.name + ";\n" +

        "\tfor(int i = 0; (i < " + binarySteps + ") && (pointErr > 0.01); i++) {\n" +
        "\t\t" + ShaderPrecision.HIGHP + " float dH = (lowerH - upperH);\n" +
        "\t\t" + ShaderPrecision.HIGHP + " float dD = (upperD - lowerD);\n" +
        "\t\tpointD = (dD * lowerH + dH * lowerD) / (dD + dH);\n" +

        "\t\tpointUv = " + vOutput.name + " + " + deye + " * (pointD - 1.0);\n" +
        "\t\tpointH = " + inverse + compiler.texture2DFunc() + "(" + heightMapUnit + ", pointUv)." + channel + ";\n" +

        "\t\tif(pointD < pointH) {\n" +
        "\t\t\tlowerH = pointH;\n" +
        "\t\t\tlowerD = pointD;\n" +
        "\t\t\tpointErr = (pointH - pointD);\n" +
        "\t\t\tlowerUv = pointUv;\n" +
        "\t\t}\n" +
        "\t\telse {\n" +
        "\t\t\tupperH = pointH;\n" +
        "\t\t\tupperD = pointD;\n" +
        "\t\t\tpointErr = (pointD - pointH);\n" +
        "\t\t\tupperUv = pointUv;\n" +
        "\t\t}\n\t}\n\t" + vOutput.name + " = pointUv;\n");
        // The depth shift scales with the remaining depth (1.0 - pointD) and, when fading is on,
        // with lodFactor.
        vs.append(depthCorrection
            ? SteepParallax.correctDepth("vertexEyeZ", vMv.name, "EYE", lodFactor + "(1.0 - pointD)", bumpScale) : "");
        vs.append(lod ? "\t}\n" : "");
        // Depth is written after the fading block closes, so it is also written where the search
        // was skipped.
        vs.append(depthCorrection ? SteepParallax.writeDepth("vertexEyeZ") : "");
        // Closes the scope opened after the output declaration.
        vs.append("\t}");

        return vs.toString();
    }

    public final Map.MapType getHeightMap() {
        return heightMap;
    }

    public final int getHeightMapChannel() {
        return heightMapChannel;
    }

    public final int getLinearSteps() {
        return linearSteps;
    }

    public final float getLodDistance() {
        return lodDistance;
    }

    public final float getLodFadeRange() {
        return lodFadeRange;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    public final boolean isDepthCorrection() {
        return depthCorrection;
    }

    public final boolean isInverseHeight() {
        return inverseHeight;
    }

    public final boolean isOffsetLimiting() {
        return offsetLimiting;
    }

    public final boolean isUpward() {
        return upward;
    }

    public final void setBinarySteps(int binarySteps) {
        this.binarySteps = binarySteps;
    }

    public final void setBumpScale(float bumpScale) {
        this.bumpScale = bumpScale;
    }

    public final void setDepthCorrection(boolean value) {
        this.depthCorrection = value;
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

    public final void setLinearSteps(int linearSteps) {
        this.linearSteps = linearSteps;
    }

    public final void setLodDistance(float lodDistance) {
        this.lodDistance = lodDistance;
    }

    public final void setLodFadeRange(float lodFadeRange) {
        this.lodFadeRange = lodFadeRange;
    }

    public final void setOffsetLimiting(boolean offsetLimiting) {
        this.offsetLimiting = offsetLimiting;
    }

    public final void setUpward(boolean upward) {
        this.upward = upward;
    }
}
