/*
 * Draws one animation node's track as a curve on the editor timeline. set turns the track's start
 * offset, loop settings and weight and speed keys into weight points and bar positions. It scales
 * x to 0..1 by the duration and y by the largest weight. setTime moves the cursor on the same x
 * scale, dividing by the duration that set stores, so set must run first.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.ui.widget.CurveArea;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.TreeSet;

public class AnimNodeTimelinePanel extends CurveArea {
	private float duration;

	public AnimNodeTimelinePanel () {
		setCurveColor(Color4.RED);
		setCursorColor(Color4.YELLOW);
		setInsets(0, 0, 0, 0);
	}

	final void set (AnimNode animNode, float duration) {
		this.duration = duration;
		// Clears the old cursor, curve and bars first, so every early return below leaves an empty
		// timeline instead of stale drawing.
		setCursorPosition(-1);
		setCurve(null);
		setBars(null);
		// Starts at 1, so weights at or below 1 are drawn unscaled; only a weight key above 1
		// shrinks the y scale.
		float maxWeight = 1f;
		setCurveColor(new Color4(1f, 0f, 0f, 1f));
		setCurveFillColor(new Color4(0.5f, 0,0, 1));
		if (animNode == null || duration < 0) return;

		AnimationTrack track = animNode.getTrack();
		Animation anim = animNode.getCurrentAnimation();
		if (track == null || anim == null) return;
		
		float startOffset = (float) track.getStartTime(anim);
		float curTime = startOffset;
		if (track.getWeight() != null) {
			for (int i=0; i < track.getWeight().size(); i++) {
				maxWeight = MathFunc.max(maxWeight, track.getWeight().getValueAt(i).get());
			}
		}
		float curTimeInAnim = anim.getLength();
		float endAnimTime = (float) track.toTimelineTime(anim, curTimeInAnim);
		Array<Vec2> bars = new Array<Vec2>();
		// The first two bars mark the start offset and the timeline time at which one full pass of
		// the animation ends.
		bars.add(getLocation(curTime, track.getWeightAt(curTime), maxWeight));
		curTime = endAnimTime;
		bars.add(getLocation(curTime, track.getWeightAt(curTime), maxWeight));
		float loopLength = anim.getLengthInLoop();
		float timeLeft = anim.loopDuration;
		float pauseLeft = track.getLoopPause();
		// Walks loop iterations up to the duration. Each loop phase adds the loop duration and
		// then the pause, each other phase adds one loop length, and a bar is added at each
		// boundary.
		if (track.isLoop()) {
			if (loopLength > 0) {
				boolean inLoop = true;
				while (curTime < duration) {
					if (inLoop) {
						if (timeLeft > 0) {
							curTimeInAnim += timeLeft;
							curTime = (float) track.toTimelineTime(anim, curTimeInAnim);
							bars.add(getLocation(curTime, track.getWeightAt(curTime), maxWeight));
						}
						if (pauseLeft > 0) {
							curTimeInAnim += pauseLeft;
							curTime = (float) track.toTimelineTime(anim, curTimeInAnim);
							bars.add(getLocation(curTime, track.getWeightAt(curTime), maxWeight));
						}
						
					} else {
						curTimeInAnim += loopLength;
						float newTime = (float) track.toTimelineTime(anim, curTimeInAnim);
						// Stops once the timeline time no longer advances, since the while
						// condition would otherwise never fail.
						if (curTime == newTime) break;
						curTime = newTime;
						bars.add(getLocation(curTime, track.getWeightAt(curTime), maxWeight));
					}
					inLoop = !inLoop;
				}
			} else {
				// A looping track with no loop length keeps its weight on to the end of the
				// timeline.
				curTime = duration;
			}
		}
		float endTime  = curTime;
		
		// A sorted set without duplicates; the start offset is always added, so the binary search
		// below finds its index.
		TreeSet<Float> times = new TreeSet<Float>();
		times.add(startOffset);
		times.add(endTime);
		if (track.getWeight() != null) track.getWeight().listKeyTimes(times);
		if (track.getSpeed() != null) track.getSpeed().listKeyTimes(times);
		float timesArray[] = MathFunc.timeSetToArray(times);
		int first = Arrays.binarySearch(timesArray, startOffset);
	
		Array<Vec2> curve = new Array<Vec2>();
		
		// Example: start 2, end 6, keys at 4 and 8, duration 10 give (0,0), (2,0), (2,w), (4,w),
		// (6,w), (6,0), (10,0), with every x divided by 10. The break skips key 8 because it lies
		// past the end.
		if (startOffset > 0) {
			curve.add(getLocation(0, 0, maxWeight));
			curve.add(getLocation(startOffset, 0, maxWeight));
		}
		curve.add(getLocation(startOffset, track.getWeightAt(startOffset), maxWeight));
		// When start and end coincide, the loop below begins after the start index and never
		// reaches endTime, so the drop to zero is added here.
		if (startOffset == endTime) {
			curve.add(getLocation(endTime, 0, maxWeight));
		}
		for (int i=first+1; i < timesArray.length; i++) {
			curTime = timesArray[i];
			curve.add(getLocation(curTime, track.getWeightAt(curTime), maxWeight));
			if (curTime == endTime) {
				curve.add(getLocation(endTime, 0, maxWeight));
				break;
			}
		}
		curve.add(getLocation(duration, 0, maxWeight));

		Vec2 curveArray[] = new Vec2[curve.size()];
		curve.toArray(curveArray);
		setCurve(curveArray);

		Vec2 barsArray[] = new Vec2[bars.size()];
		bars.toArray(barsArray);
		setBars(barsArray);
	}

	private Vec2 getLocation (float x, float y, float maxWeight) {
		// Clamps x to the timeline end and normalises both axes. For example, duration 10, x 12, y
		// 0.5 and maxWeight 2 give (1.0, 0.25).
		x = MathFunc.min(x, duration) / duration;
		return new Vec2(x, y / maxWeight);
	}

	final void setTime (float time) {
		setCursorPosition(time / duration);
	}
}
