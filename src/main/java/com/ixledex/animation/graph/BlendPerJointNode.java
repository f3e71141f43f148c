/*
 * Blends two input poses only on a named start joint and every joint below it in the bind-pose
 * hierarchy, leaving other joints at input 0. Without a start joint it behaves as a plain
 * BlendNode, and a start joint missing from the skeleton blends all joints. Morph weights ignore
 * the joint and are split as in BlendNode.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Blend a start joint and descendants.
 */
public class BlendPerJointNode extends GraphNode {

    public BlendPerJointNode() {
        super(2);
    }

    @Override
    protected GraphNode cloneNoInputs() {
        BlendPerJointNode graphNode = new BlendPerJointNode();
        cloneNoInputs(graphNode, this);
        graphNode.setStartJoint(startJoint);
        graphNode.amount.set(amount);
        return graphNode;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object model) {
        amount.update(graph);
    }

    public final float getAmount() { return amount.get(); }

    public final String getAmountRef() { return amount.getRef(); }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        // Capped at 1 but not floored; values at or below 0 take the input-0 shortcut below.
        float blendAmount = MathFunc.min(amount.get(), 1f);
        String startJoint = this.startJoint;
        if (startJoint == null) {
            return BlendNode.skinBlend(graph, this, model, 0, 1, blendAmount);
        }

        GraphNode src0 = getInput(0),
                src1 = getInput(1);

        Transform[] dstPose;
        // There is no shortcut for amounts of 1 or more here, because joints outside the chosen
        // branch still need input 0.
        if (blendAmount <= 0) {
            if (src0 != null) {
                dstPose = src0.getPose(graph, model);
                return dstPose;
            }
            dstPose = null;
            return dstPose;
        }

        if (src0 == src1 && src0 != null) {
            dstPose = src0.getPose(graph, model);
        } else {
            // requested both poses: blend them
            Transform[] basePose,
                    blendPose;
            basePose = src0 != null ? src0.getPose(graph, model) : null;
            blendPose = src1 != null ? src1.getPose(graph, model) : null;
            if (basePose == null) {
                dstPose = blendPose;
            } else {
                if (blendPose != null) {
                    JointMotion srcPose = model.skeleton.getBindPose();
                    int index = srcPose.indexOf(startJoint);
                    if (index < 0) {
                        // start joint not found: blend all joints
                        Transform.slerp(basePose, blendPose, blendAmount);
                    } else {
                        // blend per-joint
                        int numJoints = srcPose.getNumJoints();
                        // Pooled flags mark blended joints. A joint reads its parent's flag, which
                        // was written in this pass only if the parent's index is lower than the
                        // joint's.
                        boolean[] blendJoints = graph.allocBooleans(numJoints);
                        for (int i = 0; i < numJoints; ++i) {
                            int parentIndex = srcPose.joints[i].getParent();
                            // blend if current joint is the start joint, or if the parent has been blended
                            boolean blend = i == index;
                            if (!blend && parentIndex >= 0) {
                                blend = blendJoints[parentIndex];
                            }
                            blendJoints[i] = blend;
                            if (blend) {
                                // interpolate writes the mix back into basePose in place, weighted
                                // toward blendPose by blendAmount.
                                basePose[i].interpolate(basePose[i], blendPose[i], blendAmount);
                            }
                        }
                        graph.free(blendJoints);
                    }
                    graph.free(blendPose);
                }
                dstPose = basePose;
            }
        }

        return dstPose;
    }

    public final String getStartJoint() { return startJoint; }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        BlendNode.morphBlend(graph, this, model, 0, 1, amount.get(), targets, weight);
    }

    @Override
    public boolean isInputActive(int index) {
        float amt = amount.get();
        // With a start joint set, both inputs stay active at amounts of 1 or more, because
        // unblended joints still come from input 0.
        return amt <= 0 ? index == 0 :
                startJoint == null && amt >= 1 ? index == 1 : true;
    }

    public final void setAmount(float amount) { this.amount.set(amount); }

    public final void setAmountRef(String ref) { this.amount.setRef(ref); }

    public final void setStartJoint(String startJoint) { this.startJoint = startJoint; }

    private String startJoint;
    private final ParamFloat amount = new ParamFloat(0f);
}
