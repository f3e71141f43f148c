/*
 * Hands out views of a per-thread direct scratch buffer by bumping its position, so requests
 * usually allocate nothing. push and pop save and restore that position on a stack, so regions
 * taken between them become reusable after pop. rewind resets the position to zero. A region keeps
 * its contents only until the position moves back over it and a later request reuses those bytes.
 */
package com.ixledex.memory;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class BufferPool {
    /**
     * Holds one thread's scratch buffer and the positions saved by push.
     */
    static final class BufferState {
        ByteBuffer buffer;
        final Array<Integer> positions;

        {
            buffer = BufferAllocator.newByteBuffer(1024);
            positions = new Array<>();
        }

        public BufferState() {
        }

        /**
         * When fewer than length bytes remain, swaps in a new buffer of max(length, 64) + p bytes
         * and restores position p so saved positions still fit. Example: position 1000 and length
         * 100 give 1100 bytes. Views handed out earlier keep referring to the old buffer.
         */
        public final void ensureRemaining(int length) {
            if (buffer.remaining() < length) {
                final int p = buffer.position();
                buffer = BufferAllocator.newByteBuffer(MathFunc.max(length, 64) + p);
                ((Buffer) buffer).position(p);
            }
        }
    }

    private static final ThreadLocal<BufferState> threadState = ThreadLocal.withInitial(() -> BufferPool.createState());

    private BufferPool() {
    }

    private static BufferState createState() { return new BufferState(); }

    public static final int getMemoryUsage() {
        return threadState.get().buffer.capacity();
    }

    public static final void pop() {
        final BufferState m = threadState.get();
        if (m.positions.isEmpty()) throw new IllegalStateException();
        ((Buffer) m.buffer).position(m.positions.removeLast());
    }

    public static final void push() {
        final BufferState m = threadState.get();
        m.positions.add(m.buffer.position());
    }

    /**
     * Sets position to 0 and limit to capacity, making every region reusable; saved positions stay
     * on the stack.
     */
    public static final void rewind() {
        final BufferState m = threadState.get();        
        ((Buffer) m.buffer).clear();
        ((Buffer) m.buffer).rewind();
    }

    /**
     * Lowers the limit to position + capacity so slice covers exactly the requested bytes. It then
     * restores the limit and advances the position past the region. slice starts in big-endian
     * order, so native order is set again on the view.
     */
    public static final ByteBuffer useByteBuffer(int capacity) {
        final BufferState m = threadState.get();
        m.ensureRemaining(capacity);
        final int zone = m.buffer.position() + capacity;
        ((Buffer) m.buffer).limit(zone);
        final ByteBuffer out = m.buffer.slice();
        out.order(ByteOrder.nativeOrder());
        ((Buffer) m.buffer).limit(m.buffer.capacity());
        ((Buffer) m.buffer).position(zone);
        return out;
    }

    public static final DoubleBuffer useDoubleBuffer(int capacity) {
        final BufferState m = threadState.get();
        // Converts the element count to bytes at 8 per double; the view takes the pool buffer's
        // native byte order.
        capacity <<= 3;
        m.ensureRemaining(capacity);
        final int zone = m.buffer.position() + capacity;
        ((Buffer) m.buffer).limit(zone);
        final DoubleBuffer out = m.buffer.asDoubleBuffer();
        ((Buffer) m.buffer).limit(m.buffer.capacity());
        ((Buffer) m.buffer).position(zone);
        return out;
    }

    public static final FloatBuffer useFloatBuffer(int capacity) {
        final BufferState m = threadState.get();
        // Example: 10 floats become 40 bytes; at position 80 the view spans bytes 80 to 120 and
        // the position moves to 120.
        capacity <<= 2;
        m.ensureRemaining(capacity);
        final int zone = m.buffer.position() + capacity;
        ((Buffer) m.buffer).limit(zone);
        final FloatBuffer out = m.buffer.asFloatBuffer();
        ((Buffer) m.buffer).limit(m.buffer.capacity());
        ((Buffer) m.buffer).position(zone);
        return out;
    }

    public static final IntBuffer useIntBuffer(int capacity) {
        final BufferState m = threadState.get();
        capacity <<= 2;
        m.ensureRemaining(capacity);
        final int zone = m.buffer.position() + capacity;
        ((Buffer) m.buffer).limit(zone);
        final IntBuffer out = m.buffer.asIntBuffer();
        ((Buffer) m.buffer).limit(m.buffer.capacity());
        ((Buffer) m.buffer).position(zone);
        return out;
    }

    public static final ShortBuffer useShortBuffer(int capacity) {
        final BufferState m = threadState.get();
        capacity <<= 1;
        m.ensureRemaining(capacity);
        final int zone = m.buffer.position() + capacity;
        ((Buffer) m.buffer).limit(zone);
        final ShortBuffer out = m.buffer.asShortBuffer();
        ((Buffer) m.buffer).limit(m.buffer.capacity());
        ((Buffer) m.buffer).position(zone);
        return out;
    }

    /**
     * Limit is set before position because setting a position beyond the current limit throws. The
     * buffer itself is changed and returned.
     */
    public static ByteBuffer viewBufferElements(ByteBuffer buf, int offset, int length) {
        ((Buffer) buf).limit(offset + length);
        ((Buffer) buf).position(offset);
        return buf;
    }

    public static FloatBuffer viewBufferElements(FloatBuffer buf, int offset, int length) {
        ((Buffer) buf).limit(offset + length);
        ((Buffer) buf).position(offset);
        return buf;
    }

    public static IntBuffer viewBufferElements(IntBuffer buf, int offset, int length) {
        ((Buffer) buf).limit(offset + length);
        ((Buffer) buf).position(offset);
        return buf;
    }

    public static ShortBuffer viewBufferElements(ShortBuffer buf, int offset, int length) {
        ((Buffer) buf).limit(offset + length);
        ((Buffer) buf).position(offset);
        return buf;
    }

    /**
     * Copies the string's default-charset bytes into a pooled region and rewinds it so reading
     * starts at the first byte.
     */
    public static final ByteBuffer wrap(String data) {
        final byte[] arr = data.getBytes();
        final ByteBuffer out = BufferPool.useByteBuffer(arr.length);
        out.put(arr);
        ((Buffer) out).rewind();
        return out;
    }

    /**
     * Writes from buf's current position, then rewinds to 0, so buf needs room for data past that
     * position.
     */
    public static final FloatBuffer wrap(FloatBuffer buf, float[] data) {
        buf.put(data);
        ((Buffer) buf).rewind();
        return buf;
    }

    public static final FloatBuffer wrap(float[] data) {
        final FloatBuffer buf = BufferPool.useFloatBuffer(data.length);

        buf.put(data);
        ((Buffer) buf).rewind();

        return buf;
    }

    public static final IntBuffer wrap(int data) {
        final IntBuffer buf = BufferPool.useIntBuffer(1);
        buf.put(data);
        ((Buffer) buf).rewind();
        return buf;
    }

    public static final IntBuffer wrap(int[] data) {
        final IntBuffer buf = BufferPool.useIntBuffer(data.length);
        buf.put(data);
        ((Buffer) buf).rewind();
        return buf;
    }
}
