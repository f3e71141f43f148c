/*
 * Holds a model's animation graph and tracks whether it changed since the last update. The setters
 * replace the graph and mark a change when the graph reference differs. update() runs a pending
 * sync first, then advances the graph. It then returns the accumulated change flag and clears it.
 * The copy constructor gives the new context its own clone of the source graph. It marks that
 * clone as a change, so the first update reports it.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;

public final class AnimationContext
{
	/**
	 * Resolves animations by name and is passed to every graph update.
	 */
	private final Model model;
	private AnimGraph animGraph;

	// state
	private boolean changed;
	/**
	 * If true, the animation graph is synced on the next {@link #update}.
	 */
	boolean syncPending;

	AnimationContext(Model model)
	{
		this.model = model;
	}

	AnimationContext(Model model, AnimationContext ref)
	{
		this.model = model;

		// With no source graph, the copy starts unanimated and unchanged.
		if (ref.animGraph != null) {
			animGraph = ref.animGraph.clone();
			changed = true;
		}
	}

	public AnimGraph getAnimGraph() {
		return animGraph;
	}

	public Animation getAnimation() {
		// Each step yields null when the one before is missing: no graph, no key frame node, or a
		// node without an animation name.
		final AnimNode kfn = animGraph == null ? null : animGraph.getKeyFrameNode();
		final String animationName = kfn == null ? null : kfn.getAnimationName();
		return animationName == null ? null : model.getAnimation(animationName);
	}

	public double getAnimationContextTime()
	{
		return animGraph.getKeyFrameNode().getCurrentTime();
	}

	public Timeline getAnimationTimeline() {
		return animGraph == null ? null : animGraph.getTimeline();
	}

	public boolean isAnimated() {
		return animGraph != null;
	}

	public void setAnimGraph(AnimGraph animGraph)
	{
		// The graphs are compared by reference, so passing the current instance again records no
		// change.
		changed = this.animGraph != animGraph;
		this.animGraph = animGraph;
	}

	public void setAnimation(Animation animation) {
		setAnimGraph(animation != null ? AnimGraph.create(animation) : null);
	}

	/**
	 * Sets animation time.
	 * 
	 * @param newTime the new key frame time
	 */
	public void setAnimationTime(float newTime)
	{
		if (animGraph == null) {
			return;
		}

		animGraph.setKeyFrameTime(newTime);
	}

	public void setTracks(AnimationTrack[] tracks, Animation[] anims, double time)
	{
		// A null or empty tracks array clears the graph, which makes the context unanimated.
		setAnimGraph(
			tracks == null || tracks.length <= 0 ? null :
			AnimGraph.create(tracks, anims, time)
		);
	}

	public boolean update(long lastTime)
	{
		// The request is read and cleared before syncing, so each request is served by one update
		// only.
		final boolean syncPending = this.syncPending;
		this.syncPending = false;

		if (animGraph != null)
		{
			if (syncPending) {
				animGraph.syncAnimation();
			}

			// The graph's result is ORed in, so a change made by a setter since the last update is
			// still reported when the graph itself reports none.
			changed |= animGraph.update(model, lastTime);
		}

		boolean changedFinal = changed;
		// Cleared after being read, so each change is reported by exactly one update.
		changed = false;
		return changedFinal;
	}
}
