/*
 * Scrolls vec2 texture coordinates over time: the output is uv plus time times speed, wrapped back
 * into the unit range with mod. When speed is the zero vector, the time input is never registered
 * or read, and the output simply copies uv. getBlock and getCode each test speed separately, so
 * both must see the same speed for the registered variables to match the code. Speed lives in a
 * final Vec2 that is read and written only through set.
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
import com.ixledex.math.Vec2;
import com.ixledex.shader.ShaderType;

public class Panner extends GraphNode implements LazyCode
{
	public Panner()
	{
		super("uv");
		setInputs(new GraphInput[] { new GraphInput("uv"), new GraphInput("time") });
		speed = new Vec2();
	}
	
	@Override
	public ShaderScope getBestScope()
	{
		return ShaderScope.Vertex;
	}
	
	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope)
	{
		// A zero speed makes time irrelevant, so the time input is not registered as a variable.
		boolean isZero = speed.isZeroVector();
		String uv = compiler.getInputVariableName(this, 0, false);
		String output = compiler.getOutputVariableName(this);
		
		CodeBlock code = new CodeBlock(this);
		code.variables.add(uv);
		if (isZero == false)
		{
			String time = compiler.getInputVariableName(this, 1, false);
			code.variables.add(time);
		}
		code.declarations.add(output);
		
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		boolean isZero = speed.isZeroVector();
		Variable uv = compiler.getInputVariable(this, 0, false);
		Variable time = null;
		
		if (uv.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		
		if (isZero == false)
		{
			time = compiler.getInputVariable(this, 1, false);
			// When it is used, time must be a scalar Float.
			if (time.type != ShaderType.Float) throw new WrongInputTypeException(this, 1);
		}
		
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, uv.precision);
		
		String value = "\t" + out.declaration() + " = ";
		
		if (isZero == false)
		{
			// With speed (0.5, 0), time 3 and uv.x 0.25: 0.25 + 1.5 = 1.75, and mod 1.0 gives
			// 0.75.
			value += "mod(" + uv + " + " + time + " * vec2(" + speed.x + ", " + speed.y + "), 1.0);\n";
		}
		else
		{
			value += uv + ";\n";
		}
		
		return value;
	}
	
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}
	
	/**
	 * Fills the caller's vector through set instead of handing out the final speed field.
	 */
	public final void getSpeed(Vec2 out)
	{
		out.set(speed);
	}
	
	public final void setSpeed(Vec2 value)
	{
		// The value is applied to the existing vector through set, so the field never refers to
		// the caller's object.
		speed.set(value);
	}
	
	private final Vec2 speed;
}
