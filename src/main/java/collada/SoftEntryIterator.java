/*
 * Walks the internal map of a SoftHashMap and hands out only live entries as read-only pairs. Each
 * internal value is a SoftRef, and a cleared ref marks an entry to skip.
 */
package collada;

import com.ixledex.util.SoftHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class SoftEntryIterator implements Iterator {

    /**
     * Iterates the internal map's entries, whose values are SoftRef wrappers rather than the
     * stored objects.
     */
    private final Iterator entryIterator;
    /**
     * Entry found ahead by hasNext; null means nothing is buffered yet.
     */
    private Map.Entry nextEntry;
    private SoftHashMap map;

    public SoftEntryIterator(SoftHashMap map) {
        this.map = map;
        entryIterator = SoftHashMap.getInternalMap(this.map).entrySet().iterator();
    }

    @Override
    public final boolean hasNext() {
        // skip entries whose soft reference has been cleared
        while (nextEntry == null && entryIterator.hasNext()) {
            final Map.Entry entry = (Map.Entry) entryIterator.next();
            final SoftHashMap.SoftRef ref = (SoftHashMap.SoftRef) entry.getValue();
            // Reading the referent once and holding it in a local keeps the value from being
            // cleared between the null check and building the pair.
            final Object value = ref.get();
            if (value != null) {
                final Object key = entry.getKey();
                nextEntry = new ImmutableEntry(key, value);
            }
        }
        return nextEntry != null;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the buffer makes the next hasNext call fetch a fresh entry.
        final Map.Entry e = nextEntry;
        nextEntry = null;
        return e;
    }

    @Override
    public final void remove() {
        entryIterator.remove();
    }
}
