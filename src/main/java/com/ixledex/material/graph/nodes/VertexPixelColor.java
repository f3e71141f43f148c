/*
 * Graph node with no inputs that emits vertex-shader code copying the color attribute into a
 * low-precision vec4 output variable. getBlock rejects any scope but the vertex one and gets this
 * node's output variable from the compiler. It returns a Block whose vertex part declares that
 * variable, registers the color attribute and records the declared name.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** Node that reads the per-vertex color attribute in the vertex shader. */
public class VertexPixelColor extends GraphNode {

	public VertexPixelColor() {
		super("color");
		setInputs(new GraphNode.GraphInput[0]);
		setPrecision(ShaderPrecision.LOWP);
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope outputScope) {
		// Only the vertex scope is accepted. A request from any other scope throws instead of
		// producing code.
		if (outputScope != getResultScope())
			throw new WrongShaderScopeException(this);

		Block rt = new Block();
		Variable outVar = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, getPrecision());

		String code = "\t" + outVar.declaration() + " = " + ShaderIn.color + ";\n";
		CodeBlock vs = new CodeBlock(code);
		// The attribute is keyed by its name with a null value, and the output variable's name is
		// recorded as declared by this block.
		vs.attributes.put(ShaderIn.color.name(), null);
		vs.declarations.add(outVar.name);

		rt.vertex = vs;
		return rt;
	}

	private ShaderPrecision precision;
	public final ShaderPrecision getPrecision() { return precision; }
	public final void setPrecision(ShaderPrecision value) { precision = value; }

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}
}
