package com.ixledex.threading;

import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.util.Sets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An executable, synchronized function, that can observe other {@link Task}s dependencies,
 * and has its own result and exception.<br>
 */
public class Task<T> implements Comparable<Task<?>>, Runnable {

    /**
     * Lifecycle: Waiting, then Queued by a worker, Computing in run(), then Ready or Failed. get()
     * and getException() return the task to Waiting.
     */
    public enum TaskState {

        Waiting, Queued, Computing, Ready, Failed
    }

    @FunctionalInterface
    public interface TaskProcessor<T> {

        /**
         * Any Throwable thrown here is caught in run() and turns the task Failed.
         */
        T processTask(Task<T> self) throws Throwable;
    }

    /**
     * A task body that receives its task untyped; it runs as the task's processor.
     */
    public interface Callable<T> extends TaskProcessor<T> {

        T call(Task task) throws Throwable;

        @Override
        default T processTask(Task<T> self) throws Throwable {
            return call(self);
        }
    }

    @FunctionalInterface
    public interface StateChangeListener<T> {

        void onStateChange(final Task<T> task, final TaskState newState);
    }

    private final TaskProcessor<T> _taskProcessor;

    private final CopyOnWriteArraySet<StateChangeListener<T>> _stateChangeListeners;

    private final Set<Task<?>> _dependencies = Sets.concurrent();

    private volatile TaskState _state;
    private int _priority;
    private volatile T _result;
    private volatile Throwable _exception;
    private volatile boolean _invalidated;
    private volatile boolean _killed;

    /**
     * Creates a task whose body is {@link #execute_T()}, which the subclass overrides.
     */
    protected Task() {
        this(self -> self.execute_T());
    }

    public Task(final TaskProcessor<T> taskProcessor) {
        _taskProcessor = taskProcessor;

        _priority = 0;
        _result = null;
        _invalidated = false;
        _stateChangeListeners = new CopyOnWriteArraySet<StateChangeListener<T>>();
        reset();
    }

    /**
     * @throws IllegalArgumentException
     * If the given dependency is this task.
     * Use {@link #removeDependencies()} to reset list of dependencies.
     *
     * @return True, if dependency has been added.
     */
    public final boolean addDependency(final Task<?> newDependency) throws IllegalArgumentException {
        // Only direct self-dependency is rejected; longer cycles are not detected.
        Check.checkArgument(newDependency != this, "Cyclic dependency");
        return _dependencies.add(newDependency);
    }

    public final void addStateChangeListener(final StateChangeListener<T> listener) {
        _stateChangeListeners.add(listener);
    }

    @Override
    public int compareTo(final Task<?> o) {
        final int myPriority = getPriority();
        final int otherPriority = o.getPriority();

        // Arguments are swapped so higher priority sorts first; priorities 5 and 1 compare as -1,
        // placing the 5 at the head of a priority queue.
        return Integer.compare(otherPriority, myPriority);
    }

    /**
     * Consumes the result: the task drops back to Waiting and the stored result is cleared, so a
     * second call fails the state check.
     */
    public final synchronized T get() {
        Check.checkState(_state == TaskState.Ready, "Not ready");

        final T result = _result;
        setState(TaskState.Waiting);
        _result = null;
        return result;
    }

    public final Task<?>[] getDependencies() {
        final Task<?>[] array = new Task<?>[_dependencies.size()];
        _dependencies.toArray(array);
        return array;
    }

    /**
     * Like get(), this consumes the failure and returns the task to Waiting.
     */
    public final synchronized Throwable getException() {
        Check.checkState(_state == TaskState.Failed, "Not failed");
        final Throwable exception = _exception;
        setState(TaskState.Waiting);
        _exception = null;
        return exception;
    }

    public int getPriority() {
        return _priority;
    }

    /**
     * The body of a task made with {@link #Task()}; subclasses override it.
     */
    protected T execute_T() throws Throwable {
        throw new IllegalStateException("The task defines no body: " + getClass().getName());
    }

    public TaskState getState() {
        return _state;
    }

    public TaskProcessor<T> getTaskProcessor() {
        return _taskProcessor;
    }

    /**
     * When task is invalidated while computing, it is computed again.
     */
    public synchronized void invalidate() {
        _invalidated = true;
        onInvalidate();
    }

    public final boolean isComputing() {
        final TaskState state = _state;
        // Queued counts as computing so a task cannot be handed to a worker twice.
        return state == TaskState.Queued || state == TaskState.Computing;
    }

    /**
     * @return True, if all dependencies have ended, {@link #isReady()} or failed, and {@link #isDependenciesReady()}.
     */
    public final boolean isDependenciesReady() {
        // Checks recursively, so a ready dependency whose own dependency was consumed back to
        // Waiting still blocks this task. A failed dependency lets this task run and report it.
        if (_dependencies.isEmpty() == false) {
            for (final Task<?> dependency : _dependencies) {
                if ((dependency.isReady() == false && dependency.getState() != TaskState.Failed) || dependency.isDependenciesReady() == false) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isKilled() {
        return _killed;
    }

    public final boolean isReady() {
        return _state == TaskState.Ready;
    }

    /**
     * If task is already running, its state will be set to {@link TaskState#Waiting}. Its result or exception will get
     * ignored.
     */
    public void kill() {
        _killed = true;
    }

    /**
     * This does nothing. Can be overriden in subclasses.
     */
    public void onInvalidate() {

    }

    /**
     * Notifies that state of this task has changes. This does nothing. It can be implemented in subclasses.
     */
    public void onStateChange(final TaskState newState) {

    }

    /**
     * Unlike get(), leaves the state and result in place.
     */
    public final synchronized T peek() {
        Check.checkState(_state == TaskState.Ready, "Not ready");
        return _result;
    }

    public final void removeDependencies() {
        _dependencies.clear();
    }

    /**
     * @return
     * True, if a dependency has been removed.
     */
    public final boolean removeDependency(final Task<?> dependency) {
        return _dependencies.remove(dependency);
    }

    public final boolean removeStateChangeListener(final StateChangeListener<T> listener) {
        return _stateChangeListeners.remove(listener);
    }

    /**
     * A running task is only flagged as invalidated and recomputed; a queued task keeps its state
     * so the worker still owns it.
     */
    public final synchronized void reset() {
        final TaskState state = _state;
        if (state == TaskState.Computing) {
            invalidate();
        } else if (state != TaskState.Queued) {
            setState(TaskState.Waiting);
        }

        _result = null;
        _exception = null;
        _killed = false;
    }

    @Override
    public final void run() {
        // A Ready task is not recomputed, and a killed one is skipped; a killed queued one returns
        // to Waiting.
        if (begin()) {
            T result;
            Throwable error;
            // Loops while invalidate() was called during processing, so the stored result reflects
            // the latest invalidation. The flag is cleared before the next pass.
            do {
                error = null;
                try {
                    result = _taskProcessor.processTask(this);
                } catch (final Throwable e) {
                    Log.printStack(e);
                    result = null;
                    error = e;
                }
            } while (end(result, error) == false);
        }
    }

    /**
     * Starts a run, unless the task is Ready, killed or Computing already: a worker and a thread
     * that runs it in place (AsyncAsset.getSync) may both reach a queued task, which runs once.
     */
    private synchronized boolean begin() {
        if (isReady() || _killed || _state == TaskState.Computing) {
            if (_killed && _state == TaskState.Queued) {
                setState(TaskState.Waiting);
            }
            return false;
        }
        setState(TaskState.Computing);
        return true;
    }

    /**
     * Ends a run with its result or error, or returns false when invalidate() was called during
     * processing, to compute again. Synchronized as invalidate() is: an invalidation that comes
     * while the task is still Computing is not dropped between the check and the end state.
     */
    private synchronized boolean end(final T result, final Throwable error) {
        final boolean invalidated = _invalidated;
        _invalidated = false;
        if (invalidated && _killed == false) {
            return false;
        }

        final TaskState newState;

        // A kill discards both result and error.
        if (_killed) {
            newState = TaskState.Waiting;
        } else if (error == null) {
            _result = result;
            newState = TaskState.Ready;
        } else {
            _exception = error;
            newState = TaskState.Failed;
        }

        setState(newState);
        return true;
    }

    public void setPriority(final int priority) {
        _priority = priority;
    }

    protected final void setState(final TaskState newState) {
        // Listeners fire only on a real change, on the thread that changes the state, after the
        // subclass hook.
        if (_state != newState) {
            _state = newState;
            onStateChange(newState);
            if (_stateChangeListeners.isEmpty() == false) {
                for (final StateChangeListener<T> listener : _stateChangeListeners) {
                    listener.onStateChange(this, newState);
                }
            }
        }
    }
}
