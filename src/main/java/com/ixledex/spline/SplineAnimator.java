/*
 * Plays a spline as an animation. The constructor wraps an Animation in an AnimGraph; the
 * Animation spans the spline's first to last key time, with loop set to the end time and the given
 * speed. Each update advances the graph by the elapsed time, then samples the spline at the
 * graph's key-frame time into an internal transform that getTransform copies out.
 */
package com.ixledex.spline;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.math.Transform;

public class SplineAnimator
{
	private final Spline spline;
	private final Animation animation;
	private final AnimGraph graph;
	private final Transform currentTransform;

	public SplineAnimator(Spline spline) { this(spline, 1.0f); }
	public SplineAnimator(Spline spline, float speed)
	{
		this.spline = spline;

		// The name comes from this object's hash code.
		final var name = Integer.toString(this.hashCode());
		// The time range is read only once here, so keys added later do not change the animation's
		// start, end or loop.
		final float startTime = this.spline.getControlPoints().getStartTime();
		final float endTime = this.spline.getControlPoints().getEndTime();

		final var animation = new Animation();
		animation.name = name;
		animation.start = startTime;
		animation.end = endTime;
		animation.loop = endTime;
		animation.speed = speed;
		this.animation = animation;

		this.graph = AnimGraph.create(this.animation);
		this.currentTransform = new Transform();
	}

	public final Animation getAnimation() { return animation; }
	public final AnimNode getNode() { return graph.getKeyFrameNode(); }
	public final Spline getSpline() { return spline; }
	public final Timeline getTimeline() { return graph.getTimeline(); }
	public final AnimationTrack getTrack() { return getNode().getTrack(); }
	/**
	 * Copies into the caller's object, so callers cannot change the stored transform.
	 */
	public final Transform getTransform(Transform currentTransform) { currentTransform.set(this.currentTransform); return currentTransform; }

	public boolean isActive() { return graph.isActive(); }
	public void setActive(boolean active) { this.graph.setActive(active); }
	/**
	 * Converts a track time into timeline time through the key-frame node.
	 */
	public void setTrackTime(float time) { getTimeline().setTime(getNode().getTimelineTime(time)); }

	public void update(long deltaTime)
	{
		graph.update(animation, deltaTime);
		// The graph is advanced first, so the sampled transform matches the new time.
		spline.getTransform(currentTransform, graph.getKeyFrameTime());
	}
}
