/*
 * Tracks a group of tasks, each registered by queue(), until it finishes, so callers can block on
 * the whole group. Each tracked task gets this object as a state listener. onStateChange() drops a
 * task once it turns Ready or Failed, or goes back to Waiting after a kill. When the group becomes
 * empty, it wakes the threads blocked in waitQueueEmpty().
 */
package com.ixledex.threading;

import static com.ixledex.threading.Task.TaskState.Failed;
import static com.ixledex.threading.Task.TaskState.Ready;
import static com.ixledex.threading.Task.TaskState.Waiting;

import com.ixledex.io.log.Log;
import com.ixledex.threading.Task.StateChangeListener;
import com.ixledex.threading.Task.TaskState;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks a group of tasks until each turns Ready or Failed, or goes back to Waiting when killed,
 * so callers can wait for the whole group.
 */
public class TaskQueue<T> implements StateChangeListener<T> {

    /**
     * Holds the tasks still outstanding; worker threads remove entries through onStateChange()
     * while callers add them.
     */
    private final ConcurrentLinkedQueue<Task<T>> _queue = new ConcurrentLinkedQueue<>();
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _condition = _lock.newCondition();

    public final int getNumTasks() {
        return _queue.size();
    }

    public final boolean isComputing() {
        return _queue.isEmpty() == false;
    }

    @Override
    public final void onStateChange(final Task<T> task, final TaskState newState) {
        // A killed task that returns to Waiting also counts as done; otherwise waitQueueEmpty()
        // would never return for it.
        if (newState == Ready || newState == Failed || (newState == Waiting && task.isKilled())) {
            _queue.remove(task);
            if (isComputing() == false) {
                _lock.lock();
                try {
                    // signalAll() wakes every waiter once the group is empty.
                    _condition.signalAll();
                } finally {
                    _lock.unlock();
                }
            }
        }
    }

    public final void queue(final Task<T> task, final IWorker worker) {
        if (_queue.contains(task)) {
            return;
        }

        // The listener is registered before the worker gets the task, so its later finishing
        // reaches onStateChange().
        task.addStateChangeListener(this);

        _queue.offer(task);
        if (worker != null) {
            worker.queue(task);
        } else {
            // With no worker, nothing here runs the task, and an already finished task gets no
            // further state change, so it is untracked at once.
            final TaskState newState = task.getState();
            if (newState == Ready || newState == Failed) {
                _queue.remove(task);
            }
        }
    }

    public final void waitQueueEmpty() {
        while (isComputing()) {
            _lock.lock();
            try {
                // Rechecked under the lock that onStateChange() takes to signal, so an emptying
                // that happens after this check still wakes await().
                if (isComputing()) {
                    try {
                        // Waits until a task finishes: onStateChange(Task<T>, Ready)
                        _condition.await();
                    } catch (final InterruptedException e) {
                        // An interrupt is only logged; the outer loop checks again and keeps
                        // waiting while tasks remain.
                        Log.printStack(e);
                    }
                }
            } finally {
                _lock.unlock();
            }
        }
    }
}
