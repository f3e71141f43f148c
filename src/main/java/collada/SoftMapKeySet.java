/*
 * Shows a SoftHashMap's keys as a Set whose lookups, iteration and size are all passed to the map.
 */
package collada;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

public final class SoftMapKeySet extends AbstractSet {

    /**
     * Package-visible so SoftMapKeyIterator can reach the map.
     */
    final SoftHashMap map;

    public SoftMapKeySet(SoftHashMap map) {
        super();
        this.map = map;
    }

    @Override
    public final boolean contains(Object key) {
        // Asks the map directly instead of scanning the iterator.
        return (map.containsKey(key));
    }

    @Override
    public final Iterator iterator() {
        return new SoftMapKeyIterator(this);
    }

    @Override
    public final int size() {
        return map.size();
    }
}
