package com.ixledex.threading;

/**
 * Interface of a queue of {@link Task}s.
 * 
 */
public interface IWorker {

    /**
     * Queues given {@link Task} and all its dependencies using {@link #queueWithoutDependencies(Task)}.
     */
    default void queue(Task<?> task) {
        // Dependencies are queued first, recursively, so they reach the worker before this task. A
        // dependency cycle between two other tasks would recurse without end.
        for (Task<?> dependency : task.getDependencies()) {
            queue(dependency);
        }

        // Tasks already Queued or Computing are skipped, since both workers reject them with an
        // exception.
        if (task.isComputing() == false) {
            queueWithoutDependencies(task);
        }
    }

    /**
     * Add given {@link Task} into this {@link IWorker}s queue.
     *
     * @return False if task is already in queue otherwise true.
     */
    boolean queueWithoutDependencies(Task<?> task);

    /**
     * Stops this {@link IWorker} and prevents it from running again.
     */
    void stop();

    /**
     * Pauses or resumes this {@link IWorker}.
     */
    void pause(boolean pause);

    /**
     * Waits, until the queue of this worker is empty.
     */
    void waitQueueEmpty();

    /**
     * @return True if queue is empty, otherwise false.
     */
    boolean isQueueEmpty();

    /**
     * @return How many tasks are in queue.
     */
    int getQueueSize();

    /**
     * @return True if this {@link IWorker} is currently working. (It can be in process of setting result into {@link Task})
     */
    boolean isWorking();
}
