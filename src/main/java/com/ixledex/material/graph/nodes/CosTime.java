/*
 * Graph node that writes cos(period * time + phase) into generated shader code. getBlock only
 * records the two input names, the output declaration and the built-in time uniform in a lazy code
 * block, and Compiler.assignCodeWithScope places it in the requested scope. getCode later resolves
 * the real input variables, checks their types and builds the single assignment line. The node
 * prefers the vertex stage but reports that its result works in both.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderUniform;

/**
 * Calculates the cosine of time.
 *
 * Inputs:
 *  - {@link com.ixledex.material.graph.GraphNode.GraphInput GraphInput} "period": Factor applied to the time.
 *  - {@link com.ixledex.material.graph.GraphNode.GraphInput GraphInput} "phase": Phase offset.
 */
public class CosTime extends GraphNode implements LazyCode
{
    /**
     * Class constructor.
     */
    public CosTime()
    {
        super(null);
        this.setInputs(new GraphInput("period"),new GraphInput("phase"));
    }

    @Override
    public ShaderScope getBestScope()
    {
        return ShaderScope.Vertex;
    }
    @Override
    public Block getBlock(Compiler compiler, ShaderScope scope)
    {
        final String periodName = compiler.getInputVariableName(this,0,false);
        final String phaseName = compiler.getInputVariableName(this,1,false);
        final String outputName = compiler.getOutputVariableName(this);
        CodeBlock code = new CodeBlock(this);
        code.variables.add(periodName);
        code.variables.add(phaseName);
        code.declarations.add(outputName);
        // The time uniform is registered here so the shader declares it; the expression built in
        // getCode reads it.
        code.uniforms.put(ShaderUniform.BuiltIn.time.name(),null);
        Block output = new Block();
        Compiler.assignCodeWithScope(this,output,code,scope);
        return output;
    }

    @Override
    public String getCode(Compiler compiler, Block block, ShaderScope scope)
    {
        final Variable period = compiler.getInputVariable(this,0,false);
        final Variable phase = compiler.getInputVariable(this,1,false);
        // Period must be a genType as judged by the compiler, and phase must have exactly the same
        // type, so a float period with a vec2 phase is rejected.
        if(!compiler.isGenType(period)) throw new WrongInputTypeException(this,0);
        if(phase.type != period.type) throw new WrongInputTypeException(this,0);
        // The output takes ShaderPrecision.max of both input precisions rather than either one
        // alone.
        final ShaderPrecision precision = ShaderPrecision.max(period.precision,phase.precision);
        // The output type follows period, so a vec3 period and vec3 phase yield a vec3, with cos
        // applied per component.
        final Variable destination = compiler.getOrCreateOutputVariable(this,period.type,precision);
     return "	"+destination.declaration()+" = cos("+period+" * "+ShaderUniform.BuiltIn.time+" + "+phase+");\n";
    }

    @Override
    public ShaderScope getResultScope()
    {
        return ShaderScope.Both;
    }
}
