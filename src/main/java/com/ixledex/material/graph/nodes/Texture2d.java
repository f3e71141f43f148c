/*
 * Generates fragment-shader GLSL that samples a 2D texture for a material graph node and can
 * decode the sample into a normal. getBlock lists what the fragment code needs: the sampler
 * uniform for the chosen map, the uv and optional lodBias inputs, and the output declaration.
 * getCode checks the input types and writes the sampling statement. Both calls ask the compiler
 * for the texture unit of the same map, so map must not change between them.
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

public class Texture2d extends GraphNode implements LazyCode {
    private Map.MapType map;
    private ShaderPrecision precision;
    private TextureUncompress textureUncompress;

    /**
     * Defaults sample the Diffuse map at low precision with no decoding. Input 0 is the uv
     * coordinate, and input 1 is a bias that getBlock and getCode both fetch as optional.
     */
    public Texture2d() {
        super("color");
        setInputs(new GraphInput[]{new GraphInput("uv"), new GraphInput("(lodBias)")});
        map = Map.MapType.Diffuse;
        precision = ShaderPrecision.LOWP;
        textureUncompress = TextureUncompress.rgba;
    }

    public Texture2d(Map.MapType map, GraphNode uv) {
        this();
        setMap(map);
        connect(0, uv);
    }

    // Builds the GLSL that turns a sampled color into a normal for the given packing
    protected static final String uncompress(TextureUncompress u, ShaderPrecision precision, String color) {
        // Each normal case rewrites color.xyz in place. With normal, a stored (0.5, 1.0, 0.75)
        // becomes (0.0, 1.0, 0.5). normalGr takes x from green and y from red, normalAl takes x
        // from alpha and y from red, and both rebuild z as sqrt(1 - x² - y²), so green 1.0 and red
        // 0.5 give (1.0, 0.0, 0.0). Other modes add no code.
        switch (u) {
            case normal:
                return "\t"
                        + color + ".xyz = (vec3(" + color + ") - 0.5) * 2.0;\n";
            case normalGr:
                return "\t"
                        + precision + " vec2 nrmXy = " + color + ".yx * 2.0 - 1.0;\n"
                        + "\t" + color + ".xyz = vec3(nrmXy, sqrt(1.0 - dot(nrmXy, nrmXy)));\n";
            case normalAl:
                return "\t"
                        + precision + " vec2 nrmXy = " + color + ".ar * 2.0 - 1.0;\n"
                        + "\t" + color + ".xyz = vec3(nrmXy, sqrt(1.0 - dot(nrmXy, nrmXy)));\n";
            default:
                return "";
        }
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public final Block getBlock(Compiler comp, ShaderScope sc) {
        // The node exists only in the fragment stage, and any other scope is rejected.
        if (sc != getResultScope()) throw new WrongShaderScopeException(this);
        Block vh = new Block();
        String uv = comp.getInputVariableName(this, 0, false);
        String lodBias = comp.getInputVariableName(this, 1, true);
        String colorVh = comp.getOutputVariableName(this);
        String usampler = comp.getTexture2DUnit(vh, map);
        // If the compiler has no 2D unit for the map, the error is reported against the map field.
        if (usampler == null) throw new WrongFieldValueException(this, "map");
        CodeBlock fr = new CodeBlock(this);
        fr.uniforms.put(usampler, null);
        fr.variables.add(uv);
        if (lodBias != null) fr.variables.add(lodBias);
        fr.declarations.add(colorVh);
        vh.fragment = fr;
        return vh;
    }

    @Override
    public String getCode(Compiler comp, Block vh, ShaderScope sc) {
        Variable uvVal = comp.getInputVariable(this, 0, false);
        if (uvVal.type != ShaderType.vec2) throw new WrongInputTypeException(this, 0);
        Variable lodBiasVal = comp.getInputVariable(this, 1, true);
        if (lodBiasVal != null && lodBiasVal.type != ShaderType.Float) throw new WrongInputTypeException(this, 1);
        Variable colorVal = comp.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
        String usampler = comp.getTexture2DUnit(vh, map);
        // The bias becomes a third argument only when that input is connected, giving func(unit,
        // uv) or func(unit, uv, bias).
        String code = "\t" + colorVal.declaration() + " = " + comp.texture2DFunc() + '(' + usampler + ", " + uvVal + (lodBiasVal != null ? ", " + lodBiasVal : "") + ");";
        // Decoding code sits in its own braces so that its nrmXy local stays scoped to this node,
        // which lets two decoding nodes share one shader.
        return (textureUncompress == TextureUncompress.rgba) ? code + "\n" : code + " {\n" + uncompress(textureUncompress, precision, colorVal.name) + "\t}\n";
    }

    public final Map.MapType getMap() {
        return map;
    }

    public final ShaderPrecision getPrecision() {
        return precision;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    public final TextureUncompress getTextureUncompress() {
        return textureUncompress;
    }

    public final void setMap(Map.MapType map) {
        this.map = map;
    }

    public final void setPrecision(ShaderPrecision precision) {
        this.precision = precision;
    }

    public final void setTextureUncompress(TextureUncompress u) {
        // The field is stored before the rename. A mode not listed here keeps whatever output name
        // was set before.
        textureUncompress = u;
        switch (u) {
            case rgba:
                setOutputName("color");
                break;
            case normal:
            case normalGr:
            case normalAl:
                setOutputName("normal");
                break;
            default:
                break;
        }
    }
}
