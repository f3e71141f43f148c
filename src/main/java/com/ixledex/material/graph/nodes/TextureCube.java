/*
 * Generates fragment-shader GLSL that samples a cube map, following the same two steps as the 2D
 * sampler. getBlock lists the sampler uniform, the direction and optional lodBias inputs, and the
 * output declaration. getCode checks the types and writes the lookup. The sampler comes from the
 * compiler's 3D unit for the chosen map, and the raw vec4 sample is returned without decoding.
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

public class TextureCube extends GraphNode implements LazyCode {
    private Map.MapType map;
    private ShaderPrecision precision;

    /**
     * Defaults to the Reflect map at low precision. Input 0 is the lookup vector, and input 1 is
     * an optional bias.
     */
    public TextureCube() {
        super("color");
        setInputs(new GraphInput[]{new GraphInput("uv"), new GraphInput("(lodBias)")});
        map = Map.MapType.Reflect;
        precision = ShaderPrecision.LOWP;
    }

    public TextureCube(Map.MapType map, GraphNode uv) {
        this();
        setMap(map);
        connect(0, uv);
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public final Block getBlock(Compiler comp, ShaderScope sc) {
        if (sc != getResultScope()) throw new WrongShaderScopeException(this);
        Block vh = new Block();
        String uv = comp.getInputVariableName(this, 0, false);
        String lodBias = comp.getInputVariableName(this, 1, true);
        String colorVh = comp.getOutputVariableName(this);
        // Cube maps are looked up through getTexture3DUnit. A null unit means the map has no such
        // texture, and the error is reported against the map field.
        String usampler = comp.getTexture3DUnit(vh, map);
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
        // The lookup coordinate must be a vec3 direction rather than the vec2 uv of a 2D sample,
        // and a connected bias must be a single float.
        if (uvVal.type != ShaderType.vec3) throw new WrongInputTypeException(this, 0);
        Variable lodBiasVal = comp.getInputVariable(this, 1, true);
        if (lodBiasVal != null && lodBiasVal.type != ShaderType.Float) throw new WrongInputTypeException(this, 1);
        Variable colorVal = comp.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
        String usampler = comp.getTexture3DUnit(vh, map);
        // The bias argument is added only when connected, and the return appends the closing
        // semicolon and newline.
        String code = "\t" + colorVal.declaration() + " = " + comp.textureCubeFunc() + '(' + usampler + ", " + uvVal + (lodBiasVal != null ? ", " + lodBiasVal : "") + ')';
        return code + ";\n";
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

    public final void setMap(Map.MapType map) {
        this.map = map;
    }

    public final void setPrecision(ShaderPrecision precision) {
        this.precision = precision;
    }
}
