/*
 * Supplies a vertex-stage vec3 normal to a material graph. The node has no inputs, and its block
 * copies either the eye-space normal, when eyeSpace is set, or the raw vertex normal into a new
 * output variable of the chosen precision.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class VertexNormal extends GraphNode {
    private ShaderPrecision precision;
    private boolean eyeSpace;

    public VertexNormal() {
        super("normal");
        setInputs(new GraphInput[0]);
        precision = ShaderPrecision.MEDIUMP;
        eyeSpace = false;
    }

    @Override
    public ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public Block getBlock(Compiler comp, ShaderScope sc) {
        if (sc != getResultScope()) throw new WrongShaderScopeException(this);
        Block vh = new Block();
        // Unlike the LazyCode nodes, this one creates its output variable here, because it has no
        // separate getCode step.
        Variable nVal = comp.getOrCreateOutputVariable(this, ShaderType.vec3, precision);
        Block nSrc;
        CodeBlock vert;
        if (eyeSpace) {
            Variable nMvVertVal = comp.getVariable(comp.nMvVert);
            vert = new CodeBlock("\t" + nVal.declaration() + " = " + nMvVertVal.name + ";\n");
            nSrc = comp.nMvVert;
        } else {
            Variable normalVal = comp.getVariable(comp.normal);
            vert = new CodeBlock("\t" + nVal.declaration() + " = " + normalVal + ";\n");
            nSrc = comp.normal;
        }
        // Registering the chosen source as a dependency ties this assignment to the block that
        // produces the normal it reads.
        vert.dependsOn(comp, nSrc);
        vert.declarations.add(nVal.name);
        vh.vertex = vert;
        return vh;
    }

    public final ShaderPrecision getPrecision() {
        return precision;
    }

    @Override
    public ShaderScope getResultScope() {
        return ShaderScope.Vertex;
    }

    public final boolean isEyeSpace() {
        return eyeSpace;
    }

    public final void setEyeSpace(boolean eyeSpace) {
        this.eyeSpace = eyeSpace;
    }

    public final void setPrecision(ShaderPrecision precision) {
        this.precision = precision;
    }
}
