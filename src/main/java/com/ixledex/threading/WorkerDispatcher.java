package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task.TaskState;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import collada.DispatcherThreadFactory;
import collada.DispatcherThreadPool;

/**
 * This {@link IWorker} dispatches and executes {@link Task}s on a pool of threads.
 *
 */
public final class WorkerDispatcher implements IWorker {

    private static int instanceCount;

    private final Thread _thread;
    private final ThreadPoolExecutor _executor;
    private volatile boolean _paused = false;
    private volatile boolean _running = true;

    private final PriorityBlockingQueue<Task<?>> _pendingTasks = new PriorityBlockingQueue<>();

    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _condition = _lock.newCondition();

    /**
     * Creates a default {@link WorkerDispatcher}.
     */
    public WorkerDispatcher(final int numWorkers) {
        // The counter is not synchronized, so concurrent construction can give repeated names.
        this(numWorkers, "Dispatcher-" + ++instanceCount);
    }

    public WorkerDispatcher(final int numWorkers, final String name) {
        // The dispatch thread starts before the executor is assigned.
        _thread = new Thread(() -> dispatchLoop(), name);
        _thread.setDaemon(true);
        _thread.setPriority(Thread.MIN_PRIORITY);
        _thread.start();
        _executor = new DispatcherThreadPool(this, numWorkers, numWorkers, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DispatcherThreadFactory());
    }

    /**
     * @return The condition the dispatch loop waits on.
     */
    public static Condition getCondition(final WorkerDispatcher dispatcher) {
        return dispatcher._condition;
    }

    /**
     * @return The lock guarding the dispatch loop's condition.
     */
    public static ReentrantLock getLock(final WorkerDispatcher dispatcher) {
        return dispatcher._lock;
    }

    /**
     * Executes highest priority tasks on worker pool.<br>
     * Stops, when no pending tasks available and {@link #stop()} has been called.
     */
    private final void dispatchLoop() {
        // After stop() the loop still drains pending tasks before shutting down the pool.
        while (_running || !_pendingTasks.isEmpty()) {
            // Only dispatches when the executor has no backlog, so priority order decides among
            // pending tasks instead of the pool's FIFO queue.
            if (!_paused && !_pendingTasks.isEmpty() && _executor.getQueue().isEmpty()) {
                /*
                 * Find a task to dispatch.
                 */
                Task<?> taskToDispatch = null;
                // Pending tasks are examined in the queue's priority order, so the highest
                // priority ready task is picked.
                final Task<?>[] tasks = _pendingTasks.toArray(new Task<?>[0]);
                Arrays.sort(tasks);
                for (final Task<?> task : tasks) {
                    if (task.isDependenciesReady()) {
                        taskToDispatch = task;
                        _pendingTasks.remove(task);
                        break;
                    }
                }

                /*
                 * Dispatch task or yield.
                 */
                if (taskToDispatch != null) {
                    _executor.execute(taskToDispatch);
                } else {
                    // Pending tasks whose dependencies are not ready leave the loop spinning with
                    // yields; nothing signals when a dependency completes.
                    ParserUtils.yield();
                }
            }

            /*
             * Wait for next task to process.
             */
            _lock.lock();
            try {
                // Same predicate as above, checked under the lock so queueWithoutDependencies()
                // cannot signal unseen. stop() and pause() signal as well, so a waiting loop
                // re-checks its state.
                if (_running && (_paused || _pendingTasks.isEmpty() || !_executor.getQueue().isEmpty())) {
                    try {
                        _condition.await();
                    } catch (final InterruptedException e) {
                        // none
                    }
                }
            } finally {
                _lock.unlock();
            }
        }

        /*
         * Wait for all tasks to finish.
         */
        _executor.shutdown();
        try {
            // Waits up to one hour for running tasks after shutdown.
            _executor.awaitTermination(3_600, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Log.printStack(e);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    @Override
    public final int getQueueSize() {
        return _pendingTasks.size();
    }

    @Override
    public final boolean isQueueEmpty() {
        return _pendingTasks.isEmpty();
    }

    @Override
    public final boolean isWorking() {
        // Counts tasks handed to the executor, not those pending dispatch.
        return !_executor.getQueue().isEmpty() || _executor.getActiveCount() > 0;
    }

    @Override
    public final void pause(final boolean pause) {
        _lock.lock();
        try {
            _paused = pause;
            _condition.signal();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * @throws IllegalStateException
     * If this {@link IWorker} has been stopped.
     *
     * @throws IllegalArgumentException
     * If Task is already computing.
     *
     * @return True, if task has been added to the queue.
     */
    @Override
    public final boolean queueWithoutDependencies(final Task<?> task) {
        // A stopped dispatcher accepts no tasks, even while pending ones still drain.
        Check.checkState(_running, "Not running");
        // Queued or Computing tasks are rejected.
        Check.checkArgument(task.isComputing() == false, "Task is already computing");

        // Marked Queued before it is offered, so a dispatched task cannot finish first and be left
        // Queued.
        task.setState(TaskState.Queued);
        final boolean result = _pendingTasks.offer(task);
        if (result) {
            _lock.lock();
            try {
                _condition.signal();
            } finally {
                _lock.unlock();
            }
        }
        return result;
    }

    @Override
    public final void stop() {
        _lock.lock();
        try {
            _running = false;
            _condition.signal();
        } finally {
            _lock.unlock();
        }
    }

    @Override
    public final void waitQueueEmpty() {
        // Polls every 200 ms; interrupts are swallowed and waiting continues.
        while (!isQueueEmpty() || isWorking()) {
            try {
                Thread.sleep(200);
            } catch (final InterruptedException e) {
                // none
            }
        }
    }

}
