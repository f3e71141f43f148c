package com.ixledex.opengl;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.helper.GLAction;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread of a loader GL context: it makes the context current through its
 * {@link ILoopable}, runs the queued {@link GLAction}s one after the other, and releases the
 * context when stopped.
 */
public final class LoaderLoop implements Runnable
{
	/** The GL context the loop runs in. */
	public interface ILoopable
	{
		/** Called on the loader thread before any action; makes the context current. */
		IGLApi onStart();

		/** Called on the loader thread when the loop ends; releases the context. */
		void onEnd();
	}

	/** Marks the threads that run a loader loop. */
	private static final ThreadLocal<Boolean> loaderThread = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private final ILoopable loopable;
	private final LinkedBlockingQueue<GLAction> actions = new LinkedBlockingQueue<>();
	private volatile Thread thread;
	private volatile boolean running;

	public LoaderLoop(ILoopable loopable)
	{
		this.loopable = loopable;
	}

	/** @return true when called from the thread of a loader loop */
	public static boolean isCurrentThread()
	{
		return loaderThread.get();
	}

	public boolean isRunning()
	{
		return running;
	}

	/** Queues the action; it runs on the loader thread once the loop is started. */
	public void runInGLContext(GLAction action)
	{
		actions.add(action);
	}

	/** Starts the loader thread; does nothing when it already runs. */
	public synchronized void start()
	{
		if (thread != null)
			return;
		running = true;
		thread = new Thread(this, "GL loader");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the loader thread after the action it is running, and waits until it has released its
	 * context. Actions still queued are dropped.
	 */
	public synchronized void stop()
	{
		Thread t = thread;
		if (t == null)
			return;
		running = false;
		thread = null;
		t.interrupt();
		if (t != Thread.currentThread())
		{
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		actions.clear();
	}

	@Override
	public void run()
	{
		loaderThread.set(Boolean.TRUE);
		try
		{
			IGLApi api = loopable.onStart();
			while (running)
			{
				GLAction action;
				try
				{
					action = actions.take();
				}
				catch (InterruptedException e)
				{
					break;
				}
				try
				{
					action.run(api);
				}
				catch (Throwable t)
				{
					Log.printStack(t);
				}
			}
		}
		catch (Throwable t)
		{
			Log.printStack(t);
		}
		finally
		{
			running = false;
			loopable.onEnd();
		}
	}
}
