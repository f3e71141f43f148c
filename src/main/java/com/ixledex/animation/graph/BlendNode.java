/*
 * Blends two input subtrees by an amount, from 0 (input 0 only) to 1 (input 1 only), read from a
 * ParamFloat refreshed each state update. The static skinBlend and morphBlend helpers are also
 * used by the directional and per-joint blend nodes. skinBlend pulls poses from the graph's pool
 * and merges them by slerp, while morphBlend splits the incoming morph weight between the two
 * sources.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class BlendNode extends GraphNode {

    public BlendNode() {
        super(2);
    }

    @Override
    protected GraphNode cloneNoInputs() {
        BlendNode node = new BlendNode();
        cloneNoInputs(node, this);
        node.amount.set(amount);
        return node;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object model) { amount.update(graph); }

    public final float getAmount() { return amount.get(); }

    public final String getAmountRef() { return amount.getRef(); }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        return skinBlend(graph, this, model, 0, 1, getAmount());
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        morphBlend(graph, this, model, 0, 1, getAmount(), targets, weight);
    }

    @Override
    public boolean isInputActive(int index) {
        float amt = getAmount();
        // Example: amount 0 reports only input 0, 1.2 only input 1, and 0.5 both.
        return amt <= 0 ? index == 0 :
                amt >= 1 ? index == 1 : true;
    }

    public final void setAmount(float amount) {
        this.amount.set(amount);
    }

    public final void setAmountRef(String name) {
        this.amount.setRef(name);
    }

    protected static final void morphBlend(AnimGraph graph, GraphNode node, Model model, int primaryIndex, int secondaryIndex,
                                         float blendAmount, HashMap<String, Percent> targets, float weight) {
        morphBlend(graph,
                node.getInput(primaryIndex),
                node.getInput(secondaryIndex),
                model, blendAmount, targets, weight);
    }

    protected static final void morphBlend(AnimGraph graph, GraphNode src0, GraphNode src1, Model model, float blendAmount,
                                           HashMap<String, Percent> dstWeights, float prevWeight) {
        // Non-positive incoming weight contributes nothing, so neither subtree is visited.
        if (prevWeight <= 0) return;
        if (src0 != null) {
            // Weight is split linearly: incoming 0.8 at amount 0.25 sends 0.6 to src0 and 0.2 to
            // src1.
            src0.getTargets(graph, model, dstWeights, (1 - blendAmount) * prevWeight);
        }
        if (src1 != null) {
            src1.getTargets(graph, model, dstWeights, prevWeight * blendAmount);
        }
    }

    protected static final Transform[] skinBlend(AnimGraph graph, GraphNode node, Model model, int primaryIndex, int secondaryIndex,
                                                 float blendAmount) {
        return skinBlend(graph,
                node.getInput(primaryIndex),
                node.getInput(secondaryIndex),
                model, blendAmount);
    }

    /**
     * Returns a pooled pose that the caller must free, or null. Amounts outside 0..1 act as the
     * nearer end and fetch a single pose.
     */
    protected static final Transform[] skinBlend(AnimGraph graph, GraphNode src0, GraphNode src1, Model model,
                                                 float blendAmount) {
        Transform[] dstPose;
        if (blendAmount <= 0) {
            if (src0 != null) {
                dstPose = src0.getPose(graph, model);
                return dstPose;
            }
            dstPose = null;
            return dstPose;
        }

        if (blendAmount >= 1) {
            if (src1 != null) {
                dstPose = src1.getPose(graph, model);
                return dstPose;
            }
            dstPose = null;
            return dstPose;
        }

        // When the same node is on both sides its pose already equals the blend, so it is fetched
        // once.
        if (src0 == src1 && src0 != null) {
            dstPose = src0.getPose(graph, model);
        } else {
            // requested both poses: blend them
            Transform[] basePose,
                    blendPose;
            basePose = src0 != null ? src0.getPose(graph, model) : null;
            blendPose = src1 != null ? src1.getPose(graph, model) : null;

            // If only one side produced a pose, it is returned unblended at full strength.
            if (basePose == null) {
                dstPose = blendPose;
            } else {
                if (blendPose != null) {
                    // slerp joints
                    Transform.slerp(basePose, blendPose, blendAmount);
                    graph.free(blendPose);
                }
                dstPose = basePose;
            }
        }
        return dstPose;
    }

    private final ParamFloat amount = new ParamFloat(0f);
}
