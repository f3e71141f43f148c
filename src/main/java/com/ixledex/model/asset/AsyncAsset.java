/*
 * Wraps a lazily loaded value produced by a Task. The subclass supplies the task through setTask;
 * this class listens to the task's state and copies the ready result into the volatile asset
 * field. get queues a Waiting task on the worker and returns at once. getSync runs the task and
 * its unfinished dependencies on the calling thread when no worker has started them; otherwise it
 * waits on lock in 10 ms rounds until the asset arrives, the task fails or the task is replaced.
 * The starting lock keeps one task from being queued and run at the same time.
 */
package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An asset that is loaded in the background by a task on a worker, and identified by an id.
 * {@link #get()} starts the load and returns the asset once it is there; {@link #getSync()} waits
 * for it. Users count themselves with {@link #use()} and {@link #release()}.
 */
public abstract class AsyncAsset<T> {
	private final String id;
	/**
	 * Only counted here: use and release change it, and package code reads it through getRefCount.
	 */
	private final AtomicInteger refCount = new AtomicInteger();
	private final OnLoad<T> loadListeners = new OnLoad<>();
	private final Object lock = new Object();
	/** Held while a thread runs the task here or queues it, so that it is started once. */
	private final ReentrantLock starting = new ReentrantLock();
	/**
	 * volatile so readers see the asset without taking lock; writes happen under lock, so getSync
	 * waiters are woken.
	 */
	private volatile T asset;
	private volatile Task<T> task;
	private volatile IWorker worker;

	/**
	 * Kept in a field so setTask can remove exactly the listener instance it added.
	 */
	private final Task.StateChangeListener<T> taskListener = (task, state) -> onTaskState(task, state);

	protected AsyncAsset(String id) {
		this.id = id;
	}

	/**
	 * Called with each asset that the task has loaded, before the load listeners are told.
	 */
	protected abstract void notifyLoad(T asset);

	/**
	 * Returns the asset, or null while it is not loaded; starts loading it if it is not loaded
	 * and not loading.
	 */
	public final T get() {
		// Fast path: a loaded asset returns without touching the task.
		final T asset = this.asset;
		if (asset != null) {
			return asset;
		}
		final Task<T> task = this.task;
		if (task != null) {
			switch (task.getState()) {
			// Only a Waiting task is queued; in any other state besides Ready, get just returns
			// the current field.
			case Waiting:
				// a thread that runs it here meanwhile has started it
				if (starting.tryLock()) {
					try {
						// The state is checked again under the lock, since the task may have been
						// queued or run between the switch and tryLock.
						if (task.getState() == Task.TaskState.Waiting) {
							getWorker().queue(task);
						}
					} finally {
						starting.unlock();
					}
				}
				break;
			case Ready:
				// loaded before, then taken away with set(null): the result is still there
				take(task);
				break;
			default:
				break;
			}
		}
		// Reads the field again, because take may have just set it.
		return this.asset;
	}

	public final String getID() {
		return id;
	}

	/**
	 * Returns the asset if it is loaded, or null; does not start loading.
	 */
	public final T getIfLoaded() {
		return asset;
	}

	/**
	 * Returns the asset, loading it in this thread unless a worker is already loading it, then
	 * waiting for that; returns null if loading fails.
	 */
	public final T getSync() {
		T asset = this.asset;
		if (asset != null) {
			return asset;
		}
		final Task<T> task = this.task;
		// Without a task there is nothing to run or wait for, so null returns at once.
		if (task == null) {
			return null;
		}
		// The task and its dependencies that no worker has started run here, as the caller may hold
		// the worker's last free thread; one that a worker computes is waited for.
		starting.lock();
		try {
			// runHere fails when the task or a dependency is computing elsewhere or has failed;
			// get then queues the task if it is still Waiting.
			if (!runHere(task)) {
				get();
			}
		} finally {
			starting.unlock();
		}
		// The loop ends when an asset is set, the task fails or setTask replaces the task. Each
		// round first retries running the task here, in case the blocking dependency has finished,
		// then waits up to 10 ms; set, take or a failure wake it early.
		while ((asset = this.asset) == null && !isFailed() && task == this.task) {
			starting.lock();
			try {
				if (runHere(task)) {
					// take copies the result at once rather than waiting for the listener; if the
					// listener already stored that result, take returns early.
					take(task);
					break;
				}
			} finally {
				starting.unlock();
			}
			synchronized (lock) {
				try {
					lock.wait(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting; getSync then returns whatever
					// asset is set, possibly null.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return this.asset;
	}

	/**
	 * Runs the task in this thread after those of its dependencies that are not ready; gives up on
	 * one that a worker computes or that failed.
	 *
	 * @return true if the task is ready.
	 */
	private static boolean runHere(Task<?> task) {
		for (Task<?> dependency : task.getDependencies()) {
			// Recurses depth first, so for a chain where A needs B and B needs C, this thread runs
			// C, then B, then A. A not-ready dependency that cannot run stops the whole walk.
			if (!dependency.isReady() && !runHere(dependency)) {
				return false;
			}
		}
		final Task.TaskState state = task.getState();
		// A Computing task belongs to another thread, and a Failed one will not become ready; any
		// other state reaches task.run here.
		if (state == Task.TaskState.Computing || state == Task.TaskState.Failed) {
			return false;
		}
		task.run();
		// True only if the run made the task ready; a run that fails leaves it false.
		return task.isReady();
	}

	/**
	 * Returns true if the task failed to load the asset.
	 */
	public final boolean isFailed() {
		final Task<T> task = this.task;
		return task != null && task.getState() == Task.TaskState.Failed;
	}

	public final boolean isLoaded() {
		return asset != null;
	}

	public final boolean isLoading() {
		final Task<T> task = this.task;
		return task != null && task.isComputing();
	}

	/**
	 * Calls the listener once the asset is loaded: at once if it is, else when it loads, which
	 * this starts.
	 */
	public final void onLoad(OnLoadListener<T> listener) {
		final T asset = this.asset;
		if (asset != null) {
			// Called at once on this thread and never registered, so this listener is not kept for
			// later loads.
			listener.onLoad(asset);
			return;
		}
		loadListeners.addOnLoadListener(listener);
		// loaded in the meantime: tell the listener now
		final T loaded = get();
		// fireLoad reaches every registered listener, not only the one just added.
		if (loaded != null) {
			loadListeners.fireLoad(loaded);
		}
	}

	/**
	 * Gives back a use taken with {@link #use()}.
	 *
	 * @return the number of uses left.
	 */
	public final int release() {
		return refCount.decrementAndGet();
	}

	/**
	 * Sets the loaded asset, or null to drop it; the load listeners are told of a new asset.
	 *
	 * @return the asset set before.
	 */
	public final T set(T asset) {
		final T old;
		// Under lock, so the swap and the wake-up of getSync waiters happen together.
		synchronized (lock) {
			old = this.asset;
			this.asset = asset;
			lock.notifyAll();
		}
		// Setting null drops the asset without telling listeners; a later get takes again the
		// result still held by a Ready task.
		if (asset != null) {
			loadListeners.fireLoad(asset);
		}
		return old;
	}

	/**
	 * Takes a use of the asset.
	 *
	 * @return the number of uses.
	 */
	public final int use() {
		return refCount.incrementAndGet();
	}

	/**
	 * Returns the number of uses.
	 */
	final int getRefCount() {
		return refCount.get();
	}

	/**
	 * Sets the task that loads the asset.
	 */
	protected final void setTask(Task<T> task) {
		final Task<T> old = this.task;
		// The old task's listener comes off first, so a late result from the replaced task cannot
		// reach take.
		if (old != null) {
			old.removeStateChangeListener(taskListener);
		}
		this.task = task;
		if (task != null) {
			task.addStateChangeListener(taskListener);
		}
	}

	/**
	 * Sets the worker that runs the task; without one the engine's worker is used.
	 */
	protected final void setWorker(IWorker worker) {
		this.worker = worker;
	}

	private IWorker getWorker() {
		final IWorker worker = this.worker;
		// The worker is looked up on each call, so setWorker can change it at any time.
		return worker != null ? worker : IxleDex.get().requestWorker();
	}

	private void onTaskState(Task<T> task, Task.TaskState state) {
		if (state == Task.TaskState.Ready) {
			take(task);
		} else if (state == Task.TaskState.Failed) {
			// A failure stores nothing but wakes getSync waiters, so they see isFailed and stop.
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Takes the result of the ready task as the asset. The result stays in the task, so tasks that
	 * depend on it still see it ready.
	 */
	private void take(Task<T> task) {
		final T result;
		// The readiness check and peek run under the task's monitor, so they see the same state.
		synchronized (task) {
			if (!task.isReady()) {
				return;
			}
			result = task.peek();
		}
		// A null result does not count as loaded; the asset stays as it was.
		if (result == null) {
			return;
		}
		synchronized (lock) {
			// The identity check avoids notifying twice when the listener and get or getSync take
			// the same result.
			if (this.asset == result) {
				return;
			}
			this.asset = result;
			lock.notifyAll();
		}
		// notifyLoad and the listeners run outside lock, so they can call back into this object
		// without holding it.
		notifyLoad(result);
		loadListeners.fireLoad(result);
	}
}
