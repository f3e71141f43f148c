/*
 * Blends the poses of several parallel tracks into one pose and gathers the morph targets of all
 * of them. getPose walks the inputs in order and keeps a running weighted average: the first
 * usable pose becomes the result, and each later pose is slerped into it by its share of the
 * weight so far. Inputs are pose arrays from the graph's pool, so every array except the returned
 * one is handed back with graph.free. The input count can still be changed, but the overrides are
 * final, so subclasses cannot change it.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Plays several tracks on one timeline: all inputs run, and the poses of those that play are
 * blended by their current weights. Inputs other than {@link AnimNode}s count with weight 1.
 */
public class MultiTrackNode extends GraphNode {

    public MultiTrackNode() {
        super(2);
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        MultiTrackNode node = new MultiTrackNode();
        cloneNoInputs(node, this);
        return node;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        // Stays null until an input yields a pose, so the node returns null when no input is
        // connected, active or able to give a pose.
        Transform[] pose = null;
        float totalWeight = 0;
        for (int i = 0, n = getNumInputs(); i < n; ++i) {
            GraphNode input = getInput(i);
            if (input == null) {
                continue;
            }
            float weight;
            if (input instanceof AnimNode) {
                AnimNode animNode = (AnimNode) input;
                // A track that is not playing adds neither its pose nor its weight, so it does not
                // dilute the average.
                if (!animNode.isTrackActive()) {
                    continue;
                }
                weight = animNode.getCurrentWeight();
            } else {
                weight = 1f;
            }
            Transform[] inputPose = input.getPose(graph, model);
            if (inputPose == null) {
                continue;
            }
            // The first pose is kept as the result array, which the caller then owns, rather than
            // being copied.
            if (pose == null) {
                pose = inputPose;
                totalWeight = weight;
            } else if (inputPose == pose) {
                // the same pooled array cannot be blended with itself
                totalWeight += weight;
            } else {
                // running weighted average: each pose moves the result by its share of the total
                totalWeight += weight;
                // With equal weights of 1 the factors are 1/2 for the second pose and 1/3 for the
                // third, so each of the three ends up with a third; a weight of 0 leaves the
                // result unchanged.
                Transform.slerp(pose, inputPose, weight / totalWeight);
                // The merged pose is no longer needed and goes back to the graph's pool; only the
                // result array leaves this method.
                graph.free(inputPose);
            }
        }
        return pose;
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        // A branch with no weight contributes no targets, so the inputs are not visited at all.
        if (weight <= 0) return;
        for (int i = 0, n = getNumInputs(); i < n; ++i) {
            GraphNode input = getInput(i);
            if (input != null) {
                // AnimNodes scale the weight by their own track weight.
                input.getTargets(graph, model, targets, weight);
            }
        }
    }

    /**
     * Every track runs on the timeline, whether it plays at the moment or not.
     */
    @Override
    public boolean isInputActive(int index) {
        return true;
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
}
