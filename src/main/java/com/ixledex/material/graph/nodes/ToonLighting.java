/*
 * Generates fragment-shader GLSL for cel-shaded lighting from one light, where the diffuse term
 * N·L is snapped to one of up to four steps instead of varying smoothly. getBlock registers the
 * light and lists the light-material struct and uniform, the inputs, and the light-direction and
 * face-side blocks that the code reads. getCode then emits a braced block that picks the step, can
 * scale it by distance or spot attenuation, and can add ambient light. The setter flags decide
 * both the declared dependencies and the emitted lines.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class ToonLighting extends GraphNode implements LazyCode {
    private int lightIndex;
    private boolean ambient;
    private boolean twoSided;
    private boolean attenuateDistance;
    private LightAttenuationFunction attenuationFunction;
    private boolean attenuateSpot;

    /**
     * Input 0 is the vec3 normal. Inputs 1 and 2 are optional vec4 thresholds and factors, and
     * input 3 is an optional int or float that switches two-sided shading at run time.
     */
    public ToonLighting() {
        super("color");
        setInputs(new GraphInput[]{new GraphInput("normal"), new GraphInput("(toonTresholds)"), new GraphInput("(toonFactors)"), new GraphInput("(twoSided)")});
        lightIndex = 0;
        ambient = false;
        twoSided = false;
        attenuateDistance = false;
        attenuationFunction = LightAttenuationFunction.exponential;
        attenuateSpot = false;
    }

    public LightAttenuationFunction getAttenuationFunction() {
        return attenuationFunction;
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public Block getBlock(Compiler comp, ShaderScope sc) {
        if (sc != getResultScope()) throw new WrongShaderScopeException(this);
        String nForLightVh = comp.getInputVariableName(this, 0, false);
        String twoSidedVh = comp.getInputVariableName(this, 3, true);
        String colorVh = comp.getOutputVariableName(this);
        comp.registerLight(lightIndex);
        CodeBlock fr = new CodeBlock(this);
        fr.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
        fr.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(lightIndex).name(), null);
        fr.variables.add(nForLightVh);
        if (twoSidedVh != null) fr.variables.add(twoSidedVh);
        // Face-side data is needed whenever normals may be flipped, whether by the static flag or
        // by a connected input.
        if (twoSided || twoSidedVh != null) fr.dependsOn(comp, comp.faceSide);
        String toonTresholdsVh = comp.getInputVariableName(this, 1, true);
        if (toonTresholdsVh != null) fr.variables.add(toonTresholdsVh);
        String toonFactorsVh = comp.getInputVariableName(this, 2, true);
        if (toonFactorsVh != null) fr.variables.add(toonFactorsVh);
        // The eye-space light direction is always read. The model-view direction is declared only
        // when distance and spot attenuation are both on.
        fr.dependsOn(comp, comp.lightsDirEye[lightIndex]);
        if (attenuateDistance && attenuateSpot) fr.dependsOn(comp, comp.lightsDirMv[lightIndex]);
        fr.declarations.add(colorVh);
        Block vh = new Block();
        vh.fragment = fr;
        return vh;
    }

    @Override
    public String getCode(Compiler comp, Block vh, ShaderScope sc) {
        Variable nForLightVal = comp.getInputVariable(this, 0, false);
        if (nForLightVal.type != ShaderType.vec3) throw new WrongInputTypeException(this, 0);
        Variable twoSidedVal = comp.getInputVariable(this, 3, true);
        String twoSidedDefine = null;
        if (twoSidedVal != null) {
            // The switch input may be an int or a float, because the emitted mix casts it with
            // float().
            if (twoSidedVal.type != ShaderType.Int && twoSidedVal.type != ShaderType.Float)
                throw new WrongInputTypeException(this, 3);
            twoSidedDefine = twoSidedVal.name;
        }
        String twoSidedMode = null;
        if (twoSided || twoSidedDefine != null) {
            twoSidedMode = comp.getVariable(comp.faceSide).name;
        }
        Variable lDirEyeVal = comp.getVariable(comp.lightsDirEye[lightIndex]);
        String lDirMv = null;
        if (attenuateSpot) lDirMv = comp.getVariable(comp.lightsDirMv[lightIndex]).name;
        Variable colorVal = comp.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);
        String toonTresholdsName;
        // An opening brace follows the declaration and is closed at the very end, so the default
        // vectors and locals such as ld_, nForLight and toonAtt stay private to this node.
        String code = "\t" + colorVal.declaration() + "; {\n" + "";
        Variable toonTresholdsVal = comp.getInputVariable(this, 1, true);
        if (toonTresholdsVal != null) {
            if (toonTresholdsVal.type != ShaderType.vec4) throw new WrongInputTypeException(this, 1);
            toonTresholdsName = toonTresholdsVal.name;
        } else {
            // With no connected input, the thresholds default to 0.9, 0.7, 0.5 and 0.25 in a local
            // named toonTresholds.
            code += "\t" + ShaderPrecision.MEDIUMP + " vec4 toonTresholds = vec4(0.9, 0.7, 0.5, 0.25);\n";
            toonTresholdsName = "toonTresholds";
        }
        String toonFactorsName;
        Variable toonFactorsVal = comp.getInputVariable(this, 2, true);
        if (toonFactorsVal != null) {
            if (toonFactorsVal.type != ShaderType.vec4) throw new WrongInputTypeException(this, 2);
            toonFactorsName = toonFactorsVal.name;
        } else {
            // The default factors equal the default thresholds. With both unconnected, an nDotL of
            // 0.6 fails 0.9 and 0.7, passes 0.5, and gives toonAtt 0.5.
            code += "\t" + ShaderPrecision.MEDIUMP + " vec4 toonFactors = vec4(0.9, 0.7, 0.5, 0.25);\n";
            toonFactorsName = "toonFactors";
        }
        // nForLight is the normal as given, or the normal times sign(faceSide) when twoSided is
        // set. A connected input v takes precedence and scales by mix(1.0, sign(faceSide),
        // float(v)), so v = 0 keeps the normal and v = 1 flips it on back faces.
        String nForLight = nForLightVal.name;
        // Steps are tested from x down to w, and the first threshold that nDotL exceeds picks the
        // matching factor. Below w, toonAtt stays 0, so an nDotL of 0.2 with the defaults gives no
        // diffuse light.
        String lDirEye = lDirEyeVal.name;
        // Uniform members are named lightMaterial<index>_<field>, so light 2 gives
        // lightMaterial2_diffuse.
        String lightAmbient = "lightMaterial" + lightIndex + "_ambient";
        String lightDiffuse = "lightMaterial" + lightIndex + "_diffuse";
        String attenuation = "lightMaterial" + lightIndex + "_attenuation";
        String spot = "lightMaterial" + lightIndex + "_spot";
        String spotDir = "lightMaterial" + lightIndex + "_spotDirection";
        String spotCosCutOff = "lightMaterial" + lightIndex + "_spotCosCutoff";
        // The text from Compiler.LIGHT_START opens the conditional that #else and #endif close,
        // and outside it the output is zero. With distance attenuation, dist is kept and ld_ is
        // lDirEye / dist. The later lines use a float att declared by the
        // PerPixelLighting.attenuationCode text. step(cutoff, -dot(spotDir, normalize(lDirMv))) is
        // 1 inside the cone and 0 outside, and a spot value of 1 replaces att with it. The result
        // is att * (ambient + toonAtt * diffuse), with each optional term dropped when its flag is
        // off.
        return code + Compiler.LIGHT_START(lightIndex) +
                (attenuateDistance ?
                        "\t" + Compiler.V_P + " float dist = length(" + lDirEye + ");\n" +
                                "\t" + Compiler.V_P + " vec3 ld_ = " + lDirEye + " / dist;\n" :
                        "\t" + Compiler.V_P + " vec3 ld_ = normalize(" + lDirEye + ");\n") +
                "\t" + Compiler.N_P + " vec3 nForLight;\n" +
                (twoSidedDefine != null ?
                        "\tnForLight = mix(1.0, sign(" + twoSidedMode + "), float(" + twoSidedDefine + ")) * " + nForLight + ";\n" :
                        (!twoSided ?
                                "\tnForLight = " + nForLight + ";\n" :
                                "\tnForLight = sign(" + twoSidedMode + ") * " + nForLight + ";\n")) +
                "\t" + Compiler.N_P + " float nDotL = max(dot(nForLight, ld_), 0.0);\n" +
                "\t" + Compiler.C_P + " float toonAtt = 0.0;\n" +
                "\tif(nDotL > " + toonTresholdsName + ".x) {\n\t\ttoonAtt = " + toonFactorsName + ".x;\n" +
                "\t} else if(nDotL > " + toonTresholdsName + ".y) {\n\t\ttoonAtt = " + toonFactorsName + ".y;\n" +
                "\t} else if(nDotL > " + toonTresholdsName + ".z) {\n\t\ttoonAtt = " + toonFactorsName + ".z;\n" +
                "\t} else if(nDotL > " + toonTresholdsName + ".w) {\n\t\ttoonAtt = " + toonFactorsName + ".w;\n" +
                "\t}\n" +
                (attenuateDistance ?
                        ("\t" + ShaderPrecision.LOWP + " float " + PerPixelLighting.attenuationCode(attenuation, attenuationFunction) + (!attenuateSpot ? "" :
                                "\t" + ShaderPrecision.LOWP + " float spotEffect = -dot(" + spotDir + ", normalize(" + lDirMv + "));\n" +
                                        "\t" + ShaderPrecision.LOWP + " float attSpotFactor = step(" + spotCosCutOff + ", spotEffect);\n" +
                                        "\tatt = mix(att, attSpotFactor, " + spot + ");\n")) :
                        "") + "\t" + colorVal.name + " = " +
                (attenuateDistance ? "att * " : "") + "(" +
                (ambient ? lightAmbient + " + " : "") + "toonAtt * " + lightDiffuse + ");\n" +
                "#else\n" + "\t" + colorVal.name + " = " + colorVal.type + "(0.0);\n#endif\n" + "\t}\n";
    }

    public final int getLightIndex() {
        return lightIndex;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public boolean isAttenuateDistance() {
        return attenuateDistance;
    }

    public final boolean isAttenuateSpot() {
        return attenuateSpot;
    }

    public final boolean isTwoSided() {
        return twoSided;
    }

    public final void setAmbient(boolean ambient) {
        this.ambient = ambient;
    }

    public void setAttenuateDistance(boolean attenuateDistance) {
        this.attenuateDistance = attenuateDistance;
    }

    public final void setAttenuateSpot(boolean attenuateSpot) {
        this.attenuateSpot = attenuateSpot;
    }

    public void setAttenuationFunction(LightAttenuationFunction attenuationFunction) {
        this.attenuationFunction = attenuationFunction;
    }

    /**
     * The index selects entries in comp.lightsDirEye and comp.lightsDirMv, so it must be within
     * those arrays when compiling.
     */
    public final void setLightIndex(int lightIndex) {
        this.lightIndex = lightIndex;
    }

    public final void setTwoSided(boolean twoSided) {
        this.twoSided = twoSided;
    }
}
