package com.ixledex.animation;

/**
 * Defines a classic timeline. It handles {@link #update(long)} and is clone-able.
 */
public class Timeline implements IUpdatable {
	
	/** A flag indicating that the timeline was updated. */
	private boolean dirty;

	/** The duration of the time line. */
	private double duration;
	
	/** Elapsed time. */
	protected double time;
	
	/**
	 * Default constructor.
	 */
	public Timeline() {
		// A negative duration means unbounded: update never clamps and progression stays 0.
		this.duration = -1;
		// Starts dirty so the first update reports a change.
		this.dirty = true;

		return;
	}
	
	/**
	 * Returns a copy of this object.
	 *
	 * @return A copy of this object.
	 *
	 * @see #set(Timeline)
	 */
	@Override
	public final Timeline clone() {
		final Timeline t = new Timeline();
		t.set(this);
		
		return t;
	}
	
	/**
	 * @see #setDuration(double)
	 */
	public double getDuration() { return this.duration; }
	
	/**
	 * Returns to the timeline progression. Compute the following expression :
	 * <p>
	 * <code>time / duration</code>, clamped to 1
	 * </p>
	 *
	 * @return The timeline progression.
	 * @see #getTime()
	 */
	public final float getProgression() {
		// Zero or negative duration yields 0 and avoids dividing by it.
		if (this.duration <= 0) { return 0; }
		
		final float f = (float) (this.time / this.duration);

		// Only the upper end is clamped; a negative time gives a negative progression.
		return (f > 1) ? 1 : f;
	}
	
	/**
	 * @see #setTime(double)
	 */
	public double getTime() { return this.time; }

	/**
	 * Returns the current {@link #time} as a float.
	 *
	 * @return The current {@link #time} as a float.
	 * @see #getTime()
	 * @see #setTime(double)
	 */
	public final float getTimeAsFloat() { return (float) this.time; }
	
	/**
	 * Returns true if the timeline is supposed to be at the end of the time line, false otherwise.
	 *
	 * @return True if the timeline is supposed to be at the end of the time line, false otherwise.
	 */
	public final boolean isAtEnd() {
		
		// With no positive duration the timeline never counts as at its end.
		return (this.duration > 0 && this.time >= this.duration);
	}

	/**
	 * Sets the diverse elements of the current time line with the input one.<br>
	 * This is not a {@link #clone()}.
	 *
	 * @param in {@link Timeline} to copy the fields from.
	 */
	public void set(Timeline in) {
		this.time = in.time;
		this.duration = in.duration;
		// Marked dirty even when the copied fields equal the current ones.
		this.dirty = true;

		return;
	}
	
	/**
	 * @see #getDuration()
	 */
	public final void setDuration(double duration) {
		// An unchanged duration returns early and leaves dirty as it was.
		if (this.duration == duration) { return; }

		this.duration = duration;
		this.dirty = true;
		
		return;
	}
	
	/**
	 * This only changes {@link #setTime(double)} value, use the duration has a reference to compute the new time.<br>
	 * Note that values <b>over 1</b> or <b>under 0</b> won't trigger any particular behavior.<br>
	 * When the duration is not positive, the time is set to 0.<br>
	 * This neither triggers any <b>rewinding or forwarding</b>.
	 *
	 * @param progression The new progression of the timeline.
	 * @see #getProgression()
	 * @see #setTime(double)
	 */
	public final void setProgression(float progression) {
		if (this.duration <= 0) {
			this.setTime(0);
		} else {
			// Duration 4 with progression 0.5 sets time 2.
			this.setTime(progression * this.duration);
		}
	}

	/**
	 * @see #getTime()
	 */
	public final void setTime(double time) {
		// Exact equality; an equal time keeps dirty unchanged.
		if (this.time == time) { return; }

		this.time = time;
		this.dirty = true;

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean update(final long fDelta) {
		// Increase time by the amount specified by fDelta (milliseconds).
		double newTime = this.time + ((fDelta) / 1000.0);
		// If duration >= 0, the time is clamped to it.
		if (this.duration >= 0 && newTime > this.duration) { newTime = this.duration; }
		// Assign the value to the timeline.
		this.setTime(newTime);
		// Report whether anything changed since the last update, then clear the flag.
		boolean result = this.dirty;
		// Cleared after reading, so the next update reports only changes made since this one,
		// including the time advance it just applied.
		this.dirty = false;
		
		return result;
	}
	
}
// EOF
