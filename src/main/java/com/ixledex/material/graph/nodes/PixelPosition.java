/*
 * Supplies the fragment's position as a vec3 graph output, with no inputs and high precision by
 * default. getBlock works only in the fragment scope. With eyeSpace set, it copies the compiler's
 * eye-space fragment position. Otherwise it passes the compiler's position through a new varying,
 * which the vertex block writes and the fragment block reads unchanged. The fields are read when
 * getBlock runs, so later setter calls do not affect a block already returned.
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

public class PixelPosition extends GraphNode {
    private ShaderPrecision precision;
    private boolean eyeSpace;

    public PixelPosition() {
        super("position");
        setInputs(new GraphNode.GraphInput[0]);
        // High precision by default, whereas the normal and UV nodes default to medium.
        precision = ShaderPrecision.HIGHP;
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
        // Only the Fragment scope is accepted; requesting any other throws.
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        Block block = new Block();
        Variable outputTransform;
        CodeBlock vertexCode;
        CodeBlock code;
        outputTransform = c.getOrCreateOutputVariable(this, ShaderType.vec3, precision);
        if(eyeSpace) {
            vertexCode = null;
            Variable viewPosition = c.getVariable(c.vEyeFrag);
            code = new CodeBlock("\t" + outputTransform.declaration() +
                        " = " + viewPosition.name + ";\n");
            // The dependency on nEyeFrag records that this line reads that block's variable by
            // name.
            code.dependsOn(c, c.vEyeFrag);
        } else {
            Variable worldPosition = c.getVariable(c.position);
            Varying varying = c.createVarying(ShaderType.vec3, precision, -1);
            vertexCode = new CodeBlock("\t" + varying.name + " = " + worldPosition.name + ";");
            vertexCode.varyings.add(varying.name);
            vertexCode.dependsOn(c, c.position);
            
            // Unlike the normal node, no normalize is applied: a position interpolates linearly
            // and keeps its meaning, so the varying is copied as is.
            code = new CodeBlock("\t" + outputTransform.declaration() +
                        " = " + varying.name + ";\n");
            // Marks the varying as read by the fragment code, pairing it with the vertex code
            // above that writes it.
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
