/*
 * Shows a SoftHashMap as a Set of its entries, taking the iterator and size from the map itself.
 */
package collada;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

public final class SoftMapEntrySet extends AbstractSet {

    private SoftHashMap map;

    public SoftMapEntrySet(SoftHashMap map) {
        super();
        this.map = map;
    }

    @Override
    public final Iterator iterator() {
        // Iteration is handed entirely to the map's own iterator.
        return map.iterator();
    }

    @Override
    public final int size() {
        return map.size();
    }
}
