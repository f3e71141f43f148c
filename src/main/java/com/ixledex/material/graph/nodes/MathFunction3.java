/*
 * Builds a shader statement for a three-argument builtin: mix, smoothstep, faceforward, refract,
 * clamp, or an expanded refract variant. setFunction chooses the function and relabels the three
 * inputs. getBlock registers the inputs and the output declaration. getCode checks the argument
 * types for each function, derives the output type, and uses the highest of the three precisions.
 * refract2 is written inline as its own formula instead of a builtin call.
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
 * Builtin shader function with three arguments.
 */
public final class MathFunction3 extends GraphNode implements LazyCode
{
	public MathFunction3()
	{
		super(null);
		setInputs(new GraphInput[] { new GraphInput("a"), new GraphInput("b"), new GraphInput("c") });
	}

	/**
	 * Renames the three input slots to match the builtin's parameter names. null is passed where
	 * the function has no dedicated name.
	 */
	protected final void setInputNames(String a, String b, String c)
	{
		getInput(0).setName(a);
		getInput(1).setName(b);
		getInput(2).setName(c);
	}

	protected static final boolean checkFunction(MathFunction function)
	{
		switch (function)
		{
			case mix:
			case smoothstep:
			case faceforward:
			case refract:
			case refract2:
			case clamp:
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
		String c = compiler.getInputVariableName(this, 2, false);
		String result = compiler.getOutputVariableName(this);

		CodeBlock code = new CodeBlock(this);
		code.variables.add(a);
		code.variables.add(b);
		code.variables.add(c);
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
		Variable c = compiler.getInputVariable(this, 2, false);
		ShaderPrecision precision;

		// result starts as a's type. Only smoothstep replaces it, with the type of its x argument.
		ShaderType result = a.type;
		ShaderType bType = b.type;
		ShaderType cType = c.type;

		switch (function)
		{
			// mix needs a and b of the same genType. The weight c may be a single Float or match
			// them, so mixing two vec3 values by a Float weight gives a vec3.
			case mix:
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
				
				if (bType != result)
					throw new WrongInputTypeException(this, 1);
				
				if (cType != ShaderType.Float && cType != result)
					throw new WrongInputTypeException(this, 2);
				break;
				
			case smoothstep:
				// smoothstep edges may be floats or match x, and the output takes the type of x.
				if (compiler.isGenType(c) == false)
					throw new WrongInputTypeException(this, 2);
				
				if (result != ShaderType.Float && result != cType)
					throw new WrongInputTypeException(this, 0);
				
				// edge1 must have exactly the same type as edge0.
				if (bType != result)
					throw new WrongInputTypeException(this, 1);
				result = cType;
				break;
			
			// faceforward needs all three inputs to have one shared genType.
			case faceforward:
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
				
				if (bType != result)
					throw new WrongInputTypeException(this, 1);
				
				if (cType != bType)
					throw new WrongInputTypeException(this, 2);
				break;
				
			case refract:
			case refract2:
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
				
				if (bType != result)
					throw new WrongInputTypeException(this, 1);
				
				if (cType != ShaderType.Float)
					throw new WrongInputTypeException(this, 2);
				break;
				
			// The min bound may be a Float or match x, and the max bound must match the min. So
			// clamp of a vec3 between two Floats gives a vec3, while a Float min with a vec3 max
			// is rejected.
			case clamp:
				if (compiler.isGenType(a) == false)
					throw new WrongInputTypeException(this, 0);
				
				if (bType != ShaderType.Float && bType != result)
					throw new WrongInputTypeException(this, 1);
				
				if (cType != bType)
					throw new WrongInputTypeException(this, 2);
				break;
				
			default:
				throw new WrongFieldValueException(this, "function");
		}
		
		// The output takes the highest precision among the three inputs.
		precision = ShaderPrecision.max(a.precision, ShaderPrecision.max(b.precision, c.precision));
		Variable out = compiler.getOrCreateOutputVariable(this, result, precision);
		
		StringBuilder builder = new StringBuilder();
		
		if (function == MathFunction.refract2)
		{
			// Expanded refract formula, taking the absolute value of k under the square root.
			builder.append('\t');
			builder.append(out.declaration());
			// The output is declared before the brace so it stays visible after it. The
			// temporaries live inside the brace, so two refract2 nodes in one shader do not clash
			// on nDotI or k.
			builder.append("; {\n\t");
			
			// Each temporary takes the precision of the input it derives from, and k takes the
			// output's precision.
			builder.append(b.precision).append(" float nDotI = dot(").append(b).append(", ").append(a).append(");\n\t");
			builder.append(c.precision).append(" float etaNDotI = ").append(c).append(" * nDotI;\n\t");
			// With eta 1.0 and nDotI 0.5: etaNDotI is 0.5, k = 1 - 1 + 0.25 = 0.25, and
			// sqrt(abs(k)) is 0.5.
			builder.append(out.precision).append(" float k = 1.0 - ").append(c).append(" * ").append(c);
			builder.append(" + etaNDotI * etaNDotI;\n\t");
			
			builder.append(out).append(" = ").append(c).append(" * ").append(a);
			builder.append(" - (etaNDotI + sqrt(abs(k))) * ").append(b);
			builder.append(";\n\t}\n");
			return builder.toString();
		}
		
		builder.append('\t');
		builder.append(out.declaration());
		builder.append(" = ");
		// The other functions are written as a call, such as "mix(a, b, c)".
		builder.append(function).append("(").append(a).append(", ").append(b).append(", ").append(c);
		builder.append(");\n");
		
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

		// mix keeps its default labels for the first two inputs and labels the weight "a".
		switch (function)
		{
			case mix:
				setInputNames(null, null, "a");
				break;

			case smoothstep:
				setInputNames("edge0", "edge1", "x");
				break;

			case faceforward:
				setInputNames("n", "i", "nref");
				break;

			case refract2:
			case refract:
				setInputNames("I", "N", "eta");
				break;

			default:
				setInputNames(null, null, null);
				break;
		}
	}

	private MathFunction function;
}
