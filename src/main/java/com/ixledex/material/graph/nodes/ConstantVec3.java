package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.math.Vec3;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A node that holds a 3D vector constant.
 */
@SuppressWarnings("unused")
public class ConstantVec3 extends GraphNode
{
    private final Vec3 constant;
    private ShaderPrecision precision;

    /**
     * Class constructor
     */
    public ConstantVec3()
    {
        super(null);
        this.setInputs();
        // The vector is final and owned by the node; setConstant copies into it rather than
        // keeping the caller's object.
        this.constant = new Vec3();
        this.precision = ShaderPrecision.HIGHP;
    }
    /**
     * Class constructor.
     * @param constant 3D vector constant, the node should be initialized with.
     */
    public ConstantVec3(final Vec3 constant)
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
        final Variable output = compiler.getOrCreateOutputVariable(this,ShaderType.vec3,this.precision);
        final float x = this.constant.x;
        final float y = this.constant.y;
        final float z = this.constant.z;
        // Only when all three components match is the short form used, e.g. (2, 2, 2) becomes
        // vec3(2.0); (2, 2, 3) is written in full.
        final String constant = x == y && x == z ?
                "vec3("+x+")" :
                "vec3("+x+", "+y+", "+z+")";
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
    public final Vec3 getConstant()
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
     * Assigns a new 3D vector constant to this node.
     * @param constant new 3D vector constant.
     */
    public final void setConstant(final Vec3 constant)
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
