/*
 * Walks the tree depth-first in pre-order using an explicit stack, applying the filter the same
 * way: rejected nodes lose their subtree, and children are followed only when status.recursive is
 * set. hasNext pops until it holds one accepted node; next returns it and clears it.
 */
package collada;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.TraversalStatus;
import com.ixledex.util.Array;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class PreOrderOctreeIterator<T> implements Iterator {
    private Octree<T> next;
    
    private final OctreeFilter<T> filter;
    private final TraversalStatus status;
    private final Array<Octree<T>> stack;

    public PreOrderOctreeIterator(Octree<T> tree, OctreeFilter<T> filter) {
        this.filter = filter;

        status = new TraversalStatus();
        stack = new Array<Octree<T>>();
        stack.push(tree);
    }

    @Override
    public final boolean hasNext() {
        // The loop stops as soon as a node is held, so repeated hasNext calls keep the same node.
        while (next == null && !stack.isEmpty()) {
            Octree<T> curr = stack.pop();

            status.reset();
            boolean filtered = filter.filter(curr, status);
            if (filtered) {
                continue;
            }

            next = curr;
            
            // For a root with children only at slots 0 and 2, the order is root, then all of slot
            // 0's subtree, then slot 2.
            if (status.recursive) {
            	// push children in reverse so they are popped in index order
                for (int i = curr.getMaxNumChilds() - 1; i >= 0; i--) {
                    Octree<T> node = curr.getChild(i);
                    if (node != null) {
                        stack.push(node);
                    }
                }
            }
        }
        return next != null;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Octree<T> res = next;
        // Clearing next makes the following hasNext pop a new node.
        next = null;
        return res;
    }
}
