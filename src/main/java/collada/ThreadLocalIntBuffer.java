/*
 * Gives each thread its own one-int buffer, allocated on first use.
 */
package collada;

import com.ixledex.memory.BufferAllocator;

final class ThreadLocalIntBuffer extends ThreadLocal
{
    @Override
    protected final Object initialValue()
    {
        return BufferAllocator.newIntBuffer(1);
    }
}
