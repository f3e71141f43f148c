package com.ixledex.opengl;

import com.ixledex.util.TimerSystem;

/**
 * State of a scene target's frame loop: whether frames are rendered yet, whether rendering is
 * paused, and the timer of the frames.
 */
public final class RenderLoop
{
	private final TimerSystem timer = new TimerSystem();
	private volatile boolean started;
	private volatile boolean paused;

	/** @return the timer, updated once per frame */
	public TimerSystem getTimer()
	{
		return timer;
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/** Starts the loop; the timer restarts only on the first start. */
	public void start()
	{
		if (!started)
		{
			timer.reset();
			started = true;
		}
	}

	/** Advances the timer by one frame. */
	public void update()
	{
		timer.update();
	}
}
