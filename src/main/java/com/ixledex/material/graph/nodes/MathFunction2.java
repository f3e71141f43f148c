/*
 * Builds a shader statement that combines two inputs with a two-argument builtin function or with
 * one of the arithmetic operators. setFunction chooses the function, renames the inputs for pow,
 * step and reflect, and names the node if it has no name. getBlock registers both inputs and the
 * output declaration. getCode then checks the pair of input types against rules specific to each
 * function, derives the result type, and takes the higher of the two precisions. add, subtract,
 * multiply and divide are written as infix operators. Every other function is written as a call.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Builtin shader function with two arguments.
 */
public final class MathFunction2 extends GraphNode implements LazyCode
{
	public MathFunction2()
	{
		super(null);
		setInputs(new GraphInput[] { new GraphInput("a"), new GraphInput("b") });
	}

	/**
	 * Renames the two input slots to match the builtin's parameter names. setFunction passes null
	 * for both when the function has no dedicated names.
	 */
	protected final void setInputNames(String a, String b)
	{
		getInput(0).setName(a);
		getInput(1).setName(b);
	}

	protected static final boolean checkFunction(MathFunction function)
	{
		switch (function)
		{
			case pow:
			case step:
			case reflect:
			case add:
			case subtract:
			case multiply:
			case divide:
			case atan:
			case mod:
			case min:
			case max:
			case distance:
			case dot:
			case cross:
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
		if (checkFunction(function) == false)
			throw new WrongFieldValueException(this, "function");

		String a = compiler.getInputVariableName(this, 0, false);
		String b = compiler.getInputVariableName(this, 1, false);
		String result = compiler.getOutputVariableName(this);

		CodeBlock code = new CodeBlock(this);
		code.variables.add(a);
		code.variables.add(b);
		code.declarations.add(result);

		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable a = compiler.getInputVariable(this, 0, false);
		Variable b = compiler.getInputVariable(this, 1, false);
		ShaderPrecision precision;

		// result starts as a's type, and the cases below either keep it or replace it with the
		// derived output type.
		ShaderType result = a.type;
		ShaderType bType = b.type;

		switch (function)
		{
			case pow:
			case reflect:
			case atan:
			case distance:
			case dot:
			case cross:
				// For this group, a and b must be the same genType. dot and distance then yield a
				// Float, so two vec3 inputs give one scalar.
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
			
				if (bType != result)
					throw new WrongInputTypeException(this, 1);
				// dot and distance give a scalar
				if (function == MathFunction.dot || function == MathFunction.distance)
					result = ShaderType.Float;
				break;
		
			// For step, input a is the edge and input b is x. The edge may be a Float or match x,
			// and the output takes x's type, so a Float edge with a vec3 x gives a vec3.
			case step:
				if (compiler.isGenType(b) == false)
					throw new WrongInputTypeException(this, 1);
				
				if (result != ShaderType.Float && bType != result)
					throw new WrongInputTypeException(this, 0);
				
				result = bType;
				break;
			
			// Matching types are accepted at once, so mat3 times mat3 stays mat3 with no genType
			// check. For mixed types: mat3 times vec3 gives vec3, vec3 times mat3 keeps vec3,
			// Float times mat4 gives mat4, and mat4 times Float stays mat4.
			case multiply:
				boolean aIsScalar = (result == ShaderType.Int || result == ShaderType.Float);
				boolean bIsScalar = (bType == ShaderType.Int || bType == ShaderType.Float);
				
				if (bType == result)
					break;
				
				if (result == ShaderType.mat3)
				{
					if (bIsScalar) break;
					if (bType != ShaderType.vec3) throw new WrongInputTypeException(this, 1);
					result = bType;
					break;
				}
			
				if (result == ShaderType.mat4)
				{
					if (bIsScalar) break;
					if (bType != ShaderType.vec4) throw new WrongInputTypeException(this, 1);
					result = bType;
					break;
				}
			
				if (bType == ShaderType.mat3)
				{
					if (aIsScalar) { result = bType; break; }
					if (result != ShaderType.vec3) throw new WrongInputTypeException(this, 1);
					break;
				}
			
				if (bType == ShaderType.mat4)
				{
					if (aIsScalar) { result = bType; break; }
					if (result != ShaderType.vec4) throw new WrongInputTypeException(this, 1);
					break;
				}
				// no break
				
			case add:
			case subtract:
				if (result != ShaderType.Int && compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
				
				// b may be a scalar Float or Int, or it may match a. The result keeps a's type, so
				// a vec3 plus a Float stays a vec3.
				if (bType != ShaderType.Float && bType != ShaderType.Int && bType != result)
					throw new WrongInputTypeException(this, 1);
				break;
				
			case divide:
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
				
				if (bType != ShaderType.Float && bType != ShaderType.Int && bType != result)
					throw new WrongInputTypeException(this, 1);
				break;
				
			// Unlike add and divide, these accept only a Float or a matching type for b, never an
			// Int.
			case mod:
			case min:
			case max:
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
					
				if (bType != ShaderType.Float && bType != result)
					throw new WrongInputTypeException(this, 1);
				break;
		
			// Reached for any function outside the cases handled above.
			default:
				throw new WrongFieldValueException(this, "function");
		}
			
		// The output uses the higher precision of the two inputs.
		precision = ShaderPrecision.max(a.precision, b.precision);
		Variable out = compiler.getOrCreateOutputVariable(this, result, precision);
		
		StringBuilder builder = new StringBuilder();
		
		builder.append('\t');
		builder.append(out.declaration());
		builder.append(" = ");
		
		// With add and inputs named u and v, this emits "u + v". With pow, it emits "pow(u, v)".
		switch (function)
		{
			case multiply:
				builder.append(a).append(" * ").append(b);
				break;
			case divide:
				builder.append(a).append(" / ").append(b);
				break;
			case add:
				builder.append(a).append(" + ").append(b);
				break;
			case subtract:
				builder.append(a).append(" - ").append(b);
				break;
			default:
				builder.append(function).append("(").append(a).append(", ").append(b).append(")");
				break;
		}
		
		builder.append(";\n");
		
		return builder.toString();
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
		if (checkFunction(function) == false)
			throw new IllegalArgumentException();

		this.function = function;
		if (getName() == null)
			setName(function.name());

		// The inputs are named after the builtin's parameters. For step, the first input is the
		// edge and the second is x.
		switch (function)
		{
			case pow:
				setInputNames("x", "y");
				break;

			case step:
				setInputNames("edge", "x");
				break;

			case reflect:
				setInputNames("I", "N");
				break;

			default:
				setInputNames(null, null);
				break;
		}
	}

	private MathFunction function;
}
