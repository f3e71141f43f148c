/*
 * Graph node that exposes a shader uniform, named and typed by its fields, as an output variable
 * in either shader stage. getBlock checks that the name is a legal identifier, is not reserved and
 * is outside the gl_ namespace. It then emits a single assignment that copies the uniform into the
 * output, and records the uniform both in the code block and in the block's user uniform list.
 * Unlike the lazy nodes, the code text is built directly in getBlock, and assignCodeWithScope
 * places it in the requested scope. The node has no inputs.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class CustomUniform extends GraphNode
{
	/**
	 * Null until set; getBlock throws on a null, empty or invalid name.
	 */
	private String uniformName;
	private ShaderType type;
	private ShaderPrecision precision;

	public CustomUniform()
	{
		super(null);
		setInputs(new GraphInput[0]);
		uniformName = null;
		type = ShaderType.Float;
		precision = ShaderPrecision.HIGHP;
	}

	/**
	 * Copies the name, type and precision of a built-in uniform entry; the name is taken from the
	 * enum constant's name().
	 */
	public CustomUniform(ShaderUniform.BuiltIn uniform)
	{
		this();
		uniformName = uniform.name();
		type = uniform.type;
		precision = uniform.precision;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		// Uniform name must be a valid name
		if (uniformName == null || uniformName.length() <= 0 || uniformName.startsWith("gl_") || isKeyword(uniformName)
				|| !isIdentifier(uniformName))
		{
			throw new WrongFieldValueException(this, "uniformName");
		}

		Variable output = compiler.getOrCreateOutputVariable(this, type, precision);
		// The output becomes a plain copy of the uniform, for example a tab, the output
		// declaration, " = time;" and a newline.
		CodeBlock code = new CodeBlock("\t" + output.declaration() + " = " + uniformName + ";\n");

		code.uniforms.put(uniformName, null);
		code.declarations.add(output.name);

		Block block = new Block();
		// Adds the uniform, with the node's type and precision, to the block's user uniform list.
		block.userUniforms.add(new Uniform(type, precision, -1, uniformName, null));

		Compiler.assignCodeWithScope(this, block, code, scope);

		return block;
	}

	private static boolean isIdentifier(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);

			// The first character must be a letter or underscore, and later ones may also be
			// digits, so "a1" passes and "1a" fails. An empty string returns true, which getBlock
			// guards against by checking the length first.
			if (i == 0 ? !isIdentifierChar(str.charAt(0)) : (!isIdentifierChar(c) && (c < '0' || c > '9')))
			{
				return false;
			}
		}

		return true;
	}

	private static boolean isIdentifierChar(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	private static boolean isKeyword(String str)
	{
		// Matching is exact and case-sensitive against GLSL keywords, reserved words, type names,
		// precision qualifiers and main, so "Vec3" is not matched.
		final String[] keywords = {
			// Functions
			"main",
			// Directives and keywords
			"define", "uniform", "attribute", "varying", "if", "for", "while", "else", "break", "continue", "return",
			"discard", "const", "in", "out", "inout", "precision", "invariant", "struct",
			"mat2", "mat3", "mat4", "vec2", "vec3", "vec4", "ivec2", "ivec3", "ivec4", "bvec2", "bvec3", "bvec4",
			"sampler2D", "samplerCube",
			// Reserved keywords
			"asm", "class", "union", "enum", "typedef", "template", "this", "packed", "goto", "switch", "default",
			"inline", "noinline", "volatile", "public", "static", "extern", "external", "interface", "flat", "long",
			"short", "double", "half", "fixed", "unsigned", "superp", "input", "output", "hvec2", "hvec3", "hvec4",
			"dvec2", "dvec3", "dvec4", "fvec2", "fvec3", "fvec4", "sampler1D", "sampler3D", "sampler1DShadow",
			"sampler2DShadow", "sampler2DRect", "sampler3DRect", "sampler2DRectShadow", "sizeof", "cast", "namespace",
			"using", "layout", "flat", "coherent", "restrict", "readonly", "writeonly", "centroid", "smooth",
			"noperspective", "atomic_uint", "patch", "sample", "subroutine",
			// Precision qualifiers
			"lowp", "mediump", "highp"
		};

		for (String keyword : keywords)
		{
			if (str.equals(keyword))
			{
				return true;
			}
		}

		return false;
	}

	public final ShaderPrecision getPrecision()
	{
		return precision;
	}

	public final ShaderType getType()
	{
		return type;
	}

	public final String getUniformName()
	{
		return uniformName;
	}

	public final void setPrecision(ShaderPrecision precision)
	{
		this.precision = precision;
	}

	public final void setType(ShaderType type)
	{
		this.type = type;
	}

	/**
	 * No validation here; an invalid name fails only when getBlock runs.
	 */
	public final void setUniformName(String uniformName)
	{
		this.uniformName = uniformName;
	}

}
