/*
 * Recycles objects last in, first out. release stores an object and doubles the array when it is
 * full. use returns the most recently stored object, or a new one from the factory when the pool
 * is empty.
 */
package com.ixledex.memory;

import java.util.Arrays;
import java.util.function.Supplier;

public final class ObjectPool<E extends Object> {
    private Object[] items;
    private int size;
    private final Supplier<E> factory;

    public ObjectPool(int initialLength, Supplier<E> factory) {
        this.items = new Object[initialLength];
        this.size = 0;
        this.factory = factory;
    }

    public final void release(E o) {
        final int length = items.length;
        if (size == length) {
            final Object[] set = new Object[length + length];
            System.arraycopy(items, 0, set, 0, size);
            items = set;
        }

        // With assertions enabled, releasing an object already stored, compared by identity,
        // fails.
        assert size == 0 || Arrays.asList(items).subList(0, size)
            .stream()
            .noneMatch(i -> isSameElement(o, i));

        items[size++] = o;
    }

    @SuppressWarnings("unchecked")
    public final E use() {
        if (size == 0)
            return factory.get();
        // Objects come back as they were released, with no reset.
        return (E) items[--size];
    }

    private static boolean isSameElement(Object e1, Object e2) { return e2 == e1; }
}
