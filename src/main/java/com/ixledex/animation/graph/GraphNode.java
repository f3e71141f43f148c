/*
 * Base of animation graph nodes. It keeps input nodes and their names in parallel arrays, and
 * tracks the set of graphs and parent nodes using each node. Two passes run from a node down.
 * updateActive updates the node's state, takes each input the node uses and releases the rest.
 * updateTime then advances time down the same used inputs, each one getting the timeline its
 * parent's doUpdateTime returns. Releases cascade: a node that loses its last activator releases
 * its inputs, and rewiring releases a dropped node unless another slot still holds it.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A node of an animation graph. A node has a name, a number of inputs that are other nodes, and
 * gives a skeleton pose and morph target weights made from its inputs.
 * <p>
 * A node is active while at least one activator (the graph or a parent node) uses it; each update
 * a node activates the inputs it uses and releases the others.
 */
public abstract class GraphNode {
    private String name;
    private GraphNode[] inputs;
    private String[] inputNames;
    /** The graphs and parent nodes that currently use this node. */
    private final Set<Object> activators = Collections.newSetFromMap(new IdentityHashMap<>());

    protected GraphNode(int numInputs) {
        // The two arrays always have the same length; every method that resizes replaces both.
        inputs = new GraphNode[numInputs];
        inputNames = new String[numInputs];
    }

    /**
     * Returns a copy of this node with its settings but without inputs.
     */
    protected abstract GraphNode cloneNoInputs();

    /**
     * Copies the settings that every node has, the name, the number of inputs and their names,
     * from src to dst.
     */
    protected static void cloneNoInputs(GraphNode dst, GraphNode src) {
        dst.name = src.name;
        // A fresh array of nulls, so the copy starts unwired; the names go into a new array, so
        // renaming one node's inputs leaves the other's alone.
        dst.inputs = new GraphNode[src.inputs.length];
        dst.inputNames = src.inputNames.clone();
    }

    /**
     * Updates the state of the node, once per graph update while it is active.
     *
     * @param model The model or animation that animations are taken from.
     */
    protected void doUpdateState(AnimGraph graph, Object model) {
    }

    /**
     * Advances the node's time; returns the timeline that its inputs run on.
     */
    protected Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long deltaTime) {
        // By default the inputs run on the same timeline as the node.
        return timeline;
    }

    /**
     * Returns the relative joint pose of the node in an array from the graph's pool, or null.
     */
    protected abstract Transform[] getPose(AnimGraph graph, Model model);

    /**
     * Adds the weighted morph target weights of the node to the targets already in the map.
     */
    protected abstract void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight);

    /**
     * Returns true if the node uses the input in its current state.
     */
    public abstract boolean isInputActive(int index);

    /**
     * Called when the node becomes active, before its state is updated.
     */
    protected void onActivate() {
    }

    /**
     * Called after the number of inputs changed.
     */
    protected void onNumInputsChanged() {
    }

    protected void addInput() {
        // The new last slot starts null and unnamed.
        setNumInputs(inputs.length + 1);
    }

    public final GraphNode getInput(int index) {
        return inputs[index];
    }

    /**
     * Returns the name of the input, or null if it has none.
     */
    public final String getInputName(int index) {
        return inputNames[index];
    }

    public final String getName() {
        return name;
    }

    public final int getNumInputs() {
        return inputs.length;
    }

    public final boolean isActive() {
        return !activators.isEmpty();
    }

    protected void removeInput() {
        // Does nothing when there are no inputs.
        if (inputs.length > 0) {
            setNumInputs(inputs.length - 1);
        }
    }

    protected void removeInput(int index) {
        final int n = inputs.length;
        final GraphNode removed = inputs[index];
        final GraphNode[] newInputs = new GraphNode[n - 1];
        final String[] newNames = new String[n - 1];
        System.arraycopy(inputs, 0, newInputs, 0, index);
        // Example: with three inputs and index 1, slot 0 stays and slot 2 moves to 1.
        System.arraycopy(inputs, index + 1, newInputs, index, n - index - 1);
        System.arraycopy(inputNames, 0, newNames, 0, index);
        System.arraycopy(inputNames, index + 1, newNames, index, n - index - 1);
        inputs = newInputs;
        inputNames = newNames;
        // The node is released only after the new arrays are in place, so contains sees whether
        // another slot still holds it.
        releaseIfUnused(removed);
        onNumInputsChanged();
    }

    /**
     * Releases (active false) or takes (active true) the node for the activator. A node released
     * by its last activator releases its inputs.
     */
    public final void setActive(boolean active, Object activator) {
        if (active) {
            // onActivate runs only when the first activator arrives; later activators just join
            // the set.
            if (activators.isEmpty()) {
                activators.add(activator);
                onActivate();
            } else {
                activators.add(activator);
            }
        } else if (activators.remove(activator) && activators.isEmpty()) {
            for (GraphNode input : inputs) {
                if (input != null) {
                    input.setActive(false, this);
                }
            }
        }
    }

    public final void setInput(int index, GraphNode input) {
        final GraphNode old = inputs[index];
        inputs[index] = input;
        // The old node is released after the slot changes, so putting back the same node keeps it;
        // the new input is taken only on the next updateActive.
        releaseIfUnused(old);
    }

    protected final void setInputName(int index, String name) {
        inputNames[index] = name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Changes the number of inputs; inputs past the new number are dropped, new ones are empty.
     */
    protected void setNumInputs(int numInputs) {
        final int n = inputs.length;
        if (numInputs == n) {
            return;
        }
        for (int i = numInputs; i < n; ++i) {
            final GraphNode dropped = inputs[i];
            // The slot is cleared before releasing, so contains does not find the dropped node in
            // its own slot.
            inputs[i] = null;
            releaseIfUnused(dropped);
        }
        final GraphNode[] newInputs = new GraphNode[numInputs];
        final String[] newNames = new String[numInputs];
        // The first inputs and names are kept, and growing leaves the new slots null.
        System.arraycopy(inputs, 0, newInputs, 0, Math.min(n, numInputs));
        System.arraycopy(inputNames, 0, newNames, 0, Math.min(n, numInputs));
        inputs = newInputs;
        inputNames = newNames;
        onNumInputsChanged();
    }

    /**
     * Takes the node for the activator, updates its state and then that of the inputs it uses;
     * the inputs it does not use are released.
     */
    protected final void updateActive(AnimGraph graph, Object model, Object activator) {
        setActive(true, activator);
        // The state is updated before isInputActive is asked, so the choice of inputs reflects
        // this update.
        doUpdateState(graph, model);
        final GraphNode[] inputs = this.inputs;
        for (int i = 0; i < inputs.length; ++i) {
            final GraphNode input = inputs[i];
            if (input == null) {
                continue;
            }
            if (isInputActive(i)) {
                input.updateActive(graph, model, this);
            } else {
                // Inputs not used in this state lose this node as activator on each pass.
                input.setActive(false, this);
            }
        }
    }

    /**
     * Advances the node's time and then that of the inputs it uses.
     */
    protected final void updateTime(AnimGraph graph, Timeline timeline, long deltaTime) {
        // Inputs get the timeline this node returns, which may not be the one it was given.
        final Timeline inputTimeline = doUpdateTime(graph, timeline, deltaTime);
        final GraphNode[] inputs = this.inputs;
        for (int i = 0; i < inputs.length; ++i) {
            final GraphNode input = inputs[i];
            if (input != null && isInputActive(i)) {
                input.updateTime(graph, inputTimeline, deltaTime);
            }
        }
    }

    /**
     * Releases a node taken off an input, unless another input still holds it.
     */
    private void releaseIfUnused(GraphNode node) {
        // contains scans the current array, so callers must change the array before calling.
        if (node != null && !contains(node)) {
            node.setActive(false, this);
        }
    }

    private boolean contains(GraphNode node) {
        for (GraphNode input : inputs) {
            if (input == node) {
                return true;
            }
        }
        return false;
    }
}
