/*
 * Emits fragment-shader code that samples a sphere map for a graph node. getBlock checks the
 * scope, resolves the map's texture unit and registers what the snippet needs: the vector and bias
 * inputs, or the eye vector and eye-space normal when no vector is connected, plus the sampler
 * uniform and the output. getCode checks the input types and writes a vec4 result sampled at
 * coordinates derived from the lookup direction.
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

/**
 * Spheremap node samples a sphere map using the input vector as lookup direction
 * (if the vector is not connected, the eye vector reflected at the eye space normal
 * is used). The optional second input is a LOD bias.
 *
 */
public class Spheremap extends GraphNode implements LazyCode {
	/** the type of map to sample */
	private Map.MapType map;
	/** the precision used for the output */
	private ShaderPrecision precision;

	/**
	 * Creates a node with default parameters
	 */
	public Spheremap() {
		super("color");
		setInputs(new GraphInput[]{new GraphInput("(vector)"), new GraphInput("(lodBias)")});

		this.map = Map.MapType.Reflect;
		this.precision = ShaderPrecision.LOWP;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope currentScope) {
		final ShaderScope resultScope = getResultScope();
		// Only the fragment scope is accepted; any other scope throws instead of being moved.
		if(currentScope != resultScope)
			throw new WrongShaderScopeException(this);

		final Block block = new Block();
		final String inVector = compiler.getInputVariableName(this, 0, true);
		final String lodVar = compiler.getInputVariableName(this, 1, true);
		final String outVar = compiler.getOutputVariableName(this);
		final String mapUnit = compiler.getTexture2DUnit(block, map);

		// A null unit means the compiler has no sampler for the selected map type, which is
		// reported as a bad map field.
		if(mapUnit == null)
			throw new WrongFieldValueException(this, "map");

		final CodeBlock fragment = new CodeBlock(this);
		// A null name means input 0 is unconnected, so the fallback reflection needs both
		// eye-space vectors, which getCode then fetches with getVariable.
		if(inVector == null) {
			fragment.dependsOn(compiler, compiler.vEyeFrag);
			fragment.dependsOn(compiler, compiler.nEyeFrag);
		} else
			fragment.variables.add(inVector);

		if(lodVar != null)
			fragment.variables.add(lodVar);

		fragment.uniforms.put(mapUnit, null);
		fragment.declarations.add(outVar);

		block.fragment = fragment;
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope currentScope) {
		final Variable vector = compiler.getInputVariable(this, 0, true);
		final Variable bias = compiler.getInputVariable(this, 1, true);

		// The bias is appended as an extra argument of the texture call, so it must be a scalar
		// float.
		if(bias != null && bias.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);

		final Variable result = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
		final String reflected;
		final ShaderPrecision calcPrecision;
		if(vector == null) {
			final Variable vEyeFrag = compiler.getVariable(compiler.vEyeFrag);
			final Variable nEyeFrag = compiler.getVariable(compiler.nEyeFrag);
			// The temporary vectors use the higher of the two source precisions.
			calcPrecision = ShaderPrecision.max(vEyeFrag.precision, nEyeFrag.precision);
			reflected = "reflect(" + vEyeFrag + ", " + nEyeFrag + ")";
		} else {
			if(vector.type != ShaderType.vec3)
				throw new WrongInputTypeException(this, 0);
			calcPrecision = vector.precision;
			reflected = vector.name;
		}

		final String mapUnit = compiler.getTexture2DUnit(block, map);
		final String lodFunc = compiler.texture2DFunc();
		final String biasFactor = bias == null ? "" : ", " + bias;
		final StringBuilder code = new StringBuilder();
		// The braces keep the locals reflected and reflectUv private to this snippet, while the
		// result, declared before them, stays visible.
		code.append('\t').append(result.declaration()).append("; {\n");

		code.append("\t").append(calcPrecision).append(" vec3 reflected = ").append(reflected).append(";\n");
		// Adding 1 to z and dividing xy by twice the length maps a direction to uv: (0,0,1)
		// becomes (0,0,2), length 2, uv (0.5,0.5); (1,0,0) becomes (1,0,1), length about 1.414, uv
		// about (0.854,0.5).
		code.append("\treflected.z += 1.0;\n");
		code.append("\t").append(calcPrecision).append(" vec2 reflectUv = reflected.xy / (2.0 * length(reflected)) + 0.5;\n");

		code.append("\t").append(result).append(" = ")
			.append(lodFunc).append("(").append(mapUnit).append(", reflectUv").append(biasFactor).append(");\n");

		code.append("\t").append("}\n");

		return code.toString();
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
