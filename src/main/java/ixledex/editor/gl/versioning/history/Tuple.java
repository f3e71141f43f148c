package ixledex.editor.gl.versioning.history;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable pair; setValue always throws, clone returns a new pair with the same references.
 */
final class Tuple<T, U> implements Map.Entry<T, U>, Cloneable {

    public final T $1;
    public final U $2;

    public static <T, U> Tuple<T, U> of(T t, U u) {
        return new Tuple<>(t, u);
    }

    private Tuple(T first, U second) {
        this.$1 = first;
        this.$2 = second;
    }

    @Override
    public final Tuple<T, U> clone() {
        return of($1, $2);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Combined in a long then folded to int. hashCode throws on a null element, even though
        // equals accepts nulls.
        long result = 1;
        result = prime * result + $1.hashCode();
        result = prime * result + $2.hashCode();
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals($1, other.$1) && Objects.equals($2, other.$2);
    }

    @Override
    public T getKey() {
        return $1;
    }

    @Override
    public U getValue() {
        return $2;
    }

    @Override
    public U setValue(U value) {
        throw new UnsupportedOperationException();
    }
}
