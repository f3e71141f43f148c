/*
 * Base of the material graph nodes: each subclass fills its input array with setInputs, then
 * callers wire the graph by connecting other nodes to inputs by index. The compiler asks a node
 * for its scopes and for the Block of code computing its output. Compile errors describe a node by
 * its name and its inputs by their names. Inputs default to a shared empty array, so every index
 * fails until setInputs is called.
 */
package com.ixledex.material.graph;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

/**
 * A node of a {@link MaterialGraph}: it computes one value, its output, from the values of the
 * nodes connected to its inputs, and gives the {@link Compiler} the shader code doing it.
 */
public abstract class GraphNode {

    /**
     * An input of a node, and the node connected to it.
     */
    public static class GraphInput {

        private String name;
        /**
         * Set only through GraphNode.connect, which as the enclosing class may write this private
         * field.
         */
        private GraphNode connection;

        /**
         * @param name the input name; by convention, a name in parentheses marks an optional input.
         */
        public GraphInput(final String name) {
            this.name = name;
        }

        /**
         * The node connected to this input, or null.
         */
        public final GraphNode getConnection() {
            return connection;
        }

        public final String getName() {
            return name;
        }

        public final void setName(final String name) {
            this.name = name;
        }
    }

    /**
     * One empty array shared by all nodes without inputs; having no slots, it is never written
     * into.
     */
    private static final GraphInput[] NO_INPUTS = new GraphInput[0];

    private String outputName;
    private String name;
    private GraphInput[] inputs = NO_INPUTS;

    /**
     * @param outputName the name of the output, or null.
     */
    protected GraphNode(final String outputName) {
        this.outputName = outputName;
    }

    /**
     * Connects a node to the input, or disconnects it with null.
     */
    public final void connect(final int index, final GraphNode node) {
        // The index must be below getNumInputs, else the array access throws
        // ArrayIndexOutOfBoundsException; connecting again replaces the former node.
        inputs[index].connection = node;
    }

    /**
     * The scope the node is best computed in, see {@link Compiler}.
     */
    public abstract ShaderScope getBestScope();

    /**
     * The code computing the output in the given scope.
     */
    public abstract Block getBlock(Compiler compiler, ShaderScope scope);

    public final GraphInput getInput(final int index) {
        return inputs[index];
    }

    /**
     * The name of the node, or null.
     */
    public final String getName() {
        return name;
    }

    public final int getNumInputs() {
        return inputs.length;
    }

    /**
     * The name of the output, or null.
     */
    public final String getOutputName() {
        return outputName;
    }

    /**
     * The scopes the node can be computed in.
     */
    public abstract ShaderScope getResultScope();

    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Renames the output.
     */
    public final void setOutputName(final String outputName) {
        this.outputName = outputName;
    }

    /**
     * Sets the inputs of the node, unconnected.
     */
    protected final void setInputs(final GraphInput... inputs) {
        // Stores the array as passed, not a copy; with varargs a new array is made for each call.
        this.inputs = inputs;
    }
}
