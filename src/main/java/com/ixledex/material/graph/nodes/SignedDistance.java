/*
 * Turns a float mask input into a smoothed float output in the fragment stage, using a uv input to
 * measure how fast coordinates change per pixel. getBlock records the two inputs and the output on
 * a lazy CodeBlock. Unless simplified is set, it also records the GL_OES_standard_derivatives
 * extension. getCode then checks the input types and writes the GLSL. When not simplified, the
 * smoothstep edges follow the screen-space derivative if the extension is present, and fall back
 * to the fixed rangeStart to rangeEnd otherwise.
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
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;

public class SignedDistance extends GraphNode implements LazyCode {
    /**
     * Multipliers on the per-pixel uv derivative that pull the lower and upper smoothstep edges
     * below 0.5; getCode negates this one before use.
     */
    private int factorOut;
    private int factorIn;
    private boolean simplified;
    /**
     * Fixed smoothstep edges, used in simplified mode and as the fallback where derivatives are
     * unavailable.
     */
    private float rangeStart;
    private float rangeEnd;

    public SignedDistance() {
        super("mask");
        // Input 0 is the mask and input 1 the uv; getCode requires Float and vec2 respectively and
        // throws WrongInputTypeException otherwise.
        setInputs(new GraphNode.GraphInput[]{new GraphNode.GraphInput("mask"), new GraphNode.GraphInput("uv")});
        factorOut = 256;
        factorIn = -6;
        simplified = false;
        rangeStart = 0.1f;
        rangeEnd = 0.45f;
    }

    /**
     *
     * @see GraphNode#getBestScope()
     */
    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    /**
     *
     * @see GraphNode#getBlock(Compiler, ShaderScope)
     */
    @Override
    public final Block getBlock(Compiler c, ShaderScope scope) {
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        Block block = new Block();
        String mask = c.getInputVariableName(this, 0, false);
        String uv = c.getInputVariableName(this, 1, false);
        String output = c.getOutputVariableName(this);
        CodeBlock code = new CodeBlock(this);
        code.variables.add(mask);
        code.variables.add(uv);
        code.declarations.add(output);
        // Only the derivative path needs the extension, so simplified mode requests none.
        if(!simplified) code.extensions.add("GL_OES_standard_derivatives");
        block.fragment = code;
        return block;
    }

    /**
     *
     * @see LazyCode#getCode(Compiler, Block, ShaderScope)
     */
    @Override
    public String getCode(Compiler c, Block block, ShaderScope scope) {
        Variable mask = c.getInputVariable(this, 0, false);
        if(mask.type != ShaderType.Float) throw new WrongInputTypeException(this, 0);
        Variable uv = c.getInputVariable(this, 1, false);
        if(uv.type != ShaderType.vec2) throw new WrongInputTypeException(this, 1);
        // The result takes the mask's precision.
        Variable sdfResult = c.getOrCreateOutputVariable(this, ShaderType.Float, mask.precision);
        // The derivative branch is wrapped in an #ifdef on the extension macro, so a context
        // without it compiles the #else line; simplified mode emits only that line. The casts
        // print the factors as float literals such as -256.0. The edges are max(0.5 + d *
        // (-factorOut, factorIn), 0), where d is the absolute x derivative of uv.x. With the
        // defaults, d = 0.001 gives (0.244, 0.494); with d = 0.002, the lower edge of 0.5 - 0.512
        // is clamped to 0. With the fixed range 0.1 to 0.45, a mask of 0.275 maps to 0.5.
        return new StringBuilder().append("\t").append(sdfResult.declaration()).append("; {\n").
                append(!simplified ? "#ifdef GL_OES_standard_derivatives\n" +
                        "\t" + Compiler.UV_P + " float derivative = abs(dFdx(" + uv + ".x));\n" +
                        "\t" + mask.precision + " vec2 startEnd = vec2(" + (float) -factorOut + ", " + (float) factorIn + ");\n" +
                        "\tstartEnd = max(0.5 + derivative * startEnd, 0.0);\n" +
                        "\t" + sdfResult.name + " = smoothstep(startEnd.x, startEnd.y, " + 
                        mask + ");\n" +
                        "#else\n" : "").
                append("\t").append(sdfResult.name).
                append(" = smoothstep(").append(rangeStart).append(", ").
                append(rangeEnd).append(", ").append(mask).append(");\n").
                append(!simplified ? "#endif\n" : "").
                append("\t}\n").
                toString();
    }

    /**
     * @return the factorIn
     */
    public final int getFactorIn() {
        return factorIn;
    }

    /**
     * @return the factorOut
     */
    public final int getFactorOut() {
        return factorOut;
    }

    /**
     * @return the rangeEnd
     */
    public final float getRangeEnd() {
        return rangeEnd;
    }

    /**
     * @return the rangeStart
     */
    public final float getRangeStart() {
        return rangeStart;
    }

    /**
     *
     * @see GraphNode#getResultScope()
     */
    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    /**
     * @return the simplified
     */
    public final boolean isSimplified() {
        return simplified;
    }

    /**
     * @param factorIn the factorIn to set
     */
    public final void setFactorIn(int factorIn) {
        this.factorIn = factorIn;
    }

    /**
     * @param factorOut the factorOut to set
     */
    public final void setFactorOut(int factorOut) {
        this.factorOut = factorOut;
    }

    /**
     * @param rangeEnd the rangeEnd to set
     */
    public final void setRangeEnd(float rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    /**
     * @param rangeStart the rangeStart to set
     */
    public final void setRangeStart(float rangeStart) {
        this.rangeStart = rangeStart;
    }

    /**
     * @param simplified the simplified to set
     */
    public final void setSimplified(boolean simplified) {
        this.simplified = simplified;
    }
}
