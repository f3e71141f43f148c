/*
 * Adapts a worker queue to Runnable: run() calls the queue's internalRun once.
 */
package collada;

import com.ixledex.threading.WorkerQueue;

final public class WorkerQueueRunnable implements Runnable {
private WorkerQueue queue;

public
WorkerQueueRunnable(WorkerQueue queue)
{
    this.queue = queue;
}

@Override
public final void
run()
{
    queue.internalRun();
}
}
