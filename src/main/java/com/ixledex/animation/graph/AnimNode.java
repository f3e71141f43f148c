/*
 * A leaf node that plays one animation through an AnimationTrack. The animation is looked up
 * lazily by name: setAnimationName or syncAnimation clears it and raises a flag, and the next
 * state update fetches it through AnimGraph.getAnimation. Each time update samples time, speed and
 * weight from the track. getPose and getTargets read those values to produce a joint pose or to
 * accumulate morph weights.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A leaf node of the graph.
 * Contains a single animation track.
 */
public class AnimNode extends GraphNode {
    public AnimNode() {
        // Zero inputs; a fresh track is made so getTrack is not null for a new node.
        super(0);
        setTrack(new AnimationTrack());
    }

    /**
     * Returns 0 when no animation is loaded, for example before the first update after a name
     * change.
     */
    public double getTimelineTime(float animationTime) {
        Animation animation = currentAnimation;
        AnimationTrack track = this.track;
        return animation != null && track != null ?
                track.toTimelineTime(animation, animationTime) : 0;
    }

    @Override
    protected GraphNode cloneNoInputs() {
        AnimNode node = new AnimNode();
        cloneNoInputs(node, this);
        node.setAnimationName(animationName);
        // The copy is handed the same track object, replacing the one made in its constructor.
        node.setTrack(track);
        return node;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object model) {
        // Loads once per sync; a name that finds nothing leaves the animation null until the next
        // syncAnimation.
        if (loadPending) {
            loadPending = false;
            currentAnimation = graph.getAnimation(model, animationName);
        }
    }

    @Override
    protected final Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long deltaTime) {
        AnimationTrack track = this.track;
        Animation currAnimation = this.currentAnimation;
        if (track != null && currAnimation != null) {
            currentTime = track.getTime(timeline, currAnimation);
            currentSpeed = track.getSpeed(timeline, currentTime);
            currentWeight = track.getWeight(timeline, currentTime);
        } else {
            // -1 marks that no time was sampled; isTrackActive tests for it along with a positive
            // weight.
            currentTime = -1;
            currentSpeed = 0;
            currentWeight = 0;
        }

        return timeline;
    }

    public final String getAnimationName() { return animationName; }

    public Animation getCurrentAnimation() { return currentAnimation; }

    public final float getCurrentSpeed() { return currentSpeed; }

    public final double getCurrentTime() { return currentTime; }

    public final float getCurrentWeight() { return currentWeight; }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        Animation currAnimation = this.currentAnimation;
        if (currAnimation == null || !isActive())
            return null;
        JointMotion srcPose;
        Skeleton modelSkeleton = model.skeleton;
        String srcPoseName = currAnimation.skeletonMotion;
        srcPose = modelSkeleton.getMotion(srcPoseName);
        // When the skeleton has no motion of that name, the bind pose is used if its name matches;
        // otherwise there is no pose.
        if (srcPose == null) {
            JointMotion bindPose = modelSkeleton.getBindPose();
            if (Objects.equals(bindPose.getName(), srcPoseName)) {
                srcPose = bindPose;
            } else {
                return null;
            }
        }

        // Sized by the bind-pose joint count and borrowed from the graph's pool; the caller
        // returns it with free.
        Transform[] pose = graph.allocTransforms(modelSkeleton.getBindPose().getNumJoints());
        srcPose.getRelativeKeys(pose, this);
        return pose;
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float weight) {
        Animation currAnimation = this.currentAnimation;
        if (currAnimation == null || !isActive())
            return;
        // Scales by this track's sampled weight; a zero result skips all lookups.
        weight *= currentWeight;
        if (weight == 0)
            return;
        KeyRange<Percent> keyRange = graph.keyRange;
        Percent weightP = graph.weightP;
        for (String name : currAnimation.morphMotions) {
            MorphMotion morphMotion = model.getMorphMotion(name);
            if (morphMotion == null)
                continue;
            for (Map.Entry<String, KeyFrame<Percent>> entry : morphMotion.targetKeys.entrySet()) {
                String target = entry.getKey();
                KeyFrame<Percent> keyFrame = entry.getValue();
                keyFrame.getKeyRange(keyRange, this);
                keyRange.getValue(weightP);
                // Example: incoming weight 0.5 times track weight 0.8 gives 0.4, and a key value
                // of 0.5 then adds 0.2 to that target.
                float targetWeight = weightP.get() * weight;
                // accumulate morph targets into map
                Percent destWeight = targets.get(target);
                // Only names already in the map receive weight, and only positive contributions;
                // absent names are skipped, not inserted.
                if (destWeight != null &&
                        targetWeight > 0) {
                    destWeight.add(targetWeight);
                }
            }
        }
    }

    public final AnimationTrack getTrack() { return track; }

    @Override
    public boolean isInputActive(int index) {
        // A leaf has no inputs, so any index is rejected.
        throw new IllegalStateException();
    }

    public final boolean isTrackActive() {
        return currentTime != -1 && currentWeight > 0;
    }

    public void setAnimationName(String animationName) {
        // Only a real name change forces a reload.
        if (!Objects.equals(this.animationName, animationName)) {
            this.animationName = animationName;
            syncAnimation();
        }
    }

    public final void setTrack(AnimationTrack track) { this.track = track; }

    protected final void syncAnimation() {
        currentAnimation = null;
        loadPending = true;
    }

    private double currentTime;
    private float currentSpeed;
    private float currentWeight;
    private Animation currentAnimation;
    private boolean loadPending;
    private String animationName;
    private AnimationTrack track;
}
