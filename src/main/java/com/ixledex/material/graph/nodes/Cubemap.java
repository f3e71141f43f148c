/*
 * Graph node that samples a cube texture in the fragment shader and writes the result to a vec4
 * output. getBlock runs first: it reserves the variable names, registers the sampler uniform
 * chosen by map and lists what the generated line will read. getCode then checks the input types
 * and emits one sampling statement. With no vector connected, the lookup direction is the eye
 * direction reflected about the normal, so those two values become dependencies instead of an
 * input. The optional bias input is passed as an extra argument.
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
 * Returns the sampled value of a cubemap texture. Default input is the surface reflection vector.
 */
public class Cubemap extends GraphNode implements LazyCode
{
	/**
	 * Selects which texture the compiler resolves to a cube sampler; it defaults to Reflect, and a
	 * value with no cube unit makes getBlock throw.
	 */
	private Map.MapType map;
	/**
	 * Precision given to the vec4 output; LOWP unless changed through setPrecision.
	 */
	private ShaderPrecision precision;

	public Cubemap()
	{
		super("color");
		setInputs(new GraphInput[]{new GraphInput("(vector)"), new GraphInput("(lodBias)")});
		map = Map.MapType.Reflect;
		precision = ShaderPrecision.LOWP;
	}

	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		// Only fragment scope is accepted, because the result scope is fixed to Fragment.
		if (scope != getResultScope())
		{
			throw new WrongShaderScopeException(this);
		}

		// Get variable names
		Block block = new Block();
		String nameVector = compiler.getInputVariableName(this, 0, true);
		String nameBias = compiler.getInputVariableName(this, 1, true);
		String nameOutput = compiler.getOutputVariableName(this);
		String unit = compiler.getTexture3DUnit(block, map);

		// A null unit means the selected map has no cube texture, and this is reported as an
		// invalid map field.
		if (unit == null)
		{
			throw new WrongFieldValueException(this, "map");
		}

		// Gather code block info
		CodeBlock code = new CodeBlock(this);

		// Without a vector input, the reflection needs the fragment eye vector and normal, so they
		// are declared as dependencies instead of input variables.
		if (nameVector == null)
		{
			code.dependsOn(compiler, compiler.vEyeFrag);
			code.dependsOn(compiler, compiler.nEyeFrag);
		}
		else
		{
			code.variables.add(nameVector);
		}
		if (nameBias != null)
		{
			code.variables.add(nameBias);
		}

		// The sampler is registered as a uniform with no value, and the output name is declared so
		// getCode can emit its declaration.
		code.uniforms.put(unit, null);
		code.declarations.add(nameOutput);
		block.fragment = code;

		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable vector = compiler.getInputVariable(this, 0, true);
		Variable bias = compiler.getInputVariable(this, 1, true);

		// Bias, when connected, must be a single float.
		if (bias != null && bias.type != ShaderType.Float)
		{
			throw new WrongInputTypeException(this, 1);
		}

		Variable output = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
		String value;

		// Calculate cubemap UVW vector. If no vector is connected, it defaults to the reflection vector.
		if (vector == null)
		{
			Variable eyedir = compiler.getVariable(compiler.vEyeFrag);
			Variable normal = compiler.getVariable(compiler.nEyeFrag);

			// For example, eye variable e and normal n give reflect(normalize(e), n).
			value = "reflect(normalize(" + eyedir + "), " + normal + ")";
		}
		else
		{
			if (vector.type != ShaderType.vec3)
			{
				throw new WrongInputTypeException(this, 0);
			}

			value = vector.name;
		}

		// The unit is resolved again from block and map instead of being carried over from
		// getBlock.
		String unit = compiler.getTexture3DUnit(block, map);
		String biasArg = "";

		if (bias != null)
		{
			biasArg = ", " + bias;
		}

		// With vector v and bias b the line reads output = cube function(unit, v, b); without bias
		// the third argument is dropped.
		return "\t" + output.declaration() + " = " + compiler.textureCubeFunc() + "(" + unit + ", " + value + biasArg + ");\n";
	}

	public final Map.MapType getMap()
	{
		return map;
	}

	public final void setMap(Map.MapType value)
	{
		map = value;
	}

	public final ShaderPrecision getPrecision()
	{
		return precision;
	}

	public final void setPrecision(ShaderPrecision precision)
	{
		this.precision = precision;
	}

}
