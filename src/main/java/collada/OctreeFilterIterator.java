/*
 * Walks the tree breadth-first, queuing the children of an accepted node only when the filter sets
 * status.recursive. hasNext advances only until one accepted node is held. next hands that node
 * over and clears it, so calling hasNext repeatedly does not skip nodes.
 */
package collada;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.TraversalStatus;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Lazily traverses the nodes of an Octree that are not rejected by the
 * specified {@link OctreeFilter}.
 */
public final class OctreeFilterIterator<T> implements Iterator {
    /**
     * Holds at most one accepted node that has not yet been returned; null means the walk must
     * advance.
     */
    private Octree<T> current;
    
    private final OctreeFilter<T> filter;
    
    private final TraversalStatus status;
    
    private final LinkedList<Octree<T>> stack;

    public OctreeFilterIterator(Octree<T> tree, OctreeFilter<T> filter) {
        this.filter = filter;

        status = new TraversalStatus();
        stack = new LinkedList<Octree<T>>();
        stack.push(tree);
    }

    @Override
    public final boolean hasNext() {

        // Ends either with a node in current or with an empty queue; rejected nodes are dropped
        // along with their subtrees.
        while (current == null) {
            if (stack.isEmpty()) {
                break;
            }

            Octree<T> curr = stack.removeFirst();

            // status is shared across all calls, so it is reset before each filter call.
            status.reset();
            boolean filtered = filter.filter(curr, status);
            
            if (filtered) {
                continue;
            }
            
            current = curr;
            if (status.recursive) {
                for (int i = 0; i < curr.getMaxNumChilds(); i++) {
                    Octree<T> node = curr.getChild(i);
                    if (node != null) {
                        // Children go to the tail, so every node at one depth comes out before its
                        // children.
                        stack.addLast(node);
                    }
                }
            }
        }

        return current != null;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Octree<T> p = current;
        current = null;
        return p;
    }
}
