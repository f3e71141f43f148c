/*
 * Turns accumulated milliseconds into a 0..1 fade factor. update only adds time, and get subtracts
 * the delay and divides by the duration, so the value holds still before the delay ends and after
 * the fade is done.
 */
package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;

/**
 * A value that goes linearly from 0 to 1 (fade in) or from 1 to 0 (fade out) over a duration,
 * after a delay. It is driven by update with the time passed since the last call.
 */
public class FadeValue {

	private final long delay;
	private final long duration;
	private final boolean fadeOut;
	private long elapsed;

	/**
	 * @param delay the time before the value starts to move, in milliseconds
	 * @param duration the time the value takes from one end to the other, in milliseconds
	 * @param fadeOut true to go from 1 to 0, false to go from 0 to 1
	 */
	public FadeValue(long delay, long duration, boolean fadeOut) {
		this.delay = delay;
		this.duration = duration;
		this.fadeOut = fadeOut;
	}

	/**
	 * Advances the value by the given time in milliseconds.
	 */
	public final void update(long deltaTime) {
		elapsed += deltaTime;
	}

	/**
	 * The current value in 0..1. Example: a 3000 ms fade out with no delay gives 0.5 after
	 * 1500 ms. A duration of 0 or less jumps to the end once the delay has passed.
	 */
	public final float get() {
		final long t = elapsed - delay;
		final float progress;
		// Example: a fade in with a 500 ms delay and a 1000 ms duration gives 0 until 500 ms, 0.5
		// at 1000 ms, and 1 from 1500 ms on.
		if (t <= 0) {
			progress = 0f;
		} else if (duration <= 0 || t >= duration) {
			progress = 1f;
		} else {
			progress = (float) t / (float) duration;
		}
		return fadeOut ? 1f - progress : MathFunc.clamp(progress, 0f, 1f);
	}
}
