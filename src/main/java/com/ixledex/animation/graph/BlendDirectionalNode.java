/*
 * Blends between four directional inputs chosen by an angle in degrees: 0 is forward, 90 right,
 * -90 left and ±180 backward. The angle is a ParamFloat refreshed from the graph on each state
 * update. When it changes, updateSelection picks the two neighbouring inputs and a blend fraction,
 * and pose and morph output pass these to BlendNode's shared helpers.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class BlendDirectionalNode extends GraphNode {

    public static final int FORWARD_INDEX = 0;
    public static final int BACKWARD_INDEX = 1;
    public static final int LEFT_INDEX = 2;
    public static final int RIGHT_INDEX = 3;

    public BlendDirectionalNode() {
        super(4);
        setInputName(FORWARD_INDEX, "Forward");
        setInputName(BACKWARD_INDEX, "Backward");
        setInputName(LEFT_INDEX, "Left");
        setInputName(RIGHT_INDEX, "Right");
        angle = new ParamFloat(0f);
        // -1 is a starting value only; the constructor already selects for angle 0, and any
        // differing angle triggers a reselect on the next update.
        lastAngle = -1f;
        updateSelection();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        BlendDirectionalNode node = new BlendDirectionalNode();
        cloneNoInputs(node, this);
        node.angle.set(angle);
        return node;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object model) {
        // update values
        angle.update(graph);

        // check for changes
        float currAngle = getAngle();
        // Selection is recomputed only when the angle differs from the last one seen.
        if (lastAngle != currAngle) {
            lastAngle = currAngle;
            updateSelection();
        }
    }

    public final float getAngle() { return angle.get(); }

    public final String getAngleRef() { return angle.getRef(); }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        return BlendNode.skinBlend(graph, this, model, primaryIndex, secondaryIndex, blendAmount);
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        BlendNode.morphBlend(graph, this, model, primaryIndex, secondaryIndex, blendAmount, targets, weight);
    }

    @Override
    public boolean isInputActive(int index) {
        // Only the two selected inputs are reported active, even when the fraction puts all the
        // weight on one of them.
        return index == primaryIndex || index == secondaryIndex;
    }

    public final void setAngle(float angle) { this.angle.set(angle); }

    public final void setAngleRef(String ref) { this.angle.setRef(ref); }

    /**
     * Maps the angle to primary and secondary indices and a fraction toward the secondary. For
     * example, 45 gives forward to right at 0.5, and -135 gives left to backward at 0.5. Exact
     * multiples of 90 select one input, and values at or beyond ±180 pick backward.
     */
    private void updateSelection() {
        final float a = angle.get();
        float b0, b1;
        int i0, i1;

        if (a <= -180) {
            b0 = 0;
            i0 = BACKWARD_INDEX;
            i1 = BACKWARD_INDEX;
        } else if (a < -90) {
            // Example: -120 gives b0 = 30/90, about 0.33, toward backward.
            b0 = -(a + 90) / 90f;
            i0 = LEFT_INDEX;
            i1 = BACKWARD_INDEX;
        } else if (a == -90) {
            b0 = 0;
            i0 = LEFT_INDEX;
            i1 = LEFT_INDEX;
        } else if (a < 0) {
            b0 = -a / 90f;
            i0 = FORWARD_INDEX;
            i1 = LEFT_INDEX;
        } else if (a == 0) {
            b0 = 0;
            i0 = FORWARD_INDEX;
            i1 = FORWARD_INDEX;
        } else if (a < 90) {
            b0 = a / 90f;
            i0 = FORWARD_INDEX;
            i1 = RIGHT_INDEX;
        } else if (a == 90) {
            b0 = 0;
            i0 = RIGHT_INDEX;
            i1 = RIGHT_INDEX;
        } else if (a < 180) {
            b0 = (a - 90) / 90f;
            i0 = RIGHT_INDEX;
            i1 = BACKWARD_INDEX;
        } else {
            b0 = 0;
            i0 = BACKWARD_INDEX;
            i1 = BACKWARD_INDEX;
        }

        blendAmount = b0;
        primaryIndex = i0;
        secondaryIndex = i1;
    }

    private final ParamFloat angle;
    private float lastAngle;
    private int primaryIndex, secondaryIndex;
    private float blendAmount;
}
