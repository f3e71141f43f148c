/*
 * Graph node that computes the screen-space partial derivative of its input along x or y in the
 * fragment shader. getBlock checks the scope, records the input and output names and requests the
 * GL_OES_standard_derivatives extension. getCode then emits dFdx or dFdy, with the output taking
 * the input's type and precision.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.math.MathFunc;

public class Derivative extends GraphNode implements LazyCode
{
	/**
	 * 0 selects dFdx and 1 selects dFdy; setAxis keeps the value within that range.
	 */
	private int axis;

	public Derivative()
	{
		super("output");
		setInputs(new GraphInput[]{new GraphInput("in")});
		axis = 0;
	}

	public int getAxis() {
		return axis;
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
		if (scope != getResultScope())
		{
			throw new WrongShaderScopeException(this);
		}

		Block block = new Block();
		String inputName = compiler.getInputVariableName(this, 0, false);
		String outputName = compiler.getOutputVariableName(this);
		CodeBlock code = new CodeBlock(this);

		code.variables.add(inputName);
		code.declarations.add(outputName);
		// OpenGL ES 2.0 fragment shaders need this extension to use dFdx and dFdy.
		code.extensions.add("GL_OES_standard_derivatives");

		block.fragment = code;

		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable input = compiler.getInputVariable(this, 0, false);
		// The output mirrors the input's type and precision, so a vec2 input yields a vec2
		// derivative.
		Variable output = compiler.getOrCreateOutputVariable(this, input.type, input.precision);
		String deriv = (axis == 0 ? "dFdx" : "dFdy");

		return "\t" + output.declaration() + " = " + deriv + "(" + input + ");\n";
	}

	public void setAxis(int index)
	{
		// Out-of-range values are clamped, so 5 becomes 1 and -2 becomes 0.
		axis = MathFunc.clamp(index, 0, 1);
	}

}
