/*
 * Holds the roots of a material graph for the compiler: an array of nodes, one per render target,
 * and an optional position modifier with two flags on how positions are handled. The fragment
 * color is only a view of the first render target, so setting it replaces all the targets and
 * getting it reads slot 0. The target array is never null, since a null argument becomes a shared
 * empty array.
 */
package com.ixledex.material.graph;

/**
 * A graph of {@link GraphNode}s giving the outputs of a material shader: the fragment color (or the
 * values of several render targets), and an optional modifier of the vertex position.
 */
public class MaterialGraph {

    private static final GraphNode[] NO_NODES = new GraphNode[0];

    private GraphNode[] fragDatas = NO_NODES;
    private GraphNode positionModifier;
    private boolean screenSpace;
    private boolean positionModifierInEyeSpace;

    /**
     * The node giving the fragment color, the first render target; null when there is none.
     */
    public final GraphNode getFragColor() {
        // An empty array gives null; with targets {a, b} the fragment color is a.
        return fragDatas.length > 0 ? fragDatas[0] : null;
    }

    /**
     * The nodes giving the values of the render targets, in order; empty when there is none.
     */
    public final GraphNode[] getFragDatas() {
        // Returns the array held, not a copy, so writing into it changes the graph's targets.
        return fragDatas;
    }

    /**
     * The node giving an offset added to the vertex position, or null.
     */
    public final GraphNode getPositionModifier() {
        return positionModifier;
    }

    /**
     * True when the position modifier is added in eye (view) space rather than in model space.
     */
    public final boolean isPositionModifierInEyeSpace() {
        return positionModifierInEyeSpace;
    }

    /**
     * True when the vertex positions are already in screen space and are not transformed.
     */
    public final boolean isScreenSpace() {
        return screenSpace;
    }

    /**
     * Makes the node the only render target, or removes all with null.
     */
    public final void setFragColor(final GraphNode node) {
        // Always a new one-slot array, so an array passed earlier to setFragDatas is left
        // unchanged.
        fragDatas = node != null ? new GraphNode[] {node} : NO_NODES;
    }

    /**
     * Sets the nodes giving the values of the render targets.
     */
    public final void setFragDatas(final GraphNode[] nodes) {
        // Stores the caller's array itself; later changes to it show in the graph.
        fragDatas = nodes != null ? nodes : NO_NODES;
    }

    public final void setPositionModifier(final GraphNode node) {
        this.positionModifier = node;
    }

    public final void setPositionModifierInEyeSpace(final boolean positionModifierInEyeSpace) {
        this.positionModifierInEyeSpace = positionModifierInEyeSpace;
    }

    public final void setScreenSpace(final boolean screenSpace) {
        this.screenSpace = screenSpace;
    }
}
