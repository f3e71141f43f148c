package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Graph node that selects between input nodes based on an integer value.
 * <p>
 * This node has an {@link ParamInt} that can be used by outside forces to select the input to pass through
 * the animation output. When the selection changes, the previous and the new input are blended over the blend
 * duration.
 */
public class SwitchNode extends GraphNode {

    private float blendDuration;
    private int previousIndex;
    private int currentIndex;
    private float blendStartTime;
    private float currentTime;
    private final ParamInt selectedParam = new ParamInt(0);

    /**
     * Construct an instance.
     */
    public SwitchNode() {
        // New switch nodes start with two inputs.
        super(2);
    }

    private final void updateSelection() {
        // Clamping keeps the selection a valid input index. With 3 inputs, a request of 7 becomes
        // 2 and -1 becomes 0. Writing it back into the parameter makes getSelected return the
        // clamped value.
        int index = MathFunc.clamp(getSelected(), 0, getNumInputs() - 1);
        if (getSelected() != index) {
            selectedParam.set(index);
        }
        if (currentIndex != index) {
            previousIndex = currentIndex;
            currentIndex = index;
            // The blend is timed from the timeline time recorded by the most recent doUpdateTime
            // call.
            blendStartTime = currentTime;
        }
    }

    private final boolean isBlending() {
        int currentIndex = getSelected();
        if (previousIndex == currentIndex) {
            return false;
        }
        // Blending stops once blendDuration of timeline time has passed since the change. A
        // duration of zero or less never blends.
        return (blendDuration > 0) && (blendStartTime + blendDuration > currentTime);
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        SwitchNode node = new SwitchNode();
        cloneNoInputs(node, this);

        // The selection state is copied, not just the blend settings, so the clone starts on the
        // same input.
        node.selectedParam.set(this.selectedParam);
        node.previousIndex = node.currentIndex = this.currentIndex;
        node.setBlendDuration(this.blendDuration);
        return node;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object pose) {
        // The parameter is refreshed from the graph before it is clamped, so the selection acts on
        // the current graph value.
        this.selectedParam.update(graph);
        updateSelection();
    }

    @Override
    protected final Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long ctxTimeMillis) {
        currentTime = timeline.getTimeAsFloat();
        return timeline;
    }

    /**
     * Get this node's blend duration.
     *
     * @return value, or zero or less if blending is disabled
     */
    public float getBlendDuration() {
        return blendDuration;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        int currentIndex = getSelected();
        final Transform[] pose;
        if (isBlending()) {
            // The weight falls from 1 at the start of the blend toward 0 at its end. With duration
            // 0.5 and 0.25 elapsed it is 0.5. This branch runs only when blendDuration > 0, so it
            // never divides by zero.
            final float blendPercent = 1 - ((currentTime - blendStartTime) / blendDuration);
            pose = BlendNode.skinBlend(graph, this, model, currentIndex, previousIndex, blendPercent);

        } else {
            // An empty input slot yields a null pose rather than an exception.
            GraphNode input = getInput(currentIndex);
            if (input == null) {
                pose = null;
            } else {
                pose = input.getPose(graph, model);
            }
        }
        return pose;
    }

    /**
     * Get the selected value of this node.
     *
     * @return input index
     */
    public final int getSelected() {
        return selectedParam.get();
    }

    /**
     * Get the name of the parameter bound to the selection.
     *
     * @return parameter name
     */
    public final String getSelectedRef() {
        return selectedParam.getRef();
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targetWeights, float weight) {
        int currentIndex = getSelected();
        if (isBlending()) {
            // This uses the same weight as getPose, so morph targets and skin stay in step during
            // a blend.
            final float percent = 1 - ((currentTime - blendStartTime) / blendDuration);
            BlendNode.morphBlend(graph, this, model, currentIndex, previousIndex, percent, targetWeights, weight);
        } else {
            GraphNode input = getInput(currentIndex);
            // Inputs with zero or negative weight contribute nothing and are skipped.
            if ((input != null) && !(weight <= 0)) {
                input.getTargets(graph, model, targetWeights, weight);
            }
        }
    }

    @Override
    public boolean isInputActive(int inputIndex) {
        int currentIndex = getSelected();
        // The previous input stays active only while the blend is running.
        return inputIndex == currentIndex || (isBlending() && inputIndex == previousIndex);
    }

    @Override
    protected void onNumInputsChanged() {
        // The selection is clamped again so it stays within the new input count.
        updateSelection();
    }

    @Override
    public final void removeInput() {
        super.removeInput();
    }

    @Override
    public final void removeInput(int index) {
        super.removeInput(index);
    }

    /**
     * Alter this node's blend duration.
     *
     * @param seconds the new duration, or zero or less to disable blending
     */
    public void setBlendDuration(float seconds) {
        this.blendDuration = seconds;
    }

    @Override
    public final void setNumInputs(int numInputs) {
        super.setNumInputs(numInputs);
    }

    /**
     * Select which input this switch node will output.
     *
     * @param value input index
     */
    public final void setSelected(int value) {
        selectedParam.set(value);
    }

    /**
     * Assign (or unassign) a parameter for this switch node's selected input.
     *
     * @param paramName The name of the parameter
     */
    protected final void setSelectedRef(String paramName) {
        selectedParam.setRef(paramName);
    }
}
