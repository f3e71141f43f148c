package com.ixledex.material.graph.nodes;

import com.ixledex.IxleDex;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Clipping plane.
 * This node applies a clipping plane to the material.<br>
 * <br>
 * Inputs: {@code mvPosition}: Position of the rendered object in the current viewport.
 * Can be a vec3 or vec4; a vec3 is extended with {@code w = 1.0}.<br>
 * <br>
 * This node is only supported by GLSL version 1.30 and above, since it makes use of {@code gl_ClipDistance}.
 */
public class ClippingPlane extends GraphNode implements LazyCode, PredefinedGLOutput
{
    /**
     * Defaults to 0 when setClipPlaneIndex is never called.
     */
    private int clipPlaneIndex;

    /**
     * Class constructor.
     */
    public ClippingPlane()
    {
        super(null);
        this.setInputs(new GraphInput("mvPosition"));
    }

    /**
     * Returns whether this node is supported by the material system.
     *
     * Clipping planes are only supported if the GLSL version is greater or equal to 130.
     * @return {@code true} if clipping planes are supported by the material system, {@code false} otherwise.
     */
    public static boolean isSupported()
    {
        // Callers should check this before adding the node, since gl_ClipDistance needs GLSL 130
        // or newer.
        return IxleDex.get().getGlslVersion() >= 130;
    }

    @Override public ShaderScope getBestScope()
    {
        return getResultScope();
    }
    @Override public Block getBlock(Compiler compiler, ShaderScope scope)
    {
        // Clip distances are written in the vertex stage, so any other requested scope is
        // rejected.
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        final ShaderUniform.BuiltIn uniform = ShaderUniform.BuiltIn.clipPlane(this.clipPlaneIndex);
        // Registering the index lets the compiler know this clip plane is in use, and the
        // CLIP_PLANE_START guard depends on that.
        compiler.registerClippingPlane(this.clipPlaneIndex);
        final String inputName = compiler.getInputVariableName(this,0,false);
        final CodeBlock code = new CodeBlock(this);
        code.variables.add(inputName);
        code.uniforms.put(uniform.name(),null);
        Block block = new Block();
        // Only the vertex slot is set; the node declares no output variable because it writes
        // gl_ClipDistance directly.
        block.vertex = code;
        return block;
    }

    /**
     * Returns index of the clipping plane, that is bound to this node.
     * @return index of the clipping plane, that is bound to this node.
     */
    public final int getClipPlaneIndex()
    {
        return this.clipPlaneIndex;
    }

    @Override public String getCode(Compiler compiler, Block block, ShaderScope scope)
    {
        final ShaderUniform.BuiltIn uniform = ShaderUniform.BuiltIn.clipPlane(this.clipPlaneIndex);

        final Variable input = compiler.getInputVariable(this,0,false);
        final String vec4;
        // A vec3 position gets w = 1.0 so the plane's fourth component acts as the distance offset
        // in the dot product.
        if(input.type == ShaderType.vec4)
            vec4 = input.name;
        else if(input.type == ShaderType.vec3)
            vec4 = "vec4("+input.name+", 1.0)";
        else
            throw new WrongInputTypeException(this,0);

        // The assignment is wrapped in a preprocessor block opened by CLIP_PLANE_START and closed
        // by the #endif, so the plane can be switched off without recompiling the graph.
        return Compiler.CLIP_PLANE_START(this.clipPlaneIndex)+
               "	gl_ClipDistance["+this.clipPlaneIndex+"] = dot("+uniform+", "+vec4+");\n"+
               "#endif\n";
    }

    @Override public ShaderScope getResultScope()
    {
        return ShaderScope.Vertex;
    }
    /**
     * Specify which clipping plane should be bound to this node.
     * @param index index of the clipping plane, that is bound to this node.
     */
    public final void setClipPlaneIndex(final int index)
    {
        this.clipPlaneIndex = index;
    }
}
