/*
 * Emits the fragment shader's color writes for a set of graph nodes. getCode collects the output
 * of each node that is not a PredefinedGLOutput as a vec4, along with the highest precision among
 * them. It then calls declareOutput to replace the fragment block's outputs with one color target,
 * either a single variable or an array. The generated assignments sit inside a preprocessor switch
 * so that a debug value can replace them.
 */
package collada;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.util.Array;

public final class FragmentOutputCode implements LazyCode
{
	public final GraphNode[] nodes;
	
	public FragmentOutputCode(GraphNode[] nodes)
	{
		this.nodes = nodes;
	}
	
	/**
	 * Clears the outputs first, so the returned Output is the only one declared, and
	 * block.fragment must be non-null. GLSL 130 and later use custom names and older versions use
	 * the built-in ones: with version 120 and two targets the array is gl_FragData, sized by
	 * nodes.length rather than by targetCount.
	 */
	public final Output declareOutput(CodeBlock fragmentCode, int glslVersion, ShaderPrecision bestPrecision, int targetCount)
	{
		String fragColor = glslVersion >= 130 ? "FragColor" : "gl_FragColor";
		String fragData = glslVersion >= 130 ? "FragData" : "gl_FragData";
		
		fragmentCode.outputs.clear();
		
		Output output;
		if (targetCount > 1)
		{
			output = new Output(ShaderType.vec4, bestPrecision, nodes.length, fragData, null);
		}
		else
		{
			output = new Output(ShaderType.vec4, bestPrecision, -1, fragColor, null);
		}
		fragmentCode.outputs.add(output);
		return output;
	}

	@Override
	public final String getCode(Compiler cmp, Block block, ShaderScope scope)
	{
		Array<String> values = new Array<String>(nodes.length);
		// Starts at the lowest precision so that each value can raise it through max; if there are
		// no values, LOWP is kept.
		ShaderPrecision bestP = ShaderPrecision.LOWP;
		
		for (int i = 0; i < nodes.length; ++i)
		{
			if (nodes[i] instanceof PredefinedGLOutput)
			{
				continue;
			}
			Variable var = cmp.getOutputVariable(nodes[i]);
			values.add(cmp.impliciteConversion(ShaderType.vec4, var));
			bestP = ShaderPrecision.max(bestP, var.precision);
		}
		
		Output output = declareOutput(block.fragment, cmp.getGlslVersion(), bestP, values.size());
		
		final String code;
		final String colorVar;
		if (values.size() > 1)
		{
			StringBuilder array = new StringBuilder();
			for (int i = 0; i < values.size(); ++i)
			{
				array.append("\t")
					.append(output.name)
					.append("[").append(i)
					.append("] = ")
					.append(values.get(i))
					.append(";\n");
			}
			colorVar = output.name + "[0]";
			code = array.toString();
		}
		else
		{
			colorVar = output.name;
			// With no values the normal branch is empty, so only the debug write can set the
			// color.
			code = values.size() == 0 ? "" : "\t" + output.name + " = " + values.get(0) + ";\n";
		}
		
		// Defining IXLEDEX_FRAGCOLOR_DEBUG replaces every normal write with the debug value.
		return "#ifdef IXLEDEX_FRAGCOLOR_DEBUG\n"
			+ "\t" + colorVar + " = IXLEDEX_FRAGCOLOR_VALUE;\n"
			+ "#else\n"
			+ code
			+ "#endif\n";
	}
}
