/*
 * Maps timeline time to animation time for one animation placed on a timeline, and reads speed and
 * weight from percent keys. getClock integrates the speed keys from the track offset. getTime
 * scales that by the animation's speed and folds it into repeating loop cycles, while
 * toTimelineTime walks the same keys the other way to find when an animation time is reached.
 * Every key read goes through getValueAt, which holds the end values outside the keys and answers
 * 1 when there are none.
 */
package com.ixledex.animation;

import com.ixledex.math.Percent;

/**
 * Places an animation on a timeline: where it starts, whether it loops, the pause between loops,
 * and optional speed and weight keys.
 * <p>
 * Speed and weight keys are percent keys over timeline time; without keys speed and weight are 1.
 * The animation advances by its own {@link Animation#speed} times the speed keys, so the speed keys
 * are integrated over the timeline.
 */
public class AnimationTrack {
    /** Timeline time at which the animation starts. */
    private float timeOffset;
    /** Time held at the loop key after each loop blend, in animation time. */
    private float loopPause;
    /** True if the track repeats the loop of its animation. */
    private boolean loop;
    /** Speed factor keys over timeline time, or null. */
    private KeyFrame<Percent> speed;
    /** Weight keys over timeline time, or null. */
    private KeyFrame<Percent> weight;

    /**
     * Scratch value that getValueAt writes on each read between keys; the result is taken out as a
     * float before the next read reuses it.
     */
    private final Percent value = new Percent();

    public AnimationTrack() {
    }

    public final float getLoopPause() { return loopPause; }

    public final KeyFrame<Percent> getSpeed() { return speed; }

    public final float getTimeOffset() { return timeOffset; }

    public final KeyFrame<Percent> getWeight() { return weight; }

    public final boolean isLoop() { return loop; }

    public final void setLoop(boolean loop) { this.loop = loop; }

    public final void setLoopPause(float loopPause) { this.loopPause = loopPause; }

    public final void setSpeed(KeyFrame<Percent> speed) { this.speed = speed; }

    public final void setTimeOffset(float timeOffset) { this.timeOffset = timeOffset; }

    public final void setWeight(KeyFrame<Percent> weight) { this.weight = weight; }

    /**
     * Takes the settings that the animation brings along: the track loops if the animation does.
     */
    public final void useAnimation(Animation animation) {
        // A null animation turns looping off rather than failing.
        this.loop = animation != null && animation.isLoop();
    }

    /**
     * Returns the timeline time at which the animation starts.
     */
    public final double getStartTime(Animation animation) {
        // With animationTime equal to start, seconds is 0, so this is always timeOffset.
        return toTimelineTime(animation, animation.start);
    }

    /**
     * Returns the animation time for the time of the timeline, or -1 if the track does not play
     * then: before its start, or after the end of a track that does not loop.
     */
    public final double getTime(Timeline timeline, Animation animation) {
        final double time = timeline.getTime();
        if (time < timeOffset) {
            return -1;
        }
        final float length = animation.getLength();
        if (!loop) {
            // Compared in timeline time, so a timeline that stops at the track end still plays it.
            if (time > toTimelineTime(animation, animation.end)) {
                return -1;
            }
            // Example: start 5, end 25, speed 2, offset 0 and no speed keys; timeline time 4 gives
            // 5 + 4 * 2 = 13, and min keeps the result at or below end.
            return Math.min(animation.start + getClock(time) * animation.speed, animation.end);
        }

        final double played = getClock(time) * animation.speed;
        if (played <= length) {
            return animation.start + played;
        }

        // Past the end: blend back to the loop time, pause there, play on to the end, and again.
        final float loopLength = animation.getLengthInLoop();
        if (loopLength <= 0) {
            // A loop span of zero can't repeat, so the end key is held.
            return animation.end;
        }
        final double cycle = animation.loopDuration + loopPause + loopLength;
        // Example: start 0, end 30, loop 10, loopDuration 2 and pause 1 give loopLength 20 and a
        // cycle of 23. Played 31 lies 1 into the blend and gives 31. Played 40 lies 10 in and
        // gives 10 + 10 - 2 - 1 = 17.
        final double inCycle = (played - length) % cycle;
        if (inCycle < animation.loopDuration) {
            // During the blend the result runs past end, from 30 to 32 in the example, rather than
            // toward the loop key.
            return animation.end + inCycle;
        }
        if (inCycle < animation.loopDuration + loopPause) {
            return animation.loop;
        }
        return animation.loop + (inCycle - animation.loopDuration - loopPause);
    }

    /**
     * Returns the speed factor at the timeline time, or 0 if the track does not play.
     *
     * @param time The animation time from {@link #getTime(Timeline, Animation)}.
     */
    public final float getSpeed(Timeline timeline, double time) {
        // Only the exact -1 that getTime returns counts as not playing; the factor is read at the
        // timeline time because the keys are over timeline time.
        return time == -1 ? 0f : getValueAt(speed, (float) timeline.getTime());
    }

    /**
     * Returns the weight at the timeline time, or 0 if the track does not play.
     *
     * @param time The animation time from {@link #getTime(Timeline, Animation)}.
     */
    public final float getWeight(Timeline timeline, double time) {
        return time == -1 ? 0f : getValueAt(weight, (float) timeline.getTime());
    }

    /**
     * Returns the weight keys' value at the timeline time; 1 without keys.
     */
    public final float getWeightAt(float time) {
        return getValueAt(weight, time);
    }

    /**
     * Returns the timeline time at which the animation reaches the animation time, playing from its
     * start without looping.
     */
    public final double toTimelineTime(Animation animation, float animationTime) {
        // A speed of 0 makes seconds 0, so the answer is the track start.
        final double seconds = animation.speed != 0 ? (animationTime - animation.start) / animation.speed : 0;
        final KeyFrame<Percent> speed = this.speed;
        if (speed == null || speed.size() == 0 || seconds <= 0) {
            return timeOffset + seconds;
        }

        // Walk the speed keys until their area reaches the wanted time.
        double from = timeOffset;
        double left = seconds;
        for (int i = 0; i < speed.size(); ++i) {
            final double to = speed.getTimeAt(i);
            // Keys at or before the current point, including those before the track offset, add no
            // area.
            if (to <= from) {
                continue;
            }
            final double v0 = getValueAt(speed, (float) from);
            final double v1 = getValueAt(speed, (float) to);
            // Example: keys at 2 (value 0.5) and 6 (value 1.5), offset 0, and 3 seconds wanted.
            // From 0 to 2 the value 0.5 is held, for an area of 1, leaving 2. From 2 to 6 the area
            // is 4, so solveSegment(0.5, 1.5, 4, 2) gives about 2.47 and the answer is about 4.47.
            final double area = (v0 + v1) * 0.5 * (to - from);
            if (area >= left) {
                return from + solveSegment(v0, v1, to - from, left);
            }
            left -= area;
            from = to;
        }
        // After the last key the speed stays at the last value.
        final double last = getValueAt(speed, (float) from);
        // A last value of 0 or below never covers the remaining time, so the end of the keys is
        // returned.
        return last > 0 ? from + left / last : from;
    }

    /**
     * Returns the time since the track start, scaled by the speed keys: their integral from the
     * track start to the timeline time.
     */
    private double getClock(double time) {
        final KeyFrame<Percent> speed = this.speed;
        if (speed == null || speed.size() == 0) {
            return time - timeOffset;
        }
        double sum = 0;
        double from = timeOffset;
        // The from < time test stops the walk once the timeline time is reached; keys before the
        // offset are skipped by the to > from test.
        for (int i = 0; i < speed.size() && from < time; ++i) {
            final double to = Math.min(speed.getTimeAt(i), time);
            if (to > from) {
                sum += (getValueAt(speed, (float) from) + getValueAt(speed, (float) to)) * 0.5 * (to - from);
                from = to;
            }
        }
        if (from < time) {
            // Past the last key the last value is held, the same rule toTimelineTime uses.
            sum += getValueAt(speed, (float) from) * (time - from);
        }
        return sum;
    }

    /**
     * Returns the distance into a segment, whose value runs linearly from v0 to v1 over the length,
     * at which the area under the values reaches the given area.
     */
    private static double solveSegment(double v0, double v1, double length, double area) {
        final double slope = (v1 - v0) / length;
        // Near-flat segments use the linear answer; a zero or negative value never reaches the
        // area, so the full length is returned.
        if (Math.abs(slope) < 1e-12) {
            return v0 > 0 ? area / v0 : length;
        }
        // v0 * x + slope / 2 * x^2 = area
        final double disc = v0 * v0 + 2 * slope * area;
        // Positive root of the quadratic; disc is kept at 0 or above so sqrt never sees a small
        // negative, and the result is clamped into the segment.
        final double x = (-v0 + Math.sqrt(Math.max(disc, 0))) / slope;
        return Math.max(0, Math.min(x, length));
    }

    /**
     * Returns the keys' value at the time, holding the first and last values outside the keys; 1
     * without keys.
     */
    private float getValueAt(KeyFrame<Percent> keys, float time) {
        if (keys == null || keys.size() == 0) {
            return 1f;
        }
        if (time <= keys.getStartTime()) {
            return keys.getValueAt(0).get();
        }
        if (time >= keys.getEndTime()) {
            return keys.getValueAt(keys.size() - 1).get();
        }
        final Percent value = this.value;
        keys.getValue(value, time);
        return value.get();
    }
}
