/*
 * Generates GLSL for a fragment-stage graph node that shifts a vec2 texture coordinate using a
 * height texture. getBlock checks the settings and records what the emitted code needs: the input,
 * the output, the eye vector and the height texture uniform. getCode then writes a scoped block.
 * That block samples the height at the coordinate, can refine it with averaged samples, and adds
 * an offset along the eye direction. A bumpScale of zero reduces the node to a plain copy of its
 * input.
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

public class Parallax extends GraphNode implements LazyCode {
    /**
     * Heightmap texture
     */
    private Map.MapType heightMap;

    /**
     * Heightmap color channel:
     * 0 - r
     * 1 - g
     * 2 - b
     * 3 - a
     */
    private int heightMapChannel;

    /**
     * Offset limiting parallax
     */
    private boolean offsetLimiting;

    /**
     * Inverse parallax: the generated texture coordinates increase with the eye
     * vector.
     */
    private boolean upward;

    /**
     * Inverse height map
     */
    private boolean inverseHeight;

    /**
     * Number of linear search steps
     */
    private int linearSteps;

    /**
     * Parallax scale
     */
    private float bumpScale;

    /**
     * Parallax bias
     */
    private float bumpBias;

    /**
     * Eye distance at which the parallax effect starts fading out
     */
    private float lodDistance;

    /**
     * Distance range over which the parallax effect fades out
     */
    private float lodFadeRange;

    /**
     * Builds the GLSL suffix applied to a sampled height and leaves out identity terms. For
     * example, (0.06, -0.04) gives " * 0.06 + -0.04", (2, 0) gives " * 2.0", and (1, 0) gives the
     * empty string. Values use Java float formatting and are concatenated straight into shader
     * source.
     */
    protected static String scaleBias(float bumpScale, float bumpBias) {
        if (bumpScale != 1.0f && bumpBias != 0.0f) {
            return " * " + bumpScale + " + " + bumpBias;
        } else if (bumpScale != 1.0f) {
            return " * " + bumpScale;
        } else if (bumpBias != 0.0f) {
            return " + " + bumpBias;
        } else {
            return "";
        }
    }

    /**
     * Defaults read the red channel of the Height map with a single sample, offset limiting on,
     * scale 0.06 and bias -0.04. LOD fading stays off until lodDistance exceeds 0.01.
     */
    public Parallax() {
        super("uv");

        setInputs(new GraphInput[]{new GraphInput("uv")});

        heightMap = Map.MapType.Height;
        heightMapChannel = 0;

        offsetLimiting = true;
        upward = false;

        inverseHeight = false;

        linearSteps = 1;

        bumpScale = 0.06f;
        bumpBias = -0.04f;

        lodDistance = 0;
        lodFadeRange = 0;
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public final Block getBlock(Compiler compiler, ShaderScope scope) {
        // Only fragment scope is accepted, matching getResultScope.
        if (scope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }

        Block block = new Block();

        String inputVar = compiler.getInputVariableName(this, 0, false);
        String outputVar = compiler.getOutputVariableName(this);

        // Settings are checked here rather than in getCode. A negative step count is rejected, but
        // zero is allowed and behaves like one, because getCode's refinement loop starts at 1.
        if (bumpScale < 0) {
            throw new WrongFieldValueException(this, "bumpScale");
        }

        if (linearSteps < 0) {
            throw new WrongFieldValueException(this, "linearSteps");
        }

        if (heightMapChannel < 0 || heightMapChannel > 3) {
            throw new WrongFieldValueException(this, "heightMapChannel");
        }

        String heightMapUniform = compiler.getTexture2DUnit(block, heightMap);

        // A null texture unit is reported as an invalid heightMap setting.
        if (heightMapUniform == null) {
            throw new WrongFieldValueException(this, "heightMap");
        }

        /* fragment function */

        CodeBlock fragFuncCall = new CodeBlock(this);

        // The eye vector and texture uniform are declared only for a nonzero scale. This mirrors
        // getCode, which emits neither when bumpScale is zero.
        if (bumpScale != 0) {
            fragFuncCall.dependsOn(compiler, compiler.vEyeFrag);
            fragFuncCall.uniforms.put(heightMapUniform, null);
        }

        fragFuncCall.variables.add(inputVar);
        fragFuncCall.declarations.add(outputVar);

        block.fragment = fragFuncCall;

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
        Variable input = compiler.getInputVariable(this, 0, false);
        if (input.type != ShaderType.vec2) {
            throw new WrongInputTypeException(this, 0);
        }

        Variable result = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, input.precision);

        // With zero scale the output is just the input coordinate, so no texture or eye reads are
        // emitted.
        if (bumpScale == 0) {
            return "\t" + result.declaration() + " = " + input + ";" + " \n";
        }

        Variable eye = compiler.getVariable(compiler.vEyeFrag);
        String heightMapUniform = compiler.getTexture2DUnit(block, heightMap);

        String heightMapChannelIndex;
        switch (heightMapChannel) {
            case 0:
                heightMapChannelIndex = "r";
                break;
            case 1:
                heightMapChannelIndex = "g";
                break;
            case 2:
                heightMapChannelIndex = "b";
                break;
            case 3:
                heightMapChannelIndex = "a";
                break;
            default:
                throw new WrongFieldValueException(this, "heightMapChannel");
        }

        String isInverseHeight = inverseHeight ? "1.0 - " : "";

        // Fading switches on only when lodDistance is above 0.01. At or below that, lodFactor is
        // never declared, so scaleModifier must stay empty.
        boolean lods = lodDistance > 0.01f;
        String scaleModifier = lods ? " * lodFactor" : "";

        // Template for one height sample, where %s is filled with the coordinate expression. With
        // channel 0, no inversion, default scale and bias, and no LOD, it reads ((F(U, %s).r) *
        // 0.06 + -0.04), where F is the compiler's texture function and U the uniform.
        String heightModifier = "((" + isInverseHeight + compiler.texture2DFunc() + "(" + heightMapUniform + ", %s)." + heightMapChannelIndex + ")" + scaleBias(bumpScale, bumpBias) + ")" + scaleModifier;

        // The opening brace starts a GLSL scope so EYE, Deye, height and the other locals stay
        // private to this node. It is closed at the end.
        String code = "\t" + result.declaration() + "; {" + "\n";

        // LOD
        if (lods) {
            // Example: lodDistance 10 and lodFadeRange 5 give smoothstep(10.0, 15.0, length(eye)).
            // lodFactor is therefore 1 up to an eye distance of 10 and falls to 0 by 15.
            code += "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" + lodDistance + ", " + (lodDistance + lodFadeRange) + ", length(" + eye + "));" + "\n";
        }

        // EYE
        code += "\t" + ShaderPrecision.HIGHP + " vec3 EYE = -normalize(" + eye + ");" + "\n";
        code += "\t" + ShaderPrecision.HIGHP + " vec2 Deye = EYE.xy;" + "\n";

        // Offset limiting
        if (!offsetLimiting) {
            // Without offset limiting, the offset is divided by the view vector's z, which
            // enlarges the shift at grazing angles.
            code += "\tDeye /= EYE.z;" + "\n";
        }

        // Upward

        if (upward) {
            code += "\t" + result + " = " + input + " + Deye;" + "\n";
        } else {
            code += "\t" + result + " = " + input + ";" + "\n";
        }

        // Initial sample
        if (lods) {
            code += "\tif(lodFactor > 0.0) {;" + "\n";
        }

        // The first sample uses the starting coordinate, which already includes Deye when upward
        // is set.
        code += "\t" + ShaderPrecision.HIGHP + " float height = " + String.format(heightModifier, result.name) + ";" + "\n";
        code += "\t" + ShaderPrecision.HIGHP + " vec2 Duv = Deye * height;" + "\n";

        // Linear samples
        for (int i = 1; i < linearSteps; i++) {
            code += "\theight = 0.5 * (height + " + String.format(heightModifier, result.name + " + Duv") + ");" + "\n";
            code += "\tDuv = Deye * height;" + "\n";
        }

        // Apply height
        code += "\t" + result.name + " += Duv;" + "\n";

        if (lods) {
            code += "\t}" + "\n";
        }

        code += "\t}\n";

        return code;
    }

    public final boolean isOffsetLimiting() {
        return offsetLimiting;
    }

    public final boolean isUpward() {
        return upward;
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

    public final boolean isInverseHeight() {
        return inverseHeight;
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

    public void setLinearSteps(int linearSteps) {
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
