/*
 * Exposes the compiler's TBN variable as this node's output in the vertex scope: getBlock
 * registers compiler.tbn as a dependency and declares the output, and getCode copies the variable
 * into an output of the same type and precision.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

public class TbnMatrix extends GraphNode implements LazyCode {
	public TbnMatrix() {
		super(null);
		setInputs(new GraphInput[0]);
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope currentScope) {
		final String outVar = compiler.getOutputVariableName(this);

		final CodeBlock vertex = new CodeBlock(this);
		vertex.dependsOn(compiler, compiler.tbn);
		vertex.declarations.add(outVar);

		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, vertex, currentScope);
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope currentScope) {
		final Variable var = compiler.getVariable(compiler.tbn);

		// Type and precision come from the TBN variable itself, so the output matches whatever the
		// compiler declared for it.
		final Variable result = compiler.getOrCreateOutputVariable(this, var.type, var.precision);

		return "\t" + result.declaration() + " = " + var + ";\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}
}
