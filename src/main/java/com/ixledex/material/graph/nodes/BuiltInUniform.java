package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderUniform;

/**
 * Node with no inputs, that assigns the value of a built-in uniform variable to it's output.
 * @see ShaderUniform.BuiltIn
 */
@SuppressWarnings("unused")
public class BuiltInUniform extends GraphNode
{
    private ShaderUniform.BuiltIn builtIn;

    /**
     * Class constructor.
     */
    public BuiltInUniform()
    {
        super(null);
        this.setInputs();
        this.builtIn = null;
    }
    /**
     * Class constructor.
     * @param builtIn value to which this node will be bound to.
     */
    public BuiltInUniform(final ShaderUniform.BuiltIn builtIn)
    {
        this();
        this.builtIn = builtIn;
    }

    @Override public ShaderScope getBestScope()
    {
        return getResultScope();
    }
    @Override public final Block getBlock(Compiler compiler, ShaderScope scope)
    {
        // A node created with the no-argument constructor must have setBuiltIn called before
        // compiling, or this throws.
        if(this.builtIn == null) throw new WrongFieldValueException(this,"builtIn");
        final Variable output = compiler.getOrCreateOutputVariable(this,this.builtIn.type,this.builtIn.precision);
        // The output type and precision come from the built-in itself, so the node adapts to
        // whatever uniform is bound.
        CodeBlock code = new CodeBlock("	"+output.declaration()+" = "+this.builtIn.name()+";\n");
        // Registering the uniform name with a null value asks the compiler to declare the built-in
        // uniform.
        code.uniforms.put(this.builtIn.name(),null);
        code.declarations.add(output.name);
        Block block = new Block();
        // The result scope is Both, so the code is placed according to the scope the compiler asks
        // for.
        Compiler.assignCodeWithScope(this,block,code,scope);
        return block;
    }

    /**
     * Returns the built-in variable, that is assigned to this node.
     * @return built-in variable, that is assigned to this node.
     * @see ShaderUniform.BuiltIn
     */
    public final ShaderUniform.BuiltIn getBuiltIn()
    {
        return this.builtIn;
    }

    @Override public ShaderScope getResultScope()
    {
        return ShaderScope.Both;
    }
    /**
     * Assigns a built-in variable to be bound to this node.
     * @param builtIn value to which this node will be bound to.
     */
    public void setBuiltIn(final ShaderUniform.BuiltIn builtIn)
    {
        this.builtIn = builtIn;
    }
}
