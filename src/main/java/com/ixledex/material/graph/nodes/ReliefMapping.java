/*
 * Offsets an incoming vec2 texture coordinate by tracing the view ray through a height map, and
 * outputs the shifted coordinate in the fragment scope. getBlock validates the settings, looks up
 * the height-map sampler and records dependencies and uniforms on a CodeBlock built with this node
 * as its lazy source. The GLSL text comes from getCode, which emits a linear search through
 * SteepParallax followed by a binary refinement. With bumpScale 0 the output is a plain copy of
 * the input. Optional settings add distance-based fading, depth bias and depth correction.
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

public class ReliefMapping extends GraphNode implements LazyCode {
    /**
     * Which material map supplies heights; getBlock throws if the compiler has no texture unit for
     * it.
     */
    private Map.MapType heightMap;
    /**
     * Channel index 0 to 3, read as r, g, b or a in getCode.
     */
    private int heightMapChannel;
    private boolean offsetLimiting;
    private boolean upward;
    private boolean inverseHeight;
    private boolean depthBias;
    private int linearSteps;
    private int binarySteps;
    private float bumpScale;
    /**
     * Fading is active only when this is above 0.01, and it completes at lodDistance +
     * lodFadeRange.
     */
    private float lodDistance;
    private float lodFadeRange;
    private boolean depthCorrection;

    public ReliefMapping() {
        super("uv");
        setInputs(new GraphNode.GraphInput[]{new GraphNode.GraphInput("uv")});
        heightMap = Map.MapType.Height;
        heightMapChannel = 0;
        offsetLimiting = true;
        upward = false;
        inverseHeight = false;
        depthBias = false;
        linearSteps = 10;
        binarySteps = 5;
        bumpScale = 0.12f;
        lodDistance = 0f;
        lodFadeRange = 0f;
        depthCorrection = false;
    }

    /**
     *
     * @see GraphNode#getBestScope()
     */
    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    /**
     * @return the binarySteps
     */
    public final int getBinarySteps() {
        return binarySteps;
    }

    /**
     *
     * @see GraphNode#getBlock(Compiler, ShaderScope)
     */
    @Override
    public final Block getBlock(Compiler c, ShaderScope scope) {
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        Block block = new Block();
        String uv = c.getInputVariableName(this, 0, false);
        String outputTransform = c.getOutputVariableName(this);
        // All settings are checked here, before any code is emitted: bumpScale must not be
        // negative, both step counts must be positive and the channel must lie in 0 to 3.
        if(bumpScale < 0f) throw new WrongFieldValueException(this, "bumpScale");
        if(linearSteps <= 0) throw new WrongFieldValueException(this, "linearSteps");
        if(binarySteps <= 0) throw new WrongFieldValueException(this, "binarySteps");
        if(heightMapChannel < 0 || heightMapChannel > 3) throw new WrongFieldValueException(this, "heightMapChannel");
        // The sampler is looked up even when bumpScale is 0, so a missing height map throws
        // regardless of scale.
        String heightMap = c.getTexture2DUnit(block, this.heightMap);
        if(heightMap == null) {
            throw new WrongFieldValueException(this, "heightMap");
        }
        CodeBlock computeUv;
        computeUv = new CodeBlock(this);
        // With bumpScale 0, getCode only copies the input, so no eye position, sampler or depth
        // inputs are registered.
        if(bumpScale != 0f) {
            computeUv.dependsOn(c, c.vEyeFrag);
            computeUv.uniforms.put(heightMap, null);
            if(depthCorrection) {
                // Depth correction additionally needs the model-view fragment position and the
                // projection-plane uniform, and hands the block to SteepParallax.outputDepth.
                computeUv.dependsOn(c, c.vMvFrag);
                computeUv.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
                SteepParallax.outputDepth(computeUv);
            }
        }
        // The input uv is read and the output declared whatever the scale.
        computeUv.variables.add(uv);
        computeUv.declarations.add(outputTransform);
        block.fragment = computeUv;
        return block;
    }

    /**
     * @return the bumpScale
     */
    public final float getBumpScale() {
        return bumpScale;
    }

    /**
     *
     * @see LazyCode#getCode(Compiler, Block, ShaderScope)
     */
    @Override
    public String getCode(Compiler c, Block block, ShaderScope scope) {
        Variable uv = c.getInputVariable(this, 0, false);
        // Only vec2 inputs are accepted, and the output inherits the input's precision.
        if(uv.type != ShaderType.vec2) throw new WrongInputTypeException(this, 0);
        Variable uvOutput = c.getOrCreateOutputVariable(this, ShaderType.vec2, uv.precision);
        // Zero scale gives a plain copy, which matches the empty dependency set built in getBlock.
        if(bumpScale == 0f) return "\t" + uvOutput.declaration() +
                    " = " + uv + "; \n";
        Variable viewPosition = c.getVariable(c.vEyeFrag);
        Variable vertexPosition;
        if(depthCorrection) {
            vertexPosition = c.getVariable(c.vMvFrag);
        } else vertexPosition = null;
        // This local holds the sampler name and hides the heightMap field, which holds the map
        // type; the local inverseHeight below likewise hides its field and holds the GLSL prefix.
        String heightMap = c.getTexture2DUnit(block, this.heightMap);
        String component;
        switch(heightMapChannel) {
            case 0:
                component = "r";
                break;
            case 1:
                component = "g";
                break;
            case 2:
                component = "b";
                break;
            case 3:
                component = "a";
                break;
            default:
                throw new WrongFieldValueException(this, "heightMapChannel");
        }
        String inverseHeight = this.inverseHeight ? "1.0 - " : "";
        // A lodDistance up to 0.01, including the default 0, turns fading off and drops the
        // lodFactor term from Deye.
        boolean lod = lodDistance > 0.01f;
        String lodFactor = lod ? "lodFactor * " : "";
        StringBuilder buf = new StringBuilder("\t");
        // The output is declared before a braced scope, so EYE, Deye and the search variables stay
        // local to that scope.
        buf.append(uvOutput.declaration()).append("; {\n");
        // Example: lodDistance 10 with lodFadeRange 5 gives smoothstep(10.0, 15.0, distance). At
        // 12.5 units lodFactor is 0.5, which halves Deye; from 15 units on it is 0.
        buf.append(lod ? "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" + lodDistance +
                                ", " + (lodDistance + lodFadeRange) + ", length(" + viewPosition + "));\n" : "");
        buf.append(depthCorrection ? "\t" + ShaderPrecision.HIGHP + " float vertexEyeZ = " + vertexPosition + ".z;\n" : "");
        // The eye-space position points from the eye to the surface, so its negated unit vector
        // points back toward the viewer. Its xy, scaled by bumpScale, becomes Deye, the UV shift
        // applied per unit of depth step in the searches.
        buf.append("\t").append(ShaderPrecision.HIGHP).append(" vec3 EYE = -normalize(").append(viewPosition).append(");\n");
        buf.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 Deye = EYE.xy * ").append(lodFactor).append(bumpScale).append(";\n");
        // Without offset limiting, dividing by EYE.z lengthens the offset as the view turns
        // grazing; for example, EYE.z 0.5 doubles it.
        buf.append(offsetLimiting ? "" : "\tDeye /= EYE.z;\n");
        // Depth bias scales the offset by 1 - (1 - EYE.z)^2; for example, EYE.z 0.5 gives 0.75, so
        // grazing views get shorter offsets.
        buf.append(depthBias ? "\t" + ShaderPrecision.HIGHP + " float oneMinusEyeZ = (1.0 - EYE.z);\n\t" +
                                    ShaderPrecision.HIGHP + " float bias = 1.0 - oneMinusEyeZ * oneMinusEyeZ;\n\tDeye *= bias;\n" : "");
        // Upward starts the ray one full Deye away from the input coordinate instead of at it.
        if(upward) {
            buf.append("\t\t").append(uvOutput).append(" = ").append(uv).append(" + Deye;\n");
        } else buf.append("\t\t").append(uvOutput).append(" = ").append(uv).append(";\n");
        // With fading, the whole search is skipped once lodFactor reaches 0. The output then stays
        // at the starting coordinate, which equals the input because Deye is zero.
        buf.append(lod ? "\tif(lodFactor > 0.0) {;\n" : "");
        buf.append(SteepParallax.linearSearch(c, linearSteps, heightMap, component,
                        inverseHeight, uvOutput.name, "Deye", false));
        // The refinement uses lowerD, lowerUv and linearSize, which this method never declares, so
        // the linear-search text emitted above has to define them.
        buf.append("\t").append(ShaderPrecision.HIGHP).append(" float pointH = 1.0;\n");
        buf.append("\t").append(ShaderPrecision.HIGHP).append(" float pointD = lowerD;\n");
        buf.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 pointUv = lowerUv;\n");
        // Each pass halves linearSize and samples the height at pointUv. It decreases pointD by
        // that size when pointD <= pointH, increases it otherwise, and shifts pointUv by Deye
        // times the same amount. If the linear search leaves linearSize at 0.1, five passes step
        // 0.05, 0.025, 0.0125, 0.00625 and 0.003125.
        buf.append("\tfor(int i = 0; i < ").
                append(binarySteps).
                append("; i++) {\n\t\tlinearSize *= 0.5;\n").
                append("\t\tpointH = ").append(inverseHeight).append(c.texture2DFunc()).append("(").
                append(heightMap).append(", pointUv).").append(component).append(";\n").
                append("\t\t").append(ShaderPrecision.HIGHP).append(" float deltaD = linearSize;\n").
                append("\t\tif(pointD <= pointH) {\n").
                append("\t\t\tdeltaD = -linearSize;\n").
                append("\t\t}\n").
                append("\t\tpointD += deltaD;\n").
                append("\t\tpointUv += Deye * deltaD;\n").
                append("\t}\n");
        buf.append("\t").append(uvOutput).append(" = pointUv;\n");
        // Correction uses the height last sampled in the loop; when binarySteps is positive, as
        // getBlock requires, pointH no longer holds its initial 1.0.
        buf.append(depthCorrection ? SteepParallax.correctDepth("vertexEyeZ", vertexPosition.name, "EYE",
                                lodFactor + "(1.0 - pointH)", bumpScale) : "");
        buf.append(lod ? "\t}\n" : "");
        // The depth write comes after the fading block closes, so it runs for every fragment,
        // including those past the fade where the search is skipped.
        buf.append(depthCorrection ? SteepParallax.writeDepth("vertexEyeZ") : "");
        buf.append("\t}");
        return buf.toString();
    }

    /**
     * @return the heightMap
     */
    public final Map.MapType getHeightMap() {
        return heightMap;
    }

    /**
     * @return the heightMapChannel
     */
    public final int getHeightMapChannel() {
        return heightMapChannel;
    }

    /**
     * @return the linearSteps
     */
    public final int getLinearSteps() {
        return linearSteps;
    }

    /**
     * @return the lodDistance
     */
    public final float getLodDistance() {
        return lodDistance;
    }

    /**
     * @return the lodFadeRange
     */
    public final float getLodFadeRange() {
        return lodFadeRange;
    }

    /**
     *
     * @see GraphNode#getResultScope()
     */
    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    /**
     * @return the depthBias
     */
    public final boolean isDepthBias() {
        return depthBias;
    }

    /**
     * @return the depthCorrection
     */
    public final boolean isDepthCorrection() {
        return depthCorrection;
    }

    /**
     * @return the inverseHeight
     */
    public final boolean isInverseHeight() {
        return inverseHeight;
    }

    /**
     * @return the offsetLimiting
     */
    public final boolean isOffsetLimiting() {
        return offsetLimiting;
    }

    /**
     * @return the upward
     */
    public final boolean isUpward() {
        return upward;
    }

    /**
     * @param binarySteps the binarySteps to set
     */
    public final void setBinarySteps(int binarySteps) {
        this.binarySteps = binarySteps;
    }

    /**
     * @param bumpScale the bumpScale to set
     */
    public final void setBumpScale(float bumpScale) {
        this.bumpScale = bumpScale;
    }

    /**
     * @param depthBias the depthBias to set
     */
    public final void setDepthBias(boolean depthBias) {
        this.depthBias = depthBias;
    }

    /**
     * @param depthCorrection the depthCorrection to set
     */
    public final void setDepthCorrection(boolean depthCorrection) {
        this.depthCorrection = depthCorrection;
    }

    /**
     * @param heightMap the heightMap to set
     */
    public final void setHeightMap(Map.MapType heightMap) {
        this.heightMap = heightMap;
    }

    /**
     * @param heightMapChannel the heightMapChannel to set
     */
    public final void setHeightMapChannel(int heightMapChannel) {
        this.heightMapChannel = heightMapChannel;
    }

    /**
     * @param inverseHeight the inverseHeight to set
     */
    public final void setInverseHeight(boolean inverseHeight) {
        this.inverseHeight = inverseHeight;
    }

    /**
     * @param linearSteps the linearSteps to set
     */
    public final void setLinearSteps(int linearSteps) {
        this.linearSteps = linearSteps;
    }

    /**
     * @param lodDistance the lodDistance to set
     */
    public final void setLodDistance(float lodDistance) {
        this.lodDistance = lodDistance;
    }

    /**
     * @param lodFadeRange the lodFadeRange to set
     */
    public final void setLodFadeRange(float lodFadeRange) {
        this.lodFadeRange = lodFadeRange;
    }

    /**
     * @param offsetLimiting the offsetLimiting to set
     */
    public final void setOffsetLimiting(boolean offsetLimiting) {
        this.offsetLimiting = offsetLimiting;
    }

    /**
     * @param upward the upward to set
     */
    public final void setUpward(boolean upward) {
        this.upward = upward;
    }
}
