/*
 * Graph node that carries its single input from the vertex stage to the fragment stage through a
 * generated varying. getBlock builds two code blocks: a vertex one that writes the input into the
 * varying, and a fragment one that declares the same variable name again and reads it back.
 * VaryingVertexCode and VaryingFragmentCode emit their code later.
 */
package collada;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

public final class VaryingNode extends GraphNode
{
	public VaryingNode(GraphNode nodeToBeCopied)
	{
		super(null);
		setInputs(new GraphInput[]{new GraphInput(null)});
		connect(0, nodeToBeCopied);
	}

	@Override
	public final ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler cmp, ShaderScope scope)
	{
		// Only the fragment scope is accepted, matching getResultScope.
		if (scope != getResultScope())
		{
			throw new WrongShaderScopeException(this);
		}
		final String inputVar = cmp.getInputVariableName(this, 0, false);
		final String varyingToBeCreated = cmp.createVaryingName();
		// Registers the varying with no type or precision yet; VaryingVertexCode fills them in
		// from the input variable when the vertex code is generated.
		cmp.setVarying(varyingToBeCreated, null, null, -1);

		Block block = new Block();
		{
			CodeBlock code = new CodeBlock(new VaryingVertexCode(this, varyingToBeCreated));
			code.variables.add(inputVar);
			code.varyings.add(varyingToBeCreated);
			block.vertex = code;
			code = new CodeBlock(new VaryingFragmentCode(this, varyingToBeCreated));
			code.variables.add(varyingToBeCreated);
			code.declarations.add(inputVar);
			block.fragment = code;
		}
		return block;
	}

	@Override
	public final ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}
}
