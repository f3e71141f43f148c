/*
 * Holds an animation graph built from GraphNode trees and drives it each frame. Three root roles
 * (a key-frame AnimNode, a skeleton graph and a morph graph) may point at the same node or share
 * subtrees. update advances the master timeline, then refreshes activity and time on each distinct
 * root. getPose and getTargets then read the state those calls left in the nodes. Nodes borrow
 * Transform and boolean arrays from the graph's pools and hand them back through free, and changes
 * are latched in a flag that update reports and clears.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.memory.StackPool;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class AnimGraph implements Cloneable {

    private AnimNode keyFrameNode;
    private GraphNode skeletonGraph;
    private GraphNode morphGraph;
    /**
     * Set by syncAnimation and consumed by the next update, which makes every AnimNode reload its
     * animation by name.
     */
    private boolean syncPending;
    private boolean changed;

    /**
     * Scratch objects owned by the graph and reused by AnimNode.getTargets for every morph key it
     * reads, so each value must be read out before the next key is fetched.
     */
    protected final KeyRange<Percent> keyRange = new KeyRange<>();
    protected final Percent weightP = new Percent();

    /**
     * Copies src and, recursively, its inputs. Each copy is memoised in nodes, so a node reached
     * twice (for example one AnimNode serving as key-frame, skeleton and morph root) yields one
     * shared copy. Returns null for a null src.
     */
    private static GraphNode cloneNode(HashMap<GraphNode, GraphNode> nodes, GraphNode src) {
        if (src == null) return null;
        GraphNode dst = nodes.get(src);
        // The copy is recorded before its inputs are visited, so a path that leads back to src
        // reuses the partial copy instead of recursing without end.
        if (dst == null) {
            // copy node and settings
            dst = src.cloneNoInputs();
            // remember the node
            nodes.put(src, dst);
            // deep assign the inputs
            for (int i = 0, n = src.getNumInputs(); i < n; ++i) {
                GraphNode srcInput = src.getInput(i);
                GraphNode dstInput = cloneNode(nodes, srcInput);
                dst.setInput(i, dstInput);
            }
        }
        return dst;
    }

    private static Transform[] createTransforms() { return null; }

    private static boolean[] createBooleans() { return null; }

    /**
     * Pops pooled arrays until one has exactly size entries or alloc returns null; popped arrays
     * of any other length are not pushed back. With no match a fresh array is returned, and
     * callers hand it back through free.
     */
    protected final boolean[] allocBooleans(int size) {
        while (true) {
            boolean[] array = booleanPool.alloc();
            if (array == null) break;
            if (array.length == size)
                return array;
        }

        return new boolean[size];
    }

    /**
     * Builds a one-node graph: the same AnimNode is key-frame node, skeleton graph and morph
     * graph, which updateGraph detects so that the node is updated once per frame.
     */
    public final static AnimGraph create(Animation animation) {
        AnimNode node = new AnimNode();
        node.setAnimationName(animation.name);
        AnimationTrack track = node.getTrack();
        track.useAnimation(animation);

        AnimGraph graph = new AnimGraph();
        graph.setKeyFrameNode(node);
        graph.setSkeletonGraph(node);
        graph.setMorphGraph(node);

        Timeline timeline = graph.getTimeline();
        // A looping animation gets duration -1.0; otherwise the track converts the animation's end
        // to timeline time. The clock starts at the converted start time.
        timeline.setDuration(
                animation.isLoop() ?
                        -1.0 :
                        track.toTimelineTime(animation, animation.end));
        timeline.setTime(track.toTimelineTime(animation, animation.start));

        return graph;
    }

    public final static AnimGraph create(AnimationTrack[] tracks, Animation[] animations, double duration) {
        int numTracks = tracks.length;
        // Throws when animations is null or its length differs from tracks; a null tracks array
        // fails earlier, at tracks.length.
        if (animations == null || animations.length != numTracks) {
            throw new IllegalArgumentException();
        }

        // create a graph with a MultiTrackNode root for sequencing the individual animation tracks
        MultiTrackNode root = new MultiTrackNode();
        root.setNumInputs(numTracks);

        // populate the graph
        for (int i = 0; i < numTracks; ++i) {
            AnimNode node = new AnimNode();
            node.setTrack(tracks[i]);
            node.setAnimationName(animations[i].name);
            root.setInput(i, node);
        }

        AnimGraph graph = new AnimGraph();
        // The first track's node becomes the key-frame node, so getKeyFrameTime and
        // setKeyFrameTime follow track 0.
        graph.setKeyFrameNode((AnimNode) root.getInput(0));
        graph.setSkeletonGraph(root);
        graph.setMorphGraph(root);

        Timeline timeline = graph.getTimeline();
        timeline.setDuration(duration);
        timeline.setTime(0.0);

        return graph;
    }

    /**
     * Same search as allocBooleans, but a fresh array is filled with new Transform objects so
     * every slot can be written with set.
     */
    protected final Transform[] allocTransforms(int size) {
        while (true) {
            Transform[] array = transformPool.alloc();
            if (array == null) break;
            if (array.length == size)
                return array;
        }

        Transform[] array = new Transform[size];
        for (int i = 0; i < array.length; ++i)
            array[i] = new Transform();
        return array;
    }

    @Override
    /**
     * Create a duplicate of the graph.
     */
    public final AnimGraph clone() {
        // Copies params, timeline state and the active flag; syncPending and changed start at
        // their defaults in the copy.
        AnimGraph graph = new AnimGraph();
        graph.params.set(params);
        graph.timeline.set(timeline);
        graph.active = active;
        // One map is shared across all three roots, so nodes shared among the roots here are also
        // shared among the copies.
        HashMap<GraphNode, GraphNode> nodes = new HashMap<>();
        graph.keyFrameNode = (AnimNode) cloneNode(nodes, keyFrameNode);
        graph.skeletonGraph = cloneNode(nodes, skeletonGraph);
        graph.morphGraph = cloneNode(nodes, morphGraph);
        return graph;
    }

    protected final void free(Transform[] array) { transformPool.free(array); }

    protected final void free(boolean[] array) { booleanPool.free(array); }

    /**
     * Matches the exact runtime class, so a subclass of Model or Animation yields null. A Model is
     * asked by name, while a lone Animation is returned only when its own name equals name.
     */
    public final Animation getAnimation(Object target, String name) {
        if (target == null || name == null) return null;
        Class<?> cls = target.getClass();
        if (cls == Model.class) {
            return ((Model) target).getAnimation(name);
        }
        if (cls == Animation.class) {
            Animation anim = (Animation) target;
            if (Objects.equals(anim.name, name)) {
                return anim;
            }
        }
        return null;
    }

    public final AnimNode getKeyFrameNode() { return keyFrameNode; }

    public Params getParams() { return params; }

    public final GraphNode getMorphGraph() { return morphGraph; }

    public final GraphNode getSkeletonGraph() { return skeletonGraph; }

    public final float getKeyFrameTime() {
        return keyFrameNode != null ? (float) keyFrameNode.getCurrentTime() : 0f;
    }

    /**
     * Returns true only when the skeleton graph produced a pose. pose must hold non-null
     * Transforms and be no longer than the produced array, because its first pose.length entries
     * are copied.
     */
    public final boolean getPose(Model model, Transform[] pose) {
        boolean ok = false;
        if (skeletonGraph != null) {
            Transform[] currPose = skeletonGraph.getPose(this, model);
            if (currPose != null) {
                for (int i = 0; i < pose.length; ++i)
                    pose[i].set(currPose[i]);
                // The produced array came from the graph's pool, so it goes back once copied; pose
                // is left untouched when false is returned.
                free(currPose);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Morph values are accumulated starting at full weight 1; AnimNode only adds to names already
     * present in the map.
     */
    public final void getTargets(Model model, HashMap<String, Percent> targets) {
        if (morphGraph != null) {
            morphGraph.getTargets(this, model, targets, 1f);
        }
    }

    public final Timeline getTimeline() { return timeline; }

    public final boolean isActive() { return active; }

    public void onChange() { changed = true; }

    /**
     * Reset all timelines to 0 time.
     */
    public void resetTimelines() {
        // reset the master timeline
        timeline.setTime(0.0);
        // reset each state node's timeline
        HashSet<GraphNode> graph = new HashSet<>();
        // Nodes are collected into a set, so a node reachable from several roots has its timeline
        // reset once.
        Utils.listNodes(this, graph);
        for (GraphNode node : graph) {
            if (node instanceof StateNode) {
                StateNode state = (StateNode) node;
                state.getTimeline().setTime(0.0);
            }
        }
    }

    public final void setActive(boolean active) { this.active = active; }

    /**
     * Set the primary AnimNode of the graph.
     */
    public final void setKeyFrameNode(AnimNode node) {
        // The outgoing node is deactivated for this graph before being replaced; the new node is
        // not activated here.
        if (keyFrameNode != null) {
            keyFrameNode.setActive(false, this);
        }
        keyFrameNode = node;
    }

    /**
     * Set the time of the primary AnimNode.
     */
    public final void setKeyFrameTime(float animTime) {
        if (keyFrameNode == null) {
            return;
        }
        // The key-frame node's track converts animation time to timeline time (0 when it has no
        // animation loaded), and the master timeline is moved, not the node.
        double time = keyFrameNode.getTimelineTime(animTime);
        timeline.setTime(time);
    }

    /**
     * Set the GraphNode that provides the morph targets.
     */
    public final void setMorphGraph(GraphNode node) {
        if (morphGraph != null) {
            morphGraph.setActive(false, this);
        }
        morphGraph = node;
    }

    /**
     * Set the GraphNode that poses the skeleton.
     */
    public final void setSkeletonGraph(GraphNode node) {
        if (skeletonGraph != null) {
            skeletonGraph.setActive(false, this);
        }
        skeletonGraph = node;
    }

    /**
     * Schedules a lazy update to currentAnimation within AnimNodes.
     * Occurs during update().
     */
    public void syncAnimation() { syncPending = true; }

    /**
     * Updates the graph, fetching animations from the given animation.
     * @param model Animation to fetch animation assets from.
     * @param deltaTime The delta time.
     * @return True if a change occurred.
     */
    public final boolean update(Animation model, long deltaTime) {
        return updateGraph(model, deltaTime);
    }

    /**
     * Updates the graph, fetching animations from the given model.
     * @param model Model to fetch animation assets from.
     * @param deltaTime The delta time.
     * @return True if a change occurred.
     */
    public final boolean update(Model model, long deltaTime) {
        return updateGraph(model, deltaTime);
    }

    /**
     * Runs one frame in a fixed order: pending sync, master timeline, activity on each root, then
     * time on each root. Returns whether anything changed since the last update.
     */
    private final boolean updateGraph(Object model, long deltaTime) {
        // apply the pause flag before the graph update
        if (!active) {
            // An inactive graph still runs every step, but with zero elapsed time.
            deltaTime = 0;
        }

        // cache nodes to guard from external changes
        AnimNode keyFrame = keyFrameNode;
        GraphNode skeleton = skeletonGraph, morph = morphGraph;

        // A root that is the same object as an earlier one is skipped, so with create(Animation)
        // one node gets a single updateActive and a single updateTime per frame.
        boolean onKeyFrame = keyFrame != null,
                onSkeleton = skeleton != null &&
                        skeleton != keyFrame,
                onMorph = morph != null &&
                        morph != skeleton &&
                        morph != keyFrame;

        // check if a sync is queued
        if (syncPending) {
            // Cleared first; each AnimNode then drops its loaded animation and reloads it by name
            // on its next state update.
            syncPending = false;
            // sync the animations of all AnimNodes
            HashSet<GraphNode> list = new HashSet<>();
            Utils.listNodes(this, list);
            for (GraphNode node : list) {
                if (node instanceof AnimNode) {
                    ((AnimNode)node).syncAnimation();
                }
            }
        }

        // update root-level timeline events
        changed |= timeline.update(deltaTime);

        // update root-level changes
        if (onKeyFrame) {
            keyFrame.updateActive(this, model, this);
        }

        if (onSkeleton) {
            skeleton.updateActive(this, model, this);
        }

        if (onMorph) {
            morph.updateActive(this, model, this);
        }

        // prepare the graph
        if (onKeyFrame) {
            // Time is pushed only after every root has had updateActive, with the master timeline
            // already advanced by deltaTime.
            keyFrame.updateTime(this, timeline, deltaTime);
        }

        if (onSkeleton) {
            skeleton.updateTime(this, timeline, deltaTime);
        }

        if (onMorph) {
            morph.updateTime(this, timeline, deltaTime);
        }

        // The flag is returned and reset, so each change is reported by one update only.
        boolean flag = changed;
        changed = false;

        return flag;
    }

    private final StackPool<Transform[]> transformPool = new StackPool<>(AnimGraph::createTransforms);
    private final StackPool<boolean[]> booleanPool = new StackPool<>(AnimGraph::createBooleans);
    private final Timeline timeline = new Timeline();
    private final Params params = new Params();
    private boolean active = true;
}
