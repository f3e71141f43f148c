/*
 * Vertex-stage node that writes gl_Position from the compiler's position variable plus an optional
 * modifier on input 0. getBlock declares the matrix uniforms, the variables and the gl_Position
 * output; the block's code is the node itself, whose getCode emits the matching statements. The
 * worldSpace and offsetPosition flags choose between three paths: adding the modifier before the
 * transform, adding it after the modelview transform, or applying no matrix at all.
 */
package collada;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public final class VertexPositionNode extends GraphNode implements LazyCode
{
	private boolean worldSpace;
	private boolean offsetPosition;
	
	public VertexPositionNode(GraphNode positionModifier, boolean worldSpace, boolean offsetPosition)
	{
		super(null);
		this.worldSpace = worldSpace;
		this.offsetPosition = offsetPosition;
		setInputs(new GraphInput[]{new GraphInput("(positionModifier)")});
		connect(0, positionModifier);
	}
	
	@Override
	public final ShaderScope getBestScope()
	{
		return getResultScope();
	}
	
	@Override
	public final Block getBlock(Compiler cmp, ShaderScope scope)
	{
		Block block = new Block();
		final Variable localPosition = cmp.positionVar;
		final String inputVar = cmp.getInputVariableName(this, 0, true);
		final Variable transformedPosition = cmp.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);
		final CodeBlock vertexCode = new CodeBlock(this);
		
		// World-space positions need no matrix uniform. The offset path multiplies by the
		// modelview and projection matrices separately, so it needs both; every other case uses
		// the combined matrix.
		if (worldSpace == false)
		{
			if (offsetPosition && inputVar != null)
			{
				vertexCode.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(), null);
				vertexCode.uniforms.put(ShaderUniform.BuiltIn.projMatrix.name(), null);
			}
			else
			{
				vertexCode.uniforms.put(ShaderUniform.BuiltIn.modelviewProjMatrix.name(), null);
			}
		}
		
		if (inputVar != null)
		{
			vertexCode.variables.add(inputVar);
		}
		vertexCode.variables.add(localPosition.name);
		vertexCode.declarations.add(transformedPosition.name);
		vertexCode.outputs.add(new Output(ShaderType.vec4, transformedPosition.precision, -1, "gl_Position", null));
		block.vertex = vertexCode;
		
		return block;
	}

	@Override
	public final String getCode(Compiler cmp, Block block, ShaderScope scope)
	{
		String positionModifier = null;
		
		Variable input = cmp.getInputVariable(this, 0, true);
		if (input != null)
		{
			switch (input.type)
			{
			case Float:
			case vec2:
			case vec3:
			// Every scalar or vector input is converted to vec3 so that it can be added to xyz or
			// padded into a vec4; any other type is rejected.
			case vec4: positionModifier = cmp.impliciteConversion(ShaderType.vec3, input);
				break;
			default: throw new WrongInputTypeException(this, 0);
			}
		}

		final Variable localPosition = cmp.positionVar;
		final Variable transformedPosition = cmp.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);

		// The offset is added in view space as vec4(modifier, 0.0), and w = 0 leaves the
		// position's w unchanged; for example, a modifier (0, 1, 0) shifts the vertex one unit
		// along view-space y before projection.
		if (!worldSpace && offsetPosition && positionModifier != null)
		{
			return "\t" + transformedPosition.declaration() + " = " + localPosition + ";\n"
				+ "\t" + "gl_Position = " + ShaderUniform.BuiltIn.projMatrix  + " * (" + ShaderUniform.BuiltIn.modelviewMatrix + " * " + transformedPosition + " + vec4(" + positionModifier + ", 0.0));\n";
		}
		// Otherwise the modifier is added to the local position's xyz before the combined
		// transform, and in world space no matrix is applied.
		String positionTransform = worldSpace ? "" : ShaderUniform.BuiltIn.modelviewProjMatrix + " * ";
		return "\t" + transformedPosition.declaration() + " = " + localPosition + ";\n"
				+ (positionModifier != null ? "\t" + transformedPosition + ".xyz += " + positionModifier + ";\n" : "")
				+ "\t" + "gl_Position = " + positionTransform + transformedPosition + ";\n";
	}

	@Override
	public final ShaderScope getResultScope()
	{
		return ShaderScope.Vertex;
	}
}
