package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task.TaskState;

import java.util.concurrent.CopyOnWriteArraySet;

import collada.WorkerQueueRunnable;

/**
 * {@link IWorker} to execute and compute {@link Task}s on a single worker thread.
 * 
 */
public final class WorkerQueue implements IWorker {

    private static int instanceCount;

    private final Thread _thread;

    private volatile boolean _paused;
    private volatile boolean _working;
    private volatile boolean _running = true;

    private final CopyOnWriteArraySet<Task<?>> _tasks = new CopyOnWriteArraySet<>();

    /**
     * Creates a default {@link WorkerQueue}.
     */
    public WorkerQueue() {
        // The counter is not synchronized; concurrent construction can repeat names.
        this("WorkerQueue-" + ++instanceCount);
    }

    public WorkerQueue(final String name) {
        this(name, Thread.NORM_PRIORITY);
    }

    /**
     * Creates a {@link WorkerQueue}.
     * @param priority
     * Priority of the {@link WorkerQueue}'s thread.
     */
    public WorkerQueue(final String name, final int priority) {
        _thread = new Thread(new WorkerQueueRunnable(this), name);
        _thread.setDaemon(true);
        _thread.setPriority(priority);
        _thread.start();
    }

    @Override
    protected final void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    @Override
    public final int getQueueSize() {
        return _tasks.size();
    }

    /**
     * Executes queued tasks whose dependencies are ready on this worker's thread.<br>
     * Stops, when no tasks are queued and {@link #stop()} has been called.
     */
    public final void internalRun() {
        // After stop() the thread keeps running until queued tasks are drained.
        while (_running || !_tasks.isEmpty()) {
            int numTasks = 0;
            // Iterates a snapshot, so removing tasks inside the loop is allowed and tasks added
            // meanwhile wait for the next pass.
            for (final Task<?> task : _tasks) {
                if (_paused) {
                    break;
                }
                if (task.isDependenciesReady()) {
                    // Removed before running, so getQueueSize() excludes the running task while
                    // isWorking() covers it.
                    _tasks.remove(task);
                    _working = true;
                    try {
                        task.run();
                    } catch (final Throwable e) {
                        Log.printStack(e);
                    }
                    _working = false;
                    synchronized (task) {
                        // Wakes threads that wait on the task's monitor for its completion.
                        task.notifyAll();
                        numTasks++;
                    }
                }
            }
            // Tasks that are all blocked by dependencies make the thread spin with yields, as
            // nothing notifies on dependency completion.
            if (numTasks == 0 && !_tasks.isEmpty() && !_paused) {
                ParserUtils.yield();
            }
            synchronized (_thread) {
                // Sleeps only when idle or paused; adding a task, pausing and stopping all notify
                // on this monitor.
                if (_running && (_paused || _tasks.isEmpty())) {
                    try {
                        _thread.wait();
                    } catch (final InterruptedException e) {
                        // none
                    }
                }
            }
        }
    }

    @Override
    public final boolean isQueueEmpty() {
        return _tasks.isEmpty();
    }

    @Override
    public final boolean isWorking() {
        return _working;
    }

    @Override
    public final void pause(final boolean pause) {
        synchronized (_thread) {
            _paused = pause;
            _thread.notifyAll();
        }
    }

    @Override
    public final boolean queueWithoutDependencies(final Task<?> task) {
        if (!_running) {
            throw new IllegalStateException("Not running");
        }
        if (task.isComputing()) {
            throw new IllegalArgumentException("Task is already computing");
        }
        // Marked Queued before it is added, so the worker cannot finish it first and leave it
        // Queued. The set ignores a task that is already present and returns false.
        task.setState(TaskState.Queued);
        final boolean result = _tasks.add(task);
        if (result) {
            synchronized (_thread) {
                _thread.notifyAll();
            }
        }
        return result;
    }

    @Override
    public final void stop() {
        synchronized (_thread) {
            _running = false;
            _thread.notifyAll();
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
