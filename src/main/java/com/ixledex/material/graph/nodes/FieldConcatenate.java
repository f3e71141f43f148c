/*
 * Graph node that joins two scalar or vector inputs into one larger vector, usable in either
 * shader stage. getBlock only records the two input names and the output name. getCode checks that
 * both inputs are generic types, picks vec2, vec3 or vec4 from their combined float count, and
 * emits a constructor call that takes left first, then right.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerNodeException;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class FieldConcatenate extends GraphNode implements LazyCode
{
	public FieldConcatenate()
	{
		super(null);
		setInputs(new GraphInput[]{new GraphInput("left"), new GraphInput("right")});
	}

	/**
	 * Connects left to input 0 and right to input 1.
	 */
	public FieldConcatenate(GraphNode left, GraphNode right)
	{
		this();
		connect(0, left);
		connect(1, right);
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		String left, right, out;

		left = compiler.getInputVariableName(this, 0, false);
		right = compiler.getInputVariableName(this, 1, false);
		out = compiler.getOutputVariableName(this);

		CodeBlock code = new CodeBlock(this);

		code.variables.add(left);
		code.variables.add(right);
		code.declarations.add(out);

		Block block = new Block();

		Compiler.assignCodeWithScope(this, block, code, scope);

		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		// Get and verify left and right inputs
		Variable left = compiler.getInputVariable(this, 0, false);

		if (!compiler.isGenType(left))
		{
			throw new WrongInputTypeException(this, 0);
		}

		Variable right = compiler.getInputVariable(this, 1, false);

		if (!compiler.isGenType(right))
		{
			throw new WrongInputTypeException(this, 1);
		}

		// This field type depends on the size of both fields together
		int fieldSize = left.type.sizeInFloats() + right.type.sizeInFloats();
		ShaderType fieldType;

		switch (fieldSize)
		{
			case 2:
			{
				fieldType = ShaderType.vec2;
				break;
			}

			case 3:
			{
				fieldType = ShaderType.vec3;
				break;
			}

			case 4:
			{
				fieldType = ShaderType.vec4;
				break;
			}

			default:
			{
				// A total outside 2 to 4 matches no vector type, so this node fails to compile.
				throw new CompilerNodeException("Incompatible inputs", this);
			}
		}

		// The output takes the greater of the two input precisions as computed by
		// ShaderPrecision.max.
		ShaderPrecision fieldPrecision = ShaderPrecision.max(left.precision, right.precision);
		Variable field = compiler.getOrCreateOutputVariable(this, fieldType, fieldPrecision);

		// For example, a float a and a vec2 b give vec3(a, b).
		return "\t" + field.declaration() + " = " + fieldType + "(" + left + ", " + right + ");\n";
	}

}
