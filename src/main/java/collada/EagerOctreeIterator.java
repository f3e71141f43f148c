/*
 * Collects, in the constructor, every octree node the filter accepts, walking breadth-first from
 * the root, and then hands them out one by one. A rejected node is dropped together with its whole
 * subtree. An accepted node's children are queued only when the filter leaves status.recursive
 * set. next pops from the same results array that the walk filled.
 */
package collada;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.TraversalStatus;
import com.ixledex.util.Array;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class EagerOctreeIterator<T> implements Iterator {
	private final Array<Octree<T>> results;

    public EagerOctreeIterator(Octree<T> tree, OctreeFilter<T> filter) {
    	results = new Array<Octree<T>>();
    	
        LinkedList<Octree<T>> stack = new LinkedList<Octree<T>>();
        TraversalStatus status = new TraversalStatus();
        // push onto the empty list, then removeFirst and addLast, make this a FIFO queue: for a
        // root with children A and B, the visit order is root, A, B, then A's children.
        stack.push(tree);
        
        while (!stack.isEmpty()) {
            Octree<T> curr = stack.removeFirst();

            // One status object is shared by all nodes, so it is reset before each filter call to
            // clear the previous node's recursive flag.
            status.reset();
            boolean filtered = filter.filter(curr, status);
            if (filtered) {
                continue;
            }
            
            results.push(curr);
            if (status.recursive) {
                for (int i = 0; i < curr.getMaxNumChilds(); i++) {
                    Octree<T> node = curr.getChild(i);
                    if (node != null) {
                        stack.addLast(node);
                    }
                }
            }
        }
    }

    @Override
    public final boolean hasNext() {
    	return !results.isEmpty();
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return results.pop();
    }
}
