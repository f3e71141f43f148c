package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A node that holds a float constant.
 */
public class ConstantFloat extends GraphNode
{
    private float constant;
    private ShaderPrecision precision;

    /**
     * Class constructor.
     */
    public ConstantFloat()
    {
        super(null);
        this.setInputs();
        this.constant = 0;
        // High precision is the default; setPrecision can lower it for the output variable.
        this.precision = ShaderPrecision.HIGHP;
    }
    /**
     * Class constructor.
     * @param constant float constant, the node should be initialized with.
     */
    public ConstantFloat(final float constant)
    {
        this();
        this.setConstant(constant);
    }

    @Override public ShaderScope getBestScope()
    {
        return getResultScope();
    }
    @Override public final Block getBlock(Compiler compiler, ShaderScope scope)
    {
        final Variable output = compiler.getOrCreateOutputVariable(this,ShaderType.Float,this.precision);
        // The float is written with Java's float-to-string form, e.g. 2 becomes "2.0", which GLSL
        // reads as a float literal.
        final CodeBlock code = new CodeBlock("	"+output.declaration()+" = "+this.constant+";\n");
        code.declarations.add(output.name);
        final Block block = new Block();
        // The code is produced eagerly, not lazily, and is placed in whichever scope the compiler
        // requests.
        Compiler.assignCodeWithScope(this,block,code,scope);
        return block;
    }

    /**
     * Returns the constant value stored in this node.
     * @return constant value stored in this node.
     */
    public final float getConstant()
    {
        return this.constant;
    }
    /**
     * Returns the precision, which this node's output variable is having.
     * @return precision, which this node's output variable is having.
     */
    public final ShaderPrecision getPrecision()
    {
        return this.precision;
    }

    @Override public ShaderScope getResultScope()
    {
        return ShaderScope.Both;
    }
    /**
     * Assigns a new float constant to this node.
     * @param constant new float constant.
     */
    public final void setConstant(final float constant)
    {
        this.constant = constant;
    }
    /**
     * Specifies the precision, which this node's output variable should be having.
     * @param precision new precision, which this node's output variable should be having.
     */
    public final void setPrecision(final ShaderPrecision precision)
    {
        this.precision = precision;
    }
}
