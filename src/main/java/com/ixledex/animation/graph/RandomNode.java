/*
 * Forwards the pose and targets of a single selected input. The selection is stored in a ParamInt:
 * doUpdateState refreshes it from a bound parameter, and onActivate picks a new random index when
 * nothing is bound. Only the selected input counts as active, and a selection outside the input
 * range passes nothing through. Changing the number of inputs pulls a too-large selection back
 * into range.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;
import java.util.Random;

/**
 * Passes one of its inputs through. Each time the node becomes active it selects one input at
 * random; while the selection is bound to a graph parameter, the parameter selects instead.
 */
public class RandomNode extends GraphNode {
    /**
     * Holds the selected input index, and the parameter name when one is bound.
     */
    private final ParamInt selectedParam = new ParamInt(0);
    private final Random random = new Random();

    public RandomNode() {
        super(2);
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        RandomNode node = new RandomNode();
        cloneNoInputs(node, this);
        node.selectedParam.set(selectedParam);
        return node;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object model) {
        // A bound selection follows its parameter on every update, not just on activation.
        selectedParam.update(graph);
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        GraphNode input = getSelectedInput();
        return input != null ? input.getPose(graph, model) : null;
    }

    /**
     * Returns the selected input index.
     */
    public final int getSelected() {
        return selectedParam.get();
    }

    /**
     * Returns the name of the parameter bound to the selection, or null.
     */
    public final String getSelectedRef() {
        return selectedParam.getRef();
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        GraphNode input = getSelectedInput();
        if (input != null && weight > 0) {
            input.getTargets(graph, model, targets, weight);
        }
    }

    @Override
    public boolean isInputActive(int index) {
        // With a selection out of range, no input is active.
        return index == getSelected();
    }

    @Override
    protected void onActivate() {
        int numInputs = getNumInputs();
        // A bound selection is left to its parameter; with no inputs the current selection is
        // kept.
        if (selectedParam.getRef() == null && numInputs > 0) {
            // nextInt gives 0 to numInputs - 1, so the random choice is always a valid index.
            selectedParam.set(random.nextInt(numInputs));
        }
    }

    @Override
    protected void onNumInputsChanged() {
        // Keeps the selection a valid input index.
        int selected = getSelected();
        // For example, selection 3 with the inputs cut to 2 becomes 1; with no inputs at all, max
        // is -1 and the selection becomes 0.
        int max = getNumInputs() - 1;
        if (selected > max) {
            selectedParam.set(Math.max(max, 0));
        }
    }

    @Override
    public final void removeInput() {
        super.removeInput();
    }

    @Override
    public final void removeInput(int index) {
        super.removeInput(index);
    }

    @Override
    public final void setNumInputs(int numInputs) {
        super.setNumInputs(numInputs);
    }

    public final void setSelected(int selected) {
        selectedParam.set(selected);
    }

    public final void setSelectedRef(String ref) {
        selectedParam.setRef(ref);
    }

    private GraphNode getSelectedInput() {
        int selected = getSelected();
        // A bound parameter can set any int, such as -1 or 5 with two inputs; such a value yields
        // no input, so getPose returns null and no targets are gathered.
        return selected >= 0 && selected < getNumInputs() ? getInput(selected) : null;
    }
}
