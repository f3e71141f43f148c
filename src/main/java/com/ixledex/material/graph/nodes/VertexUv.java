/*
 * Graph node with no inputs that emits vertex-shader code copying a uv set into an output
 * variable, chosen by the uvSet and numComponents fields. Set 0 with two components reads the
 * compiler's uvVar. Set 0 with three components adds a vec3 user attribute named after the uv
 * input and reads it directly. Set 1 reads uvSet2Var and accepts only two components. Any other
 * combination throws WrongFieldValueException naming the offending field; otherwise the output
 * name is recorded as declared and the block becomes the vertex part.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** Node reading a vertex uv set in the vertex shader. */
public class VertexUv extends GraphNode {

	public VertexUv() {
		super("uv");
		setInputs(new GraphNode.GraphInput[0]);
		setUvSet(0);
		setPrecision(ShaderPrecision.MEDIUMP);
		setNumComponents(2);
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
		Variable inVar;
		Variable outVar;
		String code;
		CodeBlock vs;

		switch (getUvSet()) {
			case 0: {
				switch (getNumComponents()) {
					case 2: {
						inVar = compiler.uvVar;
						// The output variable takes the input variable's type, so its shape
						// follows uvVar rather than a fixed vector type.
						outVar = compiler.getOrCreateOutputVariable(this, inVar.type, getPrecision());
						code = "\t" + outVar.declaration() + " = " + inVar + ";\n";
						vs = new CodeBlock(code);
						vs.variables.add(inVar.name);
					} break;
					case 3: {
						// For three components, a vec3 attribute reusing the uv input's name and
						// precision goes into the block's user attributes and is read directly in
						// place of uvVar.
						Attribute attr = new Attribute(
							ShaderType.vec3, ShaderIn.uv.precision, -1,
							ShaderIn.uv.name(), null);
						rt.userAttributes.add(attr);

						outVar = compiler.getOrCreateOutputVariable(this, attr.type, getPrecision());
						code = "\t" + outVar.declaration() + " = " + attr + ";\n";
						vs = new CodeBlock(code);
						vs.attributes.put(attr.name, null);
					} break;
					default:
						throw new WrongFieldValueException(this, "numComponents");
				}
			} break;
			case 1: {
				// Set 1 has only a two-component form; for example, uvSet 1 with numComponents 3
				// throws here before any code is built.
				if (getNumComponents() != 2)
					throw new WrongFieldValueException(this, "numComponents");

				inVar = compiler.uvSet2Var;
				outVar = compiler.getOrCreateOutputVariable(this, inVar.type, getPrecision());
				code = "\t" + outVar.declaration() + " = " + inVar + ";\n";
				vs = new CodeBlock(code);
				vs.variables.add(inVar.name);
			} break;
			default:
				// Only sets 0 and 1 are handled; for example, uvSet 2 throws
				// WrongFieldValueException for the uvSet field.
				throw new WrongFieldValueException(this, "uvSet");
		}

		vs.declarations.add(outVar.name);
		rt.vertex = vs;
		return rt;
	}

	private int uvSet;
	public final int getUvSet() { return uvSet; }
	public final void setUvSet(int value) { uvSet = value; }

	private int numComponents;
	public final int getNumComponents() { return numComponents; }
	public final void setNumComponents(int value) { numComponents = value; }

	private ShaderPrecision precision;
	public final ShaderPrecision getPrecision() { return precision; }
	public final void setPrecision(ShaderPrecision value) { precision = value; }

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}
}
