/*
 * Generates GLSL for a fragment-stage node that offsets a vec2 texture coordinate by searching a
 * height texture along the view direction. getBlock checks the settings and declares the eye
 * vector, the eye-space normal and the height uniform. With depth correction it also declares the
 * eye-space position, the projection-plane uniform and the depth output. getCode emits the
 * matching scoped block: it picks a step count between minSteps and maxSteps from the view angle,
 * appends the search and refinement code from SteepParallax and IntervalMapping, and can correct
 * and write depth. A bumpScale of zero turns the node into a copy of its input.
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

public class ParallaxOcclusion extends GraphNode implements LazyCode {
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
     * Minimum number of steps in the linear search function.
     */
    private int minSteps;

    /**
     * Maximum number of steps in the linear search function.
     */
    private int maxSteps;

    /**
     * Scale applied to the eye-direction offset Deye. Zero makes the node pass its input through,
     * and getBlock rejects a negative value.
     */
    private float bumpScale;

    /**
     * Eye distance at which the parallax effect starts fading out
     */
    private float lodDistance;

    /**
     * Distance range over which the parallax effect fades out
     */
    private float lodFadeRange;

    /**
     * Corrects depth based on total height.
     */
    private boolean depthCorrection;
    /**
     * Defaults search between 8 and 32 steps on the red channel of the Height map, with offset
     * limiting and depth correction off.
     */
    public ParallaxOcclusion() {
        super("uv");

        setInputs(new GraphInput[]{new GraphInput("uv")});

        heightMap = Map.MapType.Height;
        heightMapChannel = 0;

        offsetLimiting = false;
        upward = false;

        inverseHeight = false;

        minSteps = 8;
        maxSteps = 32;

        bumpScale = 0.06f;

        lodDistance = 0;
        lodFadeRange = 0;

        depthCorrection = false;
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public final Block getBlock(Compiler compiler, ShaderScope scope) {
        if (scope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }

        Block block = new Block();

        String inputVar = compiler.getInputVariableName(this, 0, false);
        String outputVar = compiler.getOutputVariableName(this);

        if (bumpScale < 0) {
            throw new WrongFieldValueException(this, "bumpScale");
        }

        // minSteps must be positive and no greater than maxSteps, because the shader interpolates
        // the step count between the two.
        if (minSteps <= 0 || maxSteps < minSteps) {
            throw new WrongFieldValueException(this, "minSteps|maxSteps");
        }

        if (heightMapChannel < 0 || heightMapChannel > 3) {
            throw new WrongFieldValueException(this, "heightMapChannel");
        }

        String heightMapUniform = compiler.getTexture2DUnit(block, heightMap);

        if (heightMapUniform == null) {
            throw new WrongFieldValueException(this, "heightMap");
        }

        /* fragment function */
        CodeBlock fragFuncCall = new CodeBlock(this);

        // Everything getCode reads for a nonzero scale is declared here. Depth correction adds the
        // eye-space position, the projPlanes built-in uniform and the registration made by
        // SteepParallax.outputDepth.
        if (bumpScale != 0) {
            fragFuncCall.dependsOn(compiler, compiler.vEyeFrag);
            fragFuncCall.dependsOn(compiler, compiler.nEyeFrag);

            fragFuncCall.uniforms.put(heightMapUniform, null);

            if (depthCorrection) {
                fragFuncCall.dependsOn(compiler, compiler.vMvFrag);
                fragFuncCall.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
                SteepParallax.outputDepth(fragFuncCall);
            }
        }

        fragFuncCall.variables.add(inputVar);
        fragFuncCall.declarations.add(outputVar);

        block.fragment = fragFuncCall;

        return block;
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

        // Zero scale emits a plain copy, which matches getBlock declaring no eye, normal or
        // texture dependencies in that case.
        if (bumpScale == 0) {
            return "\t" + result.declaration() + " = " + input + ";" + " \n";
        }

        Variable eye = compiler.getVariable(compiler.vEyeFrag);
        // vMv stays null without depth correction, and each later use is guarded by the same flag.
        Variable vMv = depthCorrection ? compiler.getVariable(compiler.vMvFrag) : null;
        Variable normalEye = compiler.getVariable(compiler.nEyeFrag);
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

        boolean lods = lodDistance > 0.01f;
        // Here the LOD factor scales the offset vector itself and is written as a prefix, so the
        // result reads, for example, "lodFactor * 0.06".
        String scaleModifier = lods ? "lodFactor * " : "";

        String code = "\t" + result.declaration() + "; {" + "\n";

        // LOD
        if (lods) {
            code += "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" + lodDistance + ", " + (lodDistance + lodFadeRange) + ", length(" + eye + "));" + "\n";
        }

        if (depthCorrection) {
            // The fragment's eye-space depth is captured before the search. The correction can
            // then adjust it, and the depth write after the LOD block can use it.
            code += "\t" + ShaderPrecision.HIGHP + " float vertexEyeZ = " + vMv + ".z;" + "\n";
        }
        // EYE
        code += "\t" + ShaderPrecision.HIGHP + " vec3 EYE = -normalize(" + eye + ");" + "\n";
        // Example: with LOD on and scale 0.06 this emits Deye = EYE.xy * lodFactor * 0.06.
        code += "\t" + ShaderPrecision.HIGHP + " vec2 Deye = EYE.xy * " + scaleModifier + bumpScale + ";" + "\n";

        // Offset limiting
        if (!offsetLimiting) {
            // Without offset limiting, dividing by EYE.z makes the offset grow as the view tilts
            // away from the surface.
            code += "\tDeye /= EYE.z;" + "\n";
        }

        // Upward
        if (upward) {
            code += "\t\t" + result + " = " + input + " + Deye;" + "\n";
        } else {
            code += "\t\t" + result + " = " + input + ";" + "\n";
        }

        if (lods) {
            // When lodFactor has faded to zero, the search is skipped and the coordinate keeps its
            // starting value.
            code += "\tif(lodFactor > 0.0) {;" + "\n";
        }

        // A dot of 1 gives minSteps and a dot of 0 gives maxSteps. With the defaults, a dot of 0.5
        // gives int(mix(32.0, 8.0, 0.5)) = 20. Casting to float prints 32.0, which is a valid GLSL
        // float literal.
        code += "\tint linearSteps = int(mix(" + (float) maxSteps + ", " + (float) minSteps + ", dot(EYE, " + normalEye + ")));" + "\n";

        // The search starts from the coordinate prepared above and steps along Deye. The
        // refinement code that follows works on the same two names.
        code += SteepParallax.linearSearch(compiler, "linearSteps", heightMapUniform, heightMapChannelIndex, isInverseHeight, result.name, "Deye", true);
        code += IntervalMapping.intervalMappingIntersection(result.name, "Deye");

        // Depth correction
        code += depthCorrection ? SteepParallax.correctDepth("vertexEyeZ", vMv.name, "EYE", scaleModifier + "(1.0 - pointD)", bumpScale) : "";

        if (lods) {
            code += "\t}" + "\n";
        }

        // Depth is written after the LOD block closes, so it is written whether or not the search
        // ran. Inside that block, the correction uses the same LOD prefix times 1.0 - pointD.
        code += depthCorrection ? SteepParallax.writeDepth("vertexEyeZ") : "";

        code += "\t}";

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

    public final float getLodDistance() {
        return lodDistance;
    }

    public final float getLodFadeRange() {
        return lodFadeRange;
    }

    public final int getMaxSteps() {
        return maxSteps;
    }

    public final int getMinSteps() {
        return minSteps;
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

    public final void setBumpScale(float bumpScale) {
        this.bumpScale = bumpScale;
    }

    public final void setDepthCorrection(boolean depthCorrection) {
        this.depthCorrection = depthCorrection;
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

    public final void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    public final void setMinSteps(int minSteps) {
        this.minSteps = minSteps;
    }

    public final void setOffsetLimiting(boolean offsetLimiting) {
        this.offsetLimiting = offsetLimiting;
    }

    public final void setUpward(boolean upward) {
        this.upward = upward;
    }
}
