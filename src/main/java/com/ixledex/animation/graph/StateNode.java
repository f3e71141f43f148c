/*
 * Runs its single input on a timeline owned by the state rather than the parent's. doUpdateTime
 * advances that timeline by the elapsed time and hands it down, and onActivate sets it back to 0,
 * so each entry into the state starts over.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * A state of a state machine: passes its input through on a timeline of its own, which starts at 0
 * each time the state is entered, so the animations below it play from their start.
 */
public class StateNode extends GraphNode {
    private final Timeline timeline = new Timeline();

    public StateNode() {
        super(1);
    }

    @Override
    protected GraphNode cloneNoInputs() {
        StateNode node = new StateNode();
        cloneNoInputs(node, this);
        // The clone starts from this state's current time rather than at 0.
        node.timeline.set(timeline);
        return node;
    }

    @Override
    protected final Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long deltaTime) {
        // The parent's timeline is ignored; only the elapsed time is used to advance the state's
        // own one.
        this.timeline.update(deltaTime);
        return this.timeline;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        // The input is always at index 0, since the node is created with a single input.
        GraphNode input = getInput(0);
        return input != null ? input.getPose(graph, model) : null;
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        GraphNode input = getInput(0);
        if (input != null && weight > 0) {
            input.getTargets(graph, model, targets, weight);
        }
    }

    /**
     * The state's own timeline, which its input runs on.
     */
    public final Timeline getTimeline() {
        return timeline;
    }

    @Override
    public boolean isInputActive(int index) {
        return true;
    }

    @Override
    protected void onActivate() {
        // Entering the state restarts it.
        timeline.setTime(0.0);
    }
}
