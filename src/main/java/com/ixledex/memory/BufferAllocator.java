/*
 * Creates direct buffers in native byte order and sizes typed buffers by multiplying the element
 * count by the byte-size constants. Also reads a range of a byte buffer as a string.
 */
package com.ixledex.memory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public class BufferAllocator {
    public static final int SIZEOF_BOOLEAN = 1;
    public static final int SIZEOF_BYTE = 1;
    public static final int SIZEOF_CHAR = 2;
    public static final int SIZEOF_DOUBLE = 8;
    public static final int SIZEOF_FLOAT = 4;
    public static final int SIZEOF_INT = 4;
    public static final int SIZEOF_LONG = 8;
    public static final int SIZEOF_SHORT = 2;

    public static final ByteBuffer newByteBuffer(int capacityBytes) {
        // Native order makes multibyte views store values in the platform's own layout;
        // allocateDirect zero-fills the memory.
        return ByteBuffer.allocateDirect(capacityBytes).order(ByteOrder.nativeOrder());
    }

    public static final CharBuffer newCharBuffer(int capacity) {
        return newByteBuffer(capacity * SIZEOF_CHAR).asCharBuffer();
    }

    public static final DoubleBuffer newDoubleBuffer(int capacity) {
        return BufferAllocator.newByteBuffer(capacity * SIZEOF_DOUBLE).asDoubleBuffer();
    }

    public static final FloatBuffer newFloatBuffer(int capacity) {
        // Example: capacity 16 allocates 64 bytes and returns a float view of 16 elements that
        // takes the byte buffer's native order.
        return BufferAllocator.newByteBuffer(capacity * SIZEOF_FLOAT).asFloatBuffer();
    }

    public static final IntBuffer newIntBuffer(int capacity) {
        return BufferAllocator.newByteBuffer(capacity * SIZEOF_INT).asIntBuffer();
    }

    public static final LongBuffer newLongBuffer(int capacity) {
        return BufferAllocator.newByteBuffer(capacity * SIZEOF_LONG).asLongBuffer();
    }

    public static final ShortBuffer newShortBuffer(int capacity) {
        return BufferAllocator.newByteBuffer(capacity * SIZEOF_SHORT).asShortBuffer();
    }

    /**
     * index is relative to the buffer's current position, which is restored afterwards so the
     * caller sees no change. The bytes become a string through the platform default charset.
     */
    public static final String toString(ByteBuffer buf, int index, int length) {
        final byte[] arr = new byte[length];
        final int pos = buf.position();
        ((Buffer) buf).position(pos + index);
        buf.get(arr, 0, length);
        ((Buffer) buf).position(pos);
        return new String(arr);
    }
}
