/*
 * Emits one line of shader code that applies a one-argument builtin function to the node's single
 * input and stores the result in the node's output. setFunction must be called first with a
 * function from checkFunction's list. getBlock rechecks that choice and registers the input
 * variable and the output declaration with the compiler. getCode later resolves the input,
 * requires a genType, and writes the call. The output keeps the input's type and precision, except
 * for length, which yields a Float.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Builtin shader function with one argument.
 */
public final class MathFunction1 extends GraphNode implements LazyCode
{
	public MathFunction1()
	{
		// The node starts without a name, so the first setFunction call can name it after its
		// function.
		super(null);
		setInputs(new GraphInput[] { new GraphInput("a") });
	}

	/**
	 * Scans a fixed list of supported functions and compares enum constants by identity. A null
	 * argument matches nothing and returns false.
	 */
	protected static final boolean checkFunction(MathFunction function)
	{
		MathFunction[] functions = { MathFunction.cos, MathFunction.sin, MathFunction.tan, MathFunction.acos,
				MathFunction.asin, MathFunction.atan, MathFunction.sqrt, MathFunction.inversesqrt, MathFunction.exp,
				MathFunction.exp2, MathFunction.log, MathFunction.log2, MathFunction.abs, MathFunction.sign,
				MathFunction.floor, MathFunction.ceil, MathFunction.fract, MathFunction.length, MathFunction.normalize };

		for (MathFunction supported : functions)
		{
			if (supported == function)
				return true;
		}
		return false;
	}

	@Override
	public final ShaderScope getBestScope()
	{
		return ShaderScope.Vertex;
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		// function stays null until setFunction succeeds, and null fails this check, so an
		// unconfigured node throws WrongFieldValueException here.
		if (checkFunction(function) == false)
			throw new WrongFieldValueException(this, "function");

		String a = compiler.getInputVariableName(this, 0, false);
		String result = compiler.getOutputVariableName(this);

		CodeBlock code = new CodeBlock(this);
		code.variables.add(a);
		code.declarations.add(result);

		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable a = compiler.getInputVariable(this, 0, false);

		if (compiler.isGenType(a) == false)
			throw new WrongInputTypeException(this, 0);

		ShaderType type;

		// length reduces a vector to a scalar, so a vec3 input gives a Float output. Every other
		// function keeps the input's type, so normalize of a vec3 stays a vec3.
		switch (function)
		{
			case length:
				type = ShaderType.Float;
				break;

			default:
				type = a.type;
				break;
		}

		Variable result = compiler.getOrCreateOutputVariable(this, type, a.precision);

		// With sin and an input named x, this emits a tab, the output declaration, then " = "
		// followed by the function's string form and "(x);".
		return "\t" + result.declaration() + " = " + function + "(" + a + ");\n";
	}

	public final MathFunction getFunction()
	{
		return function;
	}

	@Override
	public final ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}

	public final void setFunction(MathFunction function)
	{
		// An unsupported function is rejected before any field changes, so the node keeps its
		// previous function.
		if (checkFunction(function) == false)
			throw new IllegalArgumentException();

		this.function = function;

		// The node is named only while it has no name, so a later setFunction call with another
		// function does not rename it.
		if (getName() == null)
			setName(function.name());
	}

	private MathFunction function;
}
