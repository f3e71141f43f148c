/*
 * Immutable pair that HistoryPanel.sortInTree uses to pass a parent version node and a target
 * history node down a tree walk. It also serves as a read-only Map.Entry.
 */
package ixledex.editor.gl.versioning.history;

import java.util.Map;
import java.util.Objects;

final class Tuple<T, U> implements Map.Entry<T, U>, Cloneable {

    public final T first;
    public final U second;

    public static <T, U> Tuple<T, U> of(T t, U u) {
        return new Tuple<>(t, u);
    }

    private Tuple(T first, U second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final Tuple<T, U> clone() {
        return of(first, second);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Accumulates in a long and folds the high 32 bits into the low ones. For element hashes 1
        // and 2, the value is 31*1+1=32, then 31*32+2=994, with no high bits, so 994 is returned.
        long result = 1;
        result = prime * result + first.hashCode();
        result = prime * result + second.hashCode();
        return (int) (result ^ (result >> 32));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public T getKey() {
        return first;
    }

    @Override
    public U getValue() {
        return second;
    }

    @Override
    public U setValue(U value) {
        // Entries are immutable, so setValue throws on every call.
        throw new UnsupportedOperationException();
    }
}
