/*
 * Moves between inputs like a state machine. On each state update the conditions are scanned for
 * the first one whose from-index equals the current input and which evaluates true, and its
 * to-index becomes the current input. The time last stored by doUpdateTime becomes the blend
 * start. While the blend lasts, getPose, getTargets and isInputActive treat both the previous and
 * the current input as live.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Graph node that moves from one input to another when one of its conditions is met, blending the two inputs over
 * the blend duration.
 */
public class TransitionNode extends GraphNode {

    /**
     * Measured in the same units as Timeline.getTimeAsFloat; zero or less makes each transition
     * switch at once.
     */
    private float blendDuration;
    private int previousIndex;
    private float blendStartTime;
    private int currentIndex;
    private float currentTime;
    private ICondition[] conditions = new ICondition[0];

    public TransitionNode() {
        super(1);
    }

    /**
     * The blend runs from blendStartTime up to, but not including, blendStartTime + blendDuration:
     * with a start of 2.0 and a duration of 0.5, it blends while currentTime is below 2.5.
     */
    private final boolean isBlending() {
        if (previousIndex == currentIndex) {
            return false;
        }

        return (blendDuration > 0) && (blendStartTime + blendDuration > currentTime);
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        TransitionNode node = new TransitionNode();
        cloneNoInputs(node, this);
        // The clone shares this conditions array reference instead of getting a copy.
        node.setConditions(conditions);
        node.setBlendDuration(blendDuration);
        return node;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object pose) {
        // The break stops at the first match in array order, so at most one transition happens per
        // update even if several conditions lead away from the current input.
        for (ICondition condition : this.conditions) {
            if (condition.getFrom() == currentIndex && condition.evaluate(graph)) {
                previousIndex = currentIndex;
                currentIndex = condition.getTo();
                blendStartTime = currentTime;
                break;
            }
        }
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

    public ICondition[] getConditions() {
        return conditions;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        final Transform[] pose;
        if (isBlending()) {
            // isBlending is only true for a positive duration, so the divisor is nonzero. The
            // factor falls from 1 toward 0: with start 2.0, duration 0.5 and time 2.1 it is 1 -
            // 0.2 = 0.8.
            final float blendPercent = 1 - ((currentTime - blendStartTime) / blendDuration);
            pose = BlendNode.skinBlend(graph, this, model, currentIndex, previousIndex, blendPercent);

        } else {
            GraphNode input = getInput(currentIndex);
            if (input == null) {
                pose = null;
            } else {
                pose = input.getPose(graph, model);
            }
        }
        return pose;
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targetWeights, float weight) {
        int currentIndex = this.currentIndex;
        if (isBlending()) {
            final float percent = 1 - ((currentTime - blendStartTime) / blendDuration);
            BlendNode.morphBlend(graph, this, model, currentIndex, previousIndex, percent, targetWeights, weight);
        } else {
            GraphNode input = getInput(currentIndex);
            // Inputs receive nothing when the weight is zero or negative.
            if ((input != null) && !(weight <= 0)) {
                input.getTargets(graph, model, targetWeights, weight);
            }
        }
    }

    @Override
    public boolean isInputActive(int inputIndex) {
        // The previous input stays active only until the blend ends.
        return inputIndex == currentIndex || (isBlending() && inputIndex == previousIndex);
    }

    @Override
    protected void onNumInputsChanged() {
        // Any change to the input count returns the node to input 0 with previous equal to
        // current, so no blend is in progress afterwards.
        previousIndex = 0;
        currentIndex = 0;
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
     * @param duration the new duration, or zero or less to disable blending
     */
    public void setBlendDuration(float duration) {
        this.blendDuration = duration;
    }

    public void setConditions(ICondition[] conditions) {
        // Stored by reference without copying; doUpdateState walks this array on every state
        // update.
        this.conditions = conditions;
    }

    @Override
    public final void setNumInputs(int numInputs) {
        super.setNumInputs(numInputs);
    }
}
