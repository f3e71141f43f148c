/*
 * Exposes a texture coordinate set as a fragment-scope graph output, with no inputs. getBlock maps
 * the pair of uvSet and numComponents to one of the compiler's UV blocks. It then copies that
 * block's variable into this node's output and records the dependency. The output takes its type
 * from the chosen source and its precision from the node. Only fragment code is produced.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;

public class PixelUv extends GraphNode {
    /**
     * Selects the coordinate set, 0 or 1; any other value makes getBlock throw.
     */
    private int uvSet;
    private ShaderPrecision precision;
    /**
     * 2 or 3 for set 0, and only 2 for set 1; the setter accepts anything, and the check happens
     * in getBlock.
     */
    private int numComponents;

    public PixelUv() {
        super("uv");
        setInputs(new GraphNode.GraphInput[0]);
        uvSet = 0;
        precision = ShaderPrecision.MEDIUMP;
        numComponents = 2;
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
        if(scope != getResultScope()) throw new WrongShaderScopeException(this);
        Block block = new Block();
        Variable outputTransform;
        Variable uvVar;
        CodeBlock code;
        Block _uv;
        // Accepted combinations are set 0 with 2 components (c.uv), set 0 with 3 (c.uv3) and set 1
        // with 2 (c.uvSet2). Every other pair throws WrongFieldValueException; for example, uvSet
        // 1 with numComponents 3 fails at the check in case 1.
        switch(uvSet) {
            case 0:
                switch(numComponents) {
                    case 2:
                        _uv = c.uv;
                        break;
                    case 3:
                        _uv = c.uv3;
                        break;
                    default:
                        throw new WrongFieldValueException(this, "numComponents");
                }
                uvVar = c.getVariable(_uv);
                // The output type follows the source variable rather than a fixed vec2, so three
                // components yield whatever type c.uv3 carries.
                outputTransform = c.getOrCreateOutputVariable(this, uvVar.type, precision);
                code = new CodeBlock("\t" + outputTransform.declaration() + " = " + uvVar + ";\n");
                break;
            case 1:
                if(numComponents != 2) throw new WrongFieldValueException(this, "numComponents");
                _uv = c.uvSet2;
                uvVar = c.getVariable(_uv);
                outputTransform = c.getOrCreateOutputVariable(this, uvVar.type, precision);
                code = new CodeBlock("\t" + outputTransform.declaration() + " = " + uvVar + ";\n");
                break;
            default:
                throw new WrongFieldValueException(this, "uvSet");
        }
        // Every path through the switch that does not throw assigns _uv, outputTransform and code,
        // so these shared steps serve both sets.
        code.dependsOn(c, _uv);
        code.declarations.add(outputTransform.name);
        // block.vertex is left unset because the coordinates come from compiler blocks and this
        // node adds no vertex code.
        block.fragment = code;
        return block;
    }

    /**
     * @return the numComponents
     */
    public final int getNumComponents() {
        return numComponents;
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
     * @return the uvSet
     */
    public final int getUvSet() {
        return uvSet;
    }

    /**
     * @param numComponents the numComponents to set
     */
    public final void setNumComponents(int numComponents) {
        this.numComponents = numComponents;
    }

    /**
     * @param precision the precision to set
     */
    public final void setPrecision(ShaderPrecision precision) {
        this.precision = precision;
    }

    /**
     * @param uvSet the uvSet to set
     */
    public final void setUvSet(int uvSet) {
        this.uvSet = uvSet;
    }
}
