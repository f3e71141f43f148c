/*
 * Combines a base pose with an offset pose joint by joint and returns the result in the base
 * pose's array. The base input is evaluated first; with no base pose the node yields nothing, and
 * with no offset the base passes through unchanged. The offset array comes from the graph's pool
 * and is freed after use, while the result array goes to the caller.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Adds a posture offset to a pose: each joint of the "Pose" input is combined with the same joint
 * of the "Offset" input, positions added, rotations and scales multiplied.
 */
public class PostureOffsetNode extends GraphNode {
    public static final int POSE_INDEX = 0;
    public static final int OFFSET_INDEX = 1;

    public PostureOffsetNode() {
        super(2);
        setInputName(POSE_INDEX, "Pose");
        setInputName(OFFSET_INDEX, "Offset");
    }

    @Override
    protected GraphNode cloneNoInputs() {
        PostureOffsetNode node = new PostureOffsetNode();
        cloneNoInputs(node, this);
        return node;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        GraphNode poseInput = getInput(POSE_INDEX);
        GraphNode offsetInput = getInput(OFFSET_INDEX);
        // Without a base pose the offset input is not evaluated, so no pooled array is taken that
        // would need freeing.
        Transform[] pose = poseInput != null ? poseInput.getPose(graph, model) : null;
        if (pose == null) {
            return null;
        }
        Transform[] offset = offsetInput != null ? offsetInput.getPose(graph, model) : null;
        // When both inputs return the same array, adding it to itself would double the pose, so it
        // is passed through as it is.
        if (offset == null || offset == pose) {
            return pose;
        }
        // Only joints present in both arrays are combined; any further joints of the base pose
        // keep their values.
        for (int i = 0, n = Math.min(pose.length, offset.length); i < n; ++i) {
            // The joint is both the result and the first operand, so the base array is changed in
            // place.
            pose[i].add(pose[i], offset[i]);
        }
        graph.free(offset);
        return pose;
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        if (weight <= 0) return;
        GraphNode poseInput = getInput(POSE_INDEX);
        GraphNode offsetInput = getInput(OFFSET_INDEX);
        if (poseInput != null) {
            poseInput.getTargets(graph, model, targets, weight);
        }
        // One node wired to both inputs would otherwise add its targets twice.
        if (offsetInput != null && offsetInput != poseInput) {
            offsetInput.getTargets(graph, model, targets, weight);
        }
    }

    @Override
    public boolean isInputActive(int index) {
        return true;
    }
}
