package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.math.Vec4;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A node that holds a 4D vector constant.
 */
@SuppressWarnings("unused")
public class ConstantVec4 extends GraphNode
{
    private final Vec4 constant;
    private ShaderPrecision precision;

    /**
     * Class constructor.
     */
    public ConstantVec4()
    {
        super(null);
        this.setInputs();
        // The vector is final and owned by the node; setConstant copies into it rather than
        // keeping the caller's object.
        this.constant = new Vec4();
        this.precision = ShaderPrecision.HIGHP;
    }
    /**
     * Class constructor.
     * @param constant 4D vector constant, the node should be initialized with.
     */
    public ConstantVec4(final Vec4 constant)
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
        final Variable output = compiler.getOrCreateOutputVariable(this,ShaderType.vec4,this.precision);
        final float x = this.constant.x;
        final float y = this.constant.y;
        final float z = this.constant.z;
        final float w = this.constant.w;
        // Only when all four components match is the short form used, e.g. (0, 0, 0, 0) becomes
        // vec4(0.0).
        final String constant = x == y && x == z && x == w ?
                "vec4("+x+")" :
                "vec4("+x+", "+y+", "+z+", "+w+")";
        final CodeBlock code = new CodeBlock("	"+output.declaration()+" = "+constant+";\n");
        code.declarations.add(output.name);
        final Block block = new Block();
        Compiler.assignCodeWithScope(this,block,code,scope);
        return block;
    }

    /**
     * Returns the constant value stored in this node.
     * @return constant value stored in this node.
     */
    public final Vec4 getConstant()
    {
        // This returns the node's own vector, so changing it alters the constant for the next
        // compile.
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
     * Assigns a new 4D vector constant to this node.
     * @param constant new 4D vector constant.
     */
    public final void setConstant(final Vec4 constant)
    {
        // Copies the components; later changes to the argument do not affect the node.
        this.constant.set(constant);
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
