/*
 * Produces a triangle wave between two ints from accumulated time. update adds milliseconds and
 * wraps them into one up-and-down cycle of twice the period, and get maps that time onto min..max.
 * Example: 0 to 10 over 100 ms gives 10 after 100 ms and 0 again after 200 ms.
 */
package com.ixledex.ui.anim;

/**
 * An int that moves back and forth between a minimum and a maximum: from min up to max in
 * period milliseconds, then back down in the same time, and so on. It is driven by update with the
 * time passed since the last call.
 */
public class CyclicIntValue {

	private final int min;
	private final int max;
	private final float period;
	private long elapsed;

	/**
	 * @param min the value at the start and at the low turning point
	 * @param max the value at the high turning point
	 * @param period the time from one turning point to the other, in milliseconds
	 */
	public CyclicIntValue(int min, int max, float period) {
		this.min = min;
		this.max = max;
		this.period = period;
	}

	/**
	 * Advances the value by the given time in milliseconds.
	 */
	public final void update(long deltaTime) {
		elapsed += deltaTime;
		// Kept within one full cycle so that the float phase below keeps its precision.
		final long cycle = (long) (2 * period);
		// The cycle is truncated to whole milliseconds; a period under 0.5 gives 0, and then
		// elapsed is not wrapped.
		if (cycle > 0) {
			elapsed %= cycle;
		}
	}

	/**
	 * The current value. Example: 50 to 100 over 500 ms gives 75 after 250 ms and again after
	 * 750 ms.
	 */
	public final int get() {
		if (period <= 0) {
			return min;
		}
		float phase = elapsed / period;
		// 0..1 going up, 1..2 going down
		if (phase > 1f) {
			phase = 2f - phase;
		}
		return min + Math.round((max - min) * Math.max(0f, Math.min(1f, phase)));
	}
}
