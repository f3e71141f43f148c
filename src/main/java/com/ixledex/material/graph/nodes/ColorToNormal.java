package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Takes a color and maps it to a normal.
 * The color will be expected in range (0||0||0 -> 1||1||1)
 * and will be mapped to a normal in range (-1||-1||-1 -> 1||1||1).
 *
 * The output variable will always be of type {@link ShaderType#vec3 vec3},
 * while the input can either be of type {@link ShaderType#vec3 vec3} or {@link ShaderType#vec4 vec4}
 */
public class ColorToNormal extends GraphNode implements LazyCode
{
    /**
     * Class constructor.
     */
    public ColorToNormal()
    {
        super(null);
        this.setInputs(new GraphInput("color"));
    }

    @Override public ShaderScope getBestScope()
    {
        // The vertex stage is preferred so the mapping runs once per vertex rather than per
        // fragment.
        return ShaderScope.Vertex;
    }
    @Override public Block getBlock(Compiler compiler, ShaderScope scope)
    {
        final String inputName = compiler.getInputVariableName(this,0,false);
        final String declaration = compiler.getOutputVariableName(this);

        CodeBlock code = new CodeBlock(this);
        code.variables.add(inputName);
        code.declarations.add(declaration);

        Block output = new Block();
        Compiler.assignCodeWithScope(this,output,code,scope);
        return output;
    }

    @Override
    public String getCode(Compiler compiler, Block block, ShaderScope scope)
    {
        final Variable input = compiler.getInputVariable(this,0,false);
        // Only vec3 and vec4 colors are accepted; any other type fails compilation.
        if(input.type != ShaderType.vec3 && input.type != ShaderType.vec4) throw new WrongInputTypeException(this,0);
        Variable output = compiler.getOrCreateOutputVariable(this,ShaderType.vec3, input.precision);
        // A vec4 color drops its alpha through vec3(); each channel maps c to (c - 0.5) * 2, e.g.
        // 0 to -1, 0.5 to 0 and 1 to 1.
        return "	"+output.declaration()+" = "+(input.type==ShaderType.vec4 ? "(vec3("+input+") - 0.5) * 2.0;" : "("+input+" - 0.5) * 2.0;");
    }

    @Override public ShaderScope getResultScope()
    {
        return ShaderScope.Both;
    }
}
