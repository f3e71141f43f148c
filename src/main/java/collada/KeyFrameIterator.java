/*
 * Walks a KeyFrame's keys by position, returning each KeyData and allowing removal of the last one
 * returned.
 */
package collada;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class KeyFrameIterator implements Iterator {

    private KeyFrame keyFrame;
    private int cursor;
    /**
     * Index of the element last returned by next, or -1 when there is none to remove.
     */
    private int lastIndex;

    public KeyFrameIterator(KeyFrame keyFrame) {
        this.keyFrame = keyFrame;
        this.cursor = 0;
        this.lastIndex = -1;
    }

    @Override
    public final boolean hasNext() {

        return cursor != keyFrame.size;
    }

    @Override
    public final Object next() {
        final int i = cursor;
        if (i < 0 || i > keyFrame.size)
            throw new NoSuchElementException();
        KeyData data = keyFrame.keys_get(cursor);
        lastIndex = cursor++;
        return data;
    }


    @Override
    public final void remove() {
        if (lastIndex == -1) {
            throw new IllegalStateException();
        }
        if (lastIndex < 0 || lastIndex > keyFrame.size) {
            throw new ConcurrentModificationException();
        }
        keyFrame.keys_remove(lastIndex);
        // Stepping back keeps the element that slid into the removed slot from being skipped, and
        // resetting lastIndex makes a second remove throw IllegalStateException.
        if (lastIndex < cursor) {
            cursor = cursor - 1;
        }
        lastIndex = -1;
    }
}
