/*
 * Holds one key and value pair as a Map.Entry that callers can read but not change; setValue
 * always throws.
 */
package collada;

import java.util.Map;

/**
 * read-only entry returned by {@link SoftEntryIterator}
 */
final class ImmutableEntry implements Map.Entry {

    private Object key;
    private Object value;

    ImmutableEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    /**
     * Refusing writes keeps callers from changing a value through a copied pair.
     */
    @Override
    public final Object setValue(Object value) {
        throw new UnsupportedOperationException();
    }

}
