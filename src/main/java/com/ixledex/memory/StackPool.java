/*
 * Pairs a stack with a pool. alloc and free touch only the pool, and push, pop and peek touch only
 * the stack, so the caller decides when a popped object is freed.
 */
package com.ixledex.memory;

import com.ixledex.util.Array;

import java.util.function.Supplier;

public class StackPool<T extends Object> {
    private final Array<T> stack;
    private final ObjectPool<T> pool;

    public StackPool(Supplier<T> factory) {
        stack = new Array<>();
        pool = new ObjectPool<>(16, factory);
    }

    public final T alloc() { return pool.use(); } 

    public final void free(T obj) { if (obj != null) pool.release(obj); }

    public final boolean isEmpty() { return stack.isEmpty(); }

    public final T peek() { return peek(size() - 1); }

    /**
     * depth counts from the bottom, so 0 is the first pushed object.
     */
    public final T peek(int depth) { return stack.get(depth); }

    public final T pop() { return stack.removeLast(); }

    public final void push(T obj) { stack.add(obj); }

    public final void set(T obj) { stack.set(size() - 1, obj); }

    public final int size() { return stack.size(); }
}
