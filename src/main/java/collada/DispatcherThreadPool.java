/*
 * A thread pool that wakes one waiter on a worker dispatcher's condition around every task it
 * runs. Signalling happens under the dispatcher's lock, both before a task starts and after it
 * ends. Threads come from the supplied factory, and idle threads beyond the core size time out
 * after 900 units.
 */
package collada;

import com.ixledex.threading.WorkerDispatcher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final public class DispatcherThreadPool extends ThreadPoolExecutor {
private WorkerDispatcher dispatcher;

public
DispatcherThreadPool(WorkerDispatcher dispatcher, int corePoolSize, int maximumPoolSize, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory factory)
{
    // The keep-alive is 15 * 60 = 900 in the caller's unit, so with TimeUnit.SECONDS an idle
    // non-core thread lives for 15 minutes.
    super(corePoolSize, maximumPoolSize, 15 * 60, unit, workQueue, factory);
    this.dispatcher = dispatcher;
}

/**
 * Before and after every task, wakes one thread waiting on the dispatcher's condition; the lock
 * must be held to signal.
 */
@Override
protected final void
afterExecute(Runnable r, Throwable t)
{
    // Reuses the signalling in beforeExecute, which ignores its thread argument, so passing null
    // there is harmless.
    beforeExecute(null, r);
}

@Override
protected final void
beforeExecute(Thread t, Runnable r)
{
    WorkerDispatcher d = this.dispatcher;
    WorkerDispatcher.getLock(d).lock();
    try {
        WorkerDispatcher.getCondition(d).signal();
    } finally {
        // Unlocking in finally releases the lock even if signal throws, so later signals cannot
        // block on it.
        WorkerDispatcher.getLock(d).unlock();
    }
}
}
