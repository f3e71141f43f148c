/*
 * Transforms a vec3 normal by the builtin normal matrix uniform and normalizes it, emitting one
 * statement. getBlock registers that uniform together with the input variable and output
 * declaration. getCode rejects any input that is not a vec3, and its output keeps the input's type
 * and precision.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Transforms a normal with the normal matrix and normalizes it.
 */
public class ObjectSpaceNormal extends GraphNode implements LazyCode
{
	public ObjectSpaceNormal()
	{
		// The node's default name is "normal".
		super("normal");
		setInputs(new GraphInput[] { new GraphInput("normal") });
	}
	
	@Override
	public ShaderScope getBestScope()
	{
		return ShaderScope.Vertex;
	}
	
	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		String normal = compiler.getInputVariableName(this, 0, false);
		String output = compiler.getOutputVariableName(this);
		
		CodeBlock code = new CodeBlock(this);
		// Registering the builtin uniform by name lets the compiler declare it for the expression
		// that getCode writes.
		code.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
		code.variables.add(normal);
		code.declarations.add(output);
		
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable normal = compiler.getInputVariable(this, 0, false);
		
		// Only vec3 normals are accepted. Any other type throws before an output variable is
		// created.
		if (normal.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		
		Variable out = compiler.getOrCreateOutputVariable(this, normal.type, normal.precision);
		
		return "\t" + out.declaration() + " = normalize(" + ShaderUniform.BuiltIn.normalMatrix + " * " + normal + ");\n";
	}
	
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}
}
