package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;

/**
 * Fragment node, that discards fragments whose value lies below a reference value.
 *
 * Inputs:
 *  - {@link com.ixledex.material.graph.GraphNode.GraphInput} {@code passThrough}: Value to pass through.
 *  - {@link com.ixledex.material.graph.GraphNode.GraphInput} {@code value}: Alpha value, that is tested against the reference value.
 *          Must be of type {@link ShaderType#Float float}
 *  - {@link com.ixledex.material.graph.GraphNode.GraphInput} {@code (reference)}: Optional reference value.
 *          Must be of type {@link ShaderType#Float float}. By default this value is 0.5.
 *
 * Outputs:
 *  - The passed through value. All fragments with a value below the reference are discarded.
 */
public class AlphaTest extends GraphNode implements LazyCode
{
    /**
     * Class constructor.
     */
    public AlphaTest()
    {
        super(null);
        this.setInputs(new GraphInput("passThrough"),new GraphInput("value"),new GraphInput("(reference)"));
    }

    @Override public ShaderScope getBestScope()
    {
        return getResultScope();
    }
    @Override public final Block getBlock(Compiler compiler, ShaderScope scope)
    {
        // Only fragment scope is accepted, because the generated code uses discard, which exists
        // only in fragment shaders.
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        final String passThrough = compiler.getInputVariableName(this,0,false);
        final String valueName = compiler.getInputVariableName(this,1,false);
        // The reference input is optional, so a null name means it is unconnected and the literal
        // 0.5 is used in its place.
        final String referenceName = compiler.getInputVariableName(this,2,true);
        final String declaration = compiler.getOutputVariableName(this);

        // The block lists only variable names; the actual code is produced later by getCode, which
        // this node supplies as a LazyCode.
        CodeBlock code = new CodeBlock(this);
        code.variables.add(passThrough);
        code.variables.add(valueName);
        if(referenceName!=null)
            code.variables.add(referenceName);
        code.declarations.add(declaration);
        Block output = new Block();
        // Only the fragment slot is filled, so the vertex stage receives nothing from this node.
        output.fragment = code;
        return output;
    }

    @Override
    public String getCode(Compiler compiler, Block block, ShaderScope scope) {
        final Variable passThrough = compiler.getInputVariable(this,0,false);
        final Variable value = compiler.getInputVariable(this,1,false);
        // Only value and reference are type-checked; passThrough may be of any type and the output
        // takes its type and precision.
        if(value.type != ShaderType.Float) throw new WrongInputTypeException(this,1);
        final Variable reference = compiler.getInputVariable(this,2,true);
        final String referenceValue;
        if(reference != null)
        {
            if(reference.type != ShaderType.Float) throw new WrongInputTypeException(this,2);
            referenceValue = reference.name;
        }else
            referenceValue = "0.5";
        final Variable output = compiler.getOrCreateOutputVariable(this,passThrough.type,passThrough.precision);
        // A value exactly equal to the reference is kept, since the comparison is strictly
        // less-than; e.g. with the default 0.5, an alpha of 0.5 survives.
        return "	if("+value+" < "+referenceValue+") {\n"+
               "		discard;\n"+
               "	}\n"+
               "	"+output.declaration()+" = "+passThrough+";\n";
    }

    @Override
    public ShaderScope getResultScope()
    {
        return ShaderScope.Fragment;
    }
}
