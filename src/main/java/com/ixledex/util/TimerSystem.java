/*
 * Measures the time between frames, the total time and a running frame rate, all from
 * System.nanoTime. update() must be called once per frame. After construction or reset(), the
 * first call only records a baseline. The getTimePassed getters set flags that the next update()
 * reads and then clears.
 */
package com.ixledex.util;

/**
 * Utility for determining the time that passed between frames. Relies on system time and has a resolution depending on
 * the OS.
 * 
 */
public class TimerSystem {
	public static int FPS_REFRESH_TIME_NANOS = 45_000_000; // ~45 ms
	
	private float fps;
	private int frameCount;
	
	private boolean passedNanosQueried;
	private boolean passedMicrosQueried;
	private boolean passedMillisQueried;
	
	private long lastFpsNanos;
	private long lastTimeNanos;
	private long passedNanos;
	private long totalNanos;

	
	public TimerSystem() {
		reset();
	}
	
	
	public final float getFPS() {
		return fps;
	}
	
	public final long getTimeMicros() {
		return getTimeNanos() / 1000;
	}
	
	public final long getTimeMillis() {
		return getTimeNanos() / 1000000;
	}
	
	public final long getTimeNanos() {
		return System.nanoTime();
	}
	
	public final long getTimePassedMicros() {
		passedMicrosQueried = true;
		return passedNanos / 1000;
	}
	
	public final long getTimePassedMillis() {
		passedMillisQueried = true;
		return passedNanos / 1000000;
	}
	
	public final long getTimePassedNanos() {
		passedNanosQueried = true;
		return passedNanos;
	}
	
	public final long getTimeSinceStartMicros() {
		return totalNanos / 1000;
	}
	
	public final long getTimeSinceStartMillis() {
		return totalNanos / 1000000;
	}
	
	public final long getTimeSinceStartNanos() {
		return totalNanos;
	}
	
	public final void reset() {
		lastTimeNanos = -1;
		passedNanos = 0;
		totalNanos = 0;
		fps = 0;
		frameCount = 0;
		lastFpsNanos = -1;
	}
	
	public void update() {
		long currentNanos = getTimeNanos();
		// -1 means no previous frame. This call only sets the baseline, so passedNanos stays 0 and
		// no frame is counted.
		if (lastTimeNanos == -1) {
			lastTimeNanos = currentNanos;
			return;
		}
		
		// the part of the last frame time below the queried unit is carried over into this frame
		int divisor;
		     // If several units were queried, the finest one wins.
		     if (passedNanosQueried ) divisor = 1;
		else if (passedMicrosQueried) divisor = 1000;
		else if (passedMillisQueried) divisor = 1000 * 1000;
		else                          divisor = 1;
		
		// For example, if only millis were queried and passedNanos was 16,700,000, then 700,000 is
		// subtracted, so the next frame reads 0.7 ms longer.
		lastTimeNanos -= passedNanos % divisor;
		
		passedNanos = currentNanos - lastTimeNanos;
		totalNanos += passedNanos;
		
		lastTimeNanos = currentNanos;
		
		frameCount++;
		
		long passedTimeNanos = currentNanos - lastFpsNanos;
		if (passedTimeNanos >= FPS_REFRESH_TIME_NANOS) {
			// For example, 3 frames over 60,000,000 ns gives 3000 / 60 = 50 fps. The elapsed time
			// is truncated to whole milliseconds first.
			fps = (float) (frameCount * 1000) / (passedTimeNanos / 1000000);
			frameCount = 0;
			lastFpsNanos = currentNanos;
		}
		
		// Clearing the flags means the next carry-over depends only on queries made during the
		// coming frame.
		passedNanosQueried = false;
		passedMicrosQueried = false;
		passedMillisQueried = false;
	}

}
