/*
 * Supplies the surface normal at each fragment as a vec3 graph output, and takes no inputs.
 * getBlock emits code only for the fragment scope. In eye-space mode it copies the compiler's
 * eye-space fragment normal. Otherwise it writes the compiler's normal into a new varying in the
 * vertex block and normalizes that varying in the fragment block. The eyeSpace and precision
 * fields choose the branch and the output precision when getBlock runs, so changing them later
 * does not alter a block already built.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class PixelNormal extends GraphNode {
    private ShaderPrecision precision;
    private boolean eyeSpace;

    public PixelNormal() {
        super("normal");
        // An empty input array, because the node reads only values the compiler already provides.
        setInputs(new GraphNode.GraphInput[0]);
        precision = ShaderPrecision.MEDIUMP;
        eyeSpace = true;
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
    public Block getBlock(Compiler c, ShaderScope scope) {
        // Any scope other than Fragment is rejected, so callers must request the scope given by
        // getBestScope.
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        Block block = new Block();
        Variable outputTransform;
        CodeBlock vertexCode;
        CodeBlock code;
        outputTransform = c.getOrCreateOutputVariable(this, ShaderType.vec3, precision);
        if(eyeSpace) {
            // No vertex code is needed in this branch: the eye-space normal already reaches the
            // fragment stage through the nEyeFrag block, which is recorded as a dependency below.
            vertexCode = null;
            Variable viewNormal = c.getVariable(c.nEyeFrag);
            code = new CodeBlock("\t" + outputTransform.declaration() +
                        " = " + viewNormal.name + ";\n");
            code.dependsOn(c, c.nEyeFrag);
        } else {
            Varying varying = c.createVarying(ShaderType.vec3, precision, -1);
            Variable worldNormal = c.getVariable(c.normal);
            vertexCode = new CodeBlock("\t" + varying.name + " = " + worldNormal + ";\n");
            vertexCode.varyings.add(varying.name);
            vertexCode.dependsOn(c, c.normal);
            
            // Linear interpolation between vertex normals generally shortens the vector, so the
            // fragment side renormalizes the varying before using it.
            code = new CodeBlock("\t" + outputTransform.declaration() +
                        " = normalize(" + varying.name + ");\n");
            // Listing the varying as a variable read here pairs this fragment line with the vertex
            // line that writes it.
            code.variables.add(varying.name);
        }
        code.declarations.add(outputTransform.name);
        block.vertex = vertexCode;
        block.fragment = code;
        return block;
    }

    /**
     * @return the precision
     */
    public final ShaderPrecision getPrecision() {
        return precision;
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
     * @return the eyeSpace
     */
    public final boolean isEyeSpace() {
        return eyeSpace;
    }

    /**
     * @param eyeSpace the eyeSpace to set
     */
    public final void setEyeSpace(boolean eyeSpace) {
        this.eyeSpace = eyeSpace;
    }

    /**
     * @param precision the precision to set
     */
    public final void setPrecision(ShaderPrecision precision) {
        this.precision = precision;
    }
}
