/*
 * Graph node that extracts named components from a vector input, like a GLSL swizzle. getBlock
 * records names only. getCode checks that the input is a non-float generic type and that fields
 * holds one to four letters from a single component set, then picks the output type from the
 * letter count and copies the input's precision. Leading components in natural order are taken
 * with a constructor cast, and any other selection uses a swizzle. FieldOp also uses isFieldsValid
 * and getFieldsType.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

public class FieldGetter extends GraphNode implements LazyCode
{
	/**
	 * Component letters such as "xy" or "bgr"; empty by default, which getCode rejects.
	 */
	private String fields;

	public FieldGetter()
	{
		super(null);
		setInputs(new GraphInput[]{new GraphInput("vector")});
		fields = "";
	}

	public FieldGetter(GraphNode vector, String fields)
	{
		this();
		setFields(fields);
		connect(0, vector);
	}

	/**
	 * True when every character of str appears in chars; an empty str gives true.
	 */
	private static final boolean containsAllChars(String str, String chars)
	{
		for (int i = 0; i < str.length(); ++i)
		{
			if (!chars.contains(Character.toString(str.charAt(i))))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Maps the number of letters to a type: 1 gives Float, 2 to 4 give vec2 to vec4, and any other
	 * length gives null.
	 */
	protected static final ShaderType getFieldsType(String fields)
	{
		switch (fields.length())
		{
			case 1:
			{
				// Float
				return ShaderType.Float;
			}

			case 2:
			{
				// Vector2
				return ShaderType.vec2;
			}

			case 3:
			{
				// Vector3
				return ShaderType.vec3;
			}

			case 4:
			{
				// Vector4
				return ShaderType.vec4;
			}

			default:
			{
				return null;
			}
		}
	}

	protected static final boolean isFieldsValid(String fields)
	{
		if (fields == null || fields.length() == 0 || fields.length() > 4)
		{
			return false;
		}

		// All letters must come from one set, so "xg" is rejected even though each letter is valid
		// alone; repeats such as "xx" are allowed.
		return containsAllChars(fields, "xyzw") || containsAllChars(fields, "rgba") || containsAllChars(fields, "stpq");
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
		String vector = compiler.getInputVariableName(this, 0, false);
		String output;

		output = compiler.getOutputVariableName(this);

		CodeBlock code = new CodeBlock(this);

		code.variables.add(vector);
		code.declarations.add(output);

		Block block = new Block();

		Compiler.assignCodeWithScope(this, block, code, scope);

		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		// Get input vector
		Variable vector = compiler.getInputVariable(this, 0, false);

		// Vector type must be a valid vector
		if (!compiler.isGenType(vector) || vector.type == ShaderType.Float)
		{
			throw new WrongInputTypeException(this, 0);
		}

		// Get fields
		String fields = this.fields;

		// Fields must be, at most, 4 characters: xyzw, rgba or stpq
		if (!isFieldsValid(fields))
		{
			throw new WrongFieldValueException(this, "fields");
		}

		// Create output and assign code
		Variable field = compiler.getOrCreateOutputVariable(this, getFieldsType(fields), vector.precision);

		String value;

		// A prefix such as "xy" or "rgb" takes the first components in order, which the output
		// type's constructor does on a longer vector, for example vec2(v) for fields "xy" on a
		// vec4.
		if ("xyzw".startsWith(fields))
		{
			value = field.declaration() + " = " + field.type + "(" + vector + ")";
		}
		else if ("rgba".startsWith(fields))
		{
			value = field.declaration() + " = " + field.type + "(" + vector + ")";
		}
		else if ("stpq".startsWith(fields))
		{
			value = field.declaration() + " = " + field.type + "(" + vector + ")";
		}
		else
		{
			// Other orders and repeats use a swizzle, for example fields "zx" gives v.zx.
			value = field.declaration() + " = " + vector + "." + fields;
		}

		value += ";\n";

		return "\t" + value;
	}

	public final String getFields()
	{
		return fields;
	}

	public final void setFields(String fields)
	{
		// Not validated here; getCode checks the value.
		this.fields = fields;
	}

}
