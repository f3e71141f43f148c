/*
 * Graph node that produces a copy of its dst input with selected components updated from its value
 * input by an assignment operator. The static factories build a node with "+=", "*=" or "=" set
 * and can also connect both inputs. getBlock records names. getCode validates fields with
 * FieldGetter's rules, requires the value type to match the field count and emits two statements:
 * it copies dst into the output, then applies the operator to the output's components. The dst
 * variable itself is therefore left unchanged.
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

public class FieldOp extends GraphNode implements LazyCode
{
	/**
	 * Operator text inserted verbatim between the component selection and the value.
	 */
	private String operation;
	private String fields;

	public FieldOp()
	{
		super(null);
		setInputs(new GraphInput[]{new GraphInput("dst"), new GraphInput("value")});
		fields = "";
	}

	public static final FieldOp add()
	{
		FieldOp op = new FieldOp();
		op.setOperation("+=");
		return op;
	}

	/**
	 * Connects target to dst, input 0, and source to value, input 1; multiply and set follow the
	 * same pattern.
	 */
	public static final FieldOp add(GraphNode target, GraphNode source)
	{
		FieldOp op = add();
		op.connect(0, target);
		op.connect(1, source);
		return op;
	}

	public static final FieldOp multiply()
	{
		FieldOp op = new FieldOp();
		op.setOperation("*=");
		return op;
	}

	public static final FieldOp multiply(GraphNode target, GraphNode source)
	{
		FieldOp op = multiply();
		op.connect(0, target);
		op.connect(1, source);
		return op;
	}

	public static final FieldOp set()
	{
		FieldOp op = new FieldOp();
		op.setOperation("=");
		return op;
	}

	public static final FieldOp set(GraphNode target, GraphNode source)
	{
		FieldOp op = set();
		op.connect(0, target);
		op.connect(1, source);
		return op;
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
		// Get variable names
		String target = compiler.getInputVariableName(this, 0, false);
		String source = compiler.getInputVariableName(this, 1, false);
		String output = compiler.getOutputVariableName(this);

		CodeBlock code = new CodeBlock(this);

		code.variables.add(target);
		code.variables.add(source);
		code.declarations.add(output);

		Block block = new Block();

		Compiler.assignCodeWithScope(this, block, code, scope);

		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		String fields = this.fields;

		if (!FieldGetter.isFieldsValid(fields))
		{
			throw new WrongFieldValueException(this, "fields");
		}

		Variable target = compiler.getInputVariable(this, 0, false);
		Variable source = compiler.getInputVariable(this, 1, false);

		ShaderType fieldsType = FieldGetter.getFieldsType(fields);

		// The value must have exactly as many components as fields selects, so fields "xy" needs a
		// vec2 value.
		if (source.type != fieldsType) {
			throw new WrongInputTypeException(this, 1);
		}

		// The output takes dst's type and precision, because it starts as a full copy of dst.
		Variable output = compiler.getOrCreateOutputVariable(this, target.type, target.precision);
		String code = "\t" + output.declaration() + " = " + target + ";\n";
		// For example, add with fields "xy" emits out = dst; followed by out.xy += value;.
		code += "\t" + output + "." + fields + " " + operation + " " + source + ";\n";

		return code;
	}

	public final String getFields()
	{
		return fields;
	}

	public final String getOperation()
	{
		return operation;
	}

	public final void setFields(String fields)
	{
		this.fields = fields;
	}

	public final void setOperation(String operation)
	{
		this.operation = operation;
	}

}
