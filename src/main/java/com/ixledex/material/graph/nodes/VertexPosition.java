/*
 * Graph node with no inputs that emits vertex-shader code assigning the vertex position to a
 * high-precision vec3 output variable. When the eye-space flag is set, the value comes from the
 * compiler's vMvVertVar and the compiler's vEyeMvVert block is attached. Otherwise the compiler's
 * position variable is wrapped in a vec3 constructor. Both branches record the variable they read
 * and the declared output name on the code block.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** Node giving the vertex position, either from the position variable
  * or, when eye space is enabled, from the model-view transformed vertex. */
public class VertexPosition extends GraphNode {

	public VertexPosition() {
		super("position");
		setInputs(new GraphNode.GraphInput[0]);
		setPrecision(ShaderPrecision.HIGHP);
		setEyeSpace(false);
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope outputScope) {
		if (outputScope != getResultScope())
			throw new WrongShaderScopeException(this);

		Block rt = new Block();
		Variable var = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, getPrecision());

		CodeBlock vs;
		if (isEyeSpace()) {
			var value = compiler.vMvVertVar;
			// The eye-space statement assigns the variable as it is, with no vec3 conversion, and
			// ends without a newline.
			vs = new CodeBlock("\t" + var.declaration()
				+ " = " + value + ";");
			// The compiler's vEyeMvVert block is added to this code block's blocks, next to the
			// name of the variable it reads.
			vs.blocks.add(compiler.vEyeMvVert);
			vs.variables.add(value.name);
		} else {
			var value = compiler.positionVar;
			// The position variable is passed through a vec3 constructor so the assigned value has
			// the output's vec3 type.
			vs = new CodeBlock("\t" + var.declaration()
				+ " = vec3(" + value + ");");
			vs.variables.add(value.name);
		}
		vs.declarations.add(var.name);
		rt.vertex = vs;
		return rt;
	}

	private ShaderPrecision precision;
	public final ShaderPrecision getPrecision() { return precision; }
	public final void setPrecision(ShaderPrecision value) { precision = value; }

	private boolean eyeSpace;
	public final boolean isEyeSpace() { return eyeSpace; }
	public final void setEyeSpace(boolean value) { eyeSpace = value; }

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}
}
