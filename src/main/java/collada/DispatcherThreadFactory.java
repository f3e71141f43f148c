/*
 * Creates daemon threads at normal priority and names each one with a counter that rises by one
 * per thread.
 */
package collada;

import java.util.concurrent.ThreadFactory;

final public class DispatcherThreadFactory implements ThreadFactory {
private int threadCount;

@Override
public final Thread
newThread(final Runnable r)
{
    // The post-increment gives the first thread the name DispatcherThread-0, then 1, and so on.
    Thread thread = new Thread(r, ("DispatcherThread-" + this.threadCount++));
    thread.setDaemon(true);
    thread.setPriority(Thread.NORM_PRIORITY);
    return thread;
}
}
