/*
 * Turns the map's entry iterator into an iterator over keys.
 */
package collada;

import java.util.Iterator;
import java.util.Map;

final class SoftMapKeyIterator implements Iterator {

    private SoftMapKeySet keySet;
    private Iterator entryIterator;

    SoftMapKeyIterator(SoftMapKeySet keySet) {
        this.keySet = keySet;
        // Goes through the map's entry iterator, so each element is cast to Map.Entry.
        entryIterator = this.keySet.map.iterator();
    }

    @Override
    public final boolean hasNext() {
        return entryIterator.hasNext();
    }

    @Override
    public final Object next() {
        return ((Map.Entry) entryIterator.next()).getKey();
    }

    @Override
    public final void remove() {
        // Removal is passed to the entry iterator underneath.
        entryIterator.remove();
    }
}
