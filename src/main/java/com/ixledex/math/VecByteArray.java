/*
 * Stores a fixed count of small byte vectors in one flat array, with element i taking
 * numComponents bytes starting at index i * numComponents. Elements are copied in and out through
 * caller arrays, compared in place, remapped into a new array, or blended between two other
 * arrays.
 */
package com.ixledex.math;

import java.util.Arrays;

public class VecByteArray {
    public final int numComponents;
    public final int length;
    private final byte[] data;

    public VecByteArray(int numComponents, int length) {
        this.numComponents = numComponents;
        this.length = length;
        data = new byte[length * numComponents];
    }

    /**
     * Wraps the given array without copying it, so writes through either reference are seen by
     * both. Length rounds down: 10 bytes with 3 components gives 3 elements.
     */
    public VecByteArray(int numComponents, byte[] data) {
        this.numComponents = numComponents;
        this.length = data.length / numComponents;
        this.data = data;
    }

    @Override
    public final VecByteArray clone() {
        final VecByteArray out = new VecByteArray(numComponents, length);
        System.arraycopy(data, 0, out.data, 0, out.data.length);
        return out;
    }

    /**
     * out must hold at least numComponents bytes; it is filled and returned so calls can be
     * chained.
     */
    public byte[] get(int by, byte[] out) {
        final int dst = by * numComponents;
        System.arraycopy(data, dst, out, 0, numComponents);
        return out;
    }

    public int indexHashCode(int by) {
        long h = 1;
        for (int i = by * numComponents, end = i + numComponents; i < end; ++i)
            h += 31L * h + Byte.hashCode(data[i]);
        return (int) (h ^ (h >> 32));
    }

    /**
     * When begin and end are the same object, the result is a copy of it. Otherwise each component
     * goes to float through Color4, is blended as b + (e - b) * delta and goes back, so delta 0
     * gives begin and 1 gives end. Iterates over begin.length elements.
     */
    public VecByteArray interpolate(VecByteArray begin, VecByteArray end, float delta) {
        if (begin == end) {
            if (this != begin)
                setElements(begin.data);
        } else {
            final byte[] beginElement = new byte[numComponents];
            final byte[] endElement = new byte[numComponents];
            for (int i = 0; i < begin.length; ++i) {
                begin.get(i, beginElement);
                end.get(i, endElement);
                for (int j = 0; j < numComponents; ++j) {
                    final float b = Color4.byteToFloat(beginElement[j]);
                    final float e = Color4.byteToFloat(endElement[j]);
                    beginElement[j] = Color4.floatToByte(b + (e - b) * delta);
                }
                set(i, beginElement);
            }
        }
        return this;
    }

    public boolean isIndexEquals(int p1, int p2) {
        p1 *= numComponents;
        p2 *= numComponents;
        boolean out = true;
        for (int i = 0; i < numComponents; ++i)
            out &= data[p1 + i] == data[p2 + i];
        return out;
    }

    /**
     * Source element i moves to slot map[i] of a new array of size elements, and a negative entry
     * drops it. Slots no source maps to stay zero. Example: map {2, -1, 0} with size 3 puts
     * element 0 at slot 2, drops element 1, moves element 2 to slot 0 and leaves slot 1 zero.
     */
    public final VecByteArray mapIndices(int[] map, int size) {
        final VecByteArray out = new VecByteArray(numComponents, size);
        for (int i = 0; i < length; ++i) {
            int dst = map[i];
            if (dst < 0) continue;
            System.arraycopy(data, i * numComponents, out.data, dst * numComponents, numComponents);
        }
        return out;
    }

    public final byte[] raw() { return data; }

    public void set(int to, byte[] source) {
        final int dst = to * numComponents;
        System.arraycopy(source, 0, data, dst, numComponents);
    }

    public void set(VecByteArray from, int fromElement, int toElement) {
        if (from.numComponents != numComponents) throw new IllegalArgumentException();
        System.arraycopy(from.data,
                fromElement * numComponents,
                data,
                toElement * numComponents,
                numComponents);
    }

    /**
     * Copies the rest of from, starting at fromElement, into this at toElement, limited to the
     * room left in this from toElement.
     */
    public void setElements(VecByteArray from, int fromElement, int toElement) {
        // Example: from.length 10, fromElement 4, this.length 8 and toElement 5 copy min(6, 3) = 3
        // elements.
        if (from.numComponents != numComponents) throw new IllegalArgumentException();
        System.arraycopy(from.data,
                fromElement * numComponents,
                data,
                toElement * numComponents,
                Math.min(from.length - fromElement, length - toElement) * numComponents);
    }

    /**
     * Writes values as consecutive elements from index 0. Each must hold numComponents bytes, and
     * elements past the iterable's count keep their old bytes.
     */
    public void setElements(Iterable<byte[]> values) {
        int i = 0;
        for (byte[] v : values) {
            final int dst = i * numComponents;
            System.arraycopy(v, 0, data, dst, numComponents);
            ++i;
        }
    }

    public void setElements(byte[] values) {
        System.arraycopy(values, 0, data, 0, length * numComponents);
    }

    public void setZero() {
        Arrays.fill(data, (byte) 0);
    }

    public void setZero(int by) {
        final int start = by * numComponents;
        final int end = start + numComponents;
        Arrays.fill(data, start, end, (byte) 0);
    }
}
