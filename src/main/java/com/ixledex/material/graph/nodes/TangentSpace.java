/*
 * Passes its single input through, truncating a vec4 to vec3, while adding the compiler's TBN code
 * to its own code block. getBlock places that block in whatever scope is current through
 * assignCodeWithScope, and getResultScope reports Both.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * TangentSpace node is very minimal. It only passes the input through (a vec4 is shortened to vec3)
 * and adds the TBN matrix calculation which then may be used by other nodes.
 *
 */
public class TangentSpace extends GraphNode implements LazyCode {

	/**
	 * Creates a node with default parameters
	 */
	public TangentSpace() {
		super(null);
		setInputs(new GraphInput[]{new GraphInput("passThrough")});
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope currentScope) {
		final String inVar = compiler.getInputVariableName(this, 0, false);
		final String outVar = compiler.getOutputVariableName(this);

		final CodeBlock codeBlock = new CodeBlock(this);
		// compiler.tbn is added as a nested block of this code block, unlike TbnMatrix, which
		// registers it through dependsOn.
		codeBlock.blocks.add(compiler.tbn);

		codeBlock.variables.add(inVar);
		codeBlock.declarations.add(outVar);

		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, codeBlock, currentScope);
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope currentScope) {
		final Variable vertexResult = compiler.getInputVariable(this, 0, false);
		// The vec3() constructor keeps the first three components, so a vec4 (x,y,z,w) becomes
		// (x,y,z); any other type is copied unchanged, and the input's precision is kept in both
		// cases.
		final boolean shorten = vertexResult.type == ShaderType.vec4;

		final Variable result = compiler.getOrCreateOutputVariable(this, shorten ? ShaderType.vec3 : vertexResult.type, vertexResult.precision);

		return shorten ?
				"\t" + result.declaration() + " = vec3(" + vertexResult + ");\n" :
				"\t" + result.declaration() + " = " + vertexResult + ";\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}
}
