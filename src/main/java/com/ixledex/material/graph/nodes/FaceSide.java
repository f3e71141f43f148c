/*
 * Graph node giving a float that tells which side of a face is being shaded, available only in the
 * fragment shader. getBlock declares a dependency on the compiler's faceSide variable and reserves
 * the output name. getCode then reads that variable's name and emits its sign.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class FaceSide extends GraphNode implements LazyCode
{
	public FaceSide()
	{
		super(null);
		setInputs(new GraphInput[0]);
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

		String output = compiler.getOutputVariableName(this);
		CodeBlock code = new CodeBlock(this);

		// The face value comes from a compiler-provided variable, not an input, so it must be
		// listed as a dependency for this code to reference it.
		code.dependsOn(compiler, compiler.faceSide);
		code.declarations.add(output);

		Block block = new Block();

		Compiler.assignCodeWithScope(this, block, code, scope);

		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		// Use the fragment code block dependency name
		String sideFace = compiler.getVariable(compiler.faceSide).name;
		Variable output = compiler.getOrCreateOutputVariable(this, ShaderType.Float, ShaderPrecision.LOWP);

		// sign() reduces the value to -1.0, 0.0 or 1.0, so the LOWP float output carries only the
		// side, not the magnitude.
		return "\t" + output.declaration() + " = sign(" + sideFace + ");\n";
	}

}
