/*
 * Schedules data loading for octree nodes by id. queue adds an id unless it is already pending,
 * deferred or in flight. load drains the pending deque and resolves each id on the root. It sends
 * visible nodes as tasks to the worker from IxleDex.get() and holds back invisible ones for the
 * next call. A task checks visibility again before calling the load function.
 */
package com.ixledex.scene.octree;

import com.ixledex.IxleDex;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class OctreeLoader<T> {

    private final Octree<T> octree;
    private final OctreeLoaderFunction<T> loadFunction;
    private final AtomicInteger loadedCount;

    // octree ids that should be loaded
    private final ConcurrentLinkedDeque<Long> pendingQueue;
    // octree ids that are currently being loaded
    private final CopyOnWriteArraySet<Long> inFlight;
    // octree ids whose nodes are not visible, queued again after the current pass
    private final LinkedList<Long> deferred;

    public OctreeLoader(Octree<T> octree, OctreeLoaderFunction<T> loadFunction) {
        this.octree = octree;
        this.loadFunction = loadFunction;
        this.loadedCount = new AtomicInteger();
        this.pendingQueue = new ConcurrentLinkedDeque<>();
        this.inFlight = new CopyOnWriteArraySet<>();
        this.deferred = new LinkedList<>();
    }

    private Boolean runLoad(Octree<T> node, Task task) {

        // only load nodes that are still visible
        if(! node.isVisible()) {
            // queue again if node is not visible
            inFlight.remove(node.getId());
            queue(node);
        } else {
            // can load
            final int chunksBuilt = loadFunction.load(node);
            loadedCount.addAndGet(chunksBuilt);
        }

        inFlight.remove(node.getId());

        return true;
    }

    public void load() {

        deferred.clear();

        final IWorker worker = IxleDex.get().getWorker();

        while(!pendingQueue.isEmpty()) {

            // push and pop both use the head, so the most recently queued id loads first.
            final long id = pendingQueue.pop();

            inFlight.add(id);

            final Octree<T> node = octree.find(id);

            if(node == null) {
                inFlight.remove(id);
                continue;
            }

            if(node.isVisible()) {

                worker.queue(new Task<>(task -> {
                    return runLoad(node, task);
                }));

            } else {
                // Held outside pendingQueue until the drain ends; otherwise an invisible node
                // would be popped again and the loop would never finish.
                deferred.push(id);
                inFlight.remove(id);
            }

        }

        final int size = deferred.size();

        if(size > 0) {
            pendingQueue.addAll(deferred);
        }

        deferred.clear();
    }

    public void queue(Octree<T> node) {

        final Long id = node.getId();

        // The three checks keep one id from being scheduled twice; an id is accepted again once
        // its task or pass has removed it.
        if(!inFlight.contains(id) && !deferred.contains(id) && !pendingQueue.contains(id)) {
            pendingQueue.push(id);
        }

    }

    @FunctionalInterface
    public interface OctreeLoaderFunction<T> {

        /**
         * Loads the given node.
         *
         * @param node The node to load.
         * @return The number of loaded chunks.
         */
        int load(Octree<T> node);

    }

}
