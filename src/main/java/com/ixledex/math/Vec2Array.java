/*
 * Stores a fixed number of 2D points packed into one float array as x, y pairs, element i at
 * offsets 2i and 2i + 1, which is why most methods shift the index left by one. Element reads and
 * writes go through caller-supplied Vec2 instances, so they allocate nothing, and raw() exposes
 * the backing array itself. Methods taking another array read its coords directly and leave
 * matching lengths to the caller, except subtract, which compares lengths and throws. The nested
 * Builder appends pairs on top of its superclass, passing it a stride of 2 and a constructor
 * reference.
 */
package com.ixledex.math;

import com.ixledex.io.log.Check;

import java.util.Arrays;

public final class Vec2Array implements IndexedData<Vec2>, Cloneable {
    public final int length;
    private final float[] coords;

    public Vec2Array(int length) {
        this.length = length;
        this.coords = new float[length << 1];
    }

    /**
     * Keeps the given array without copying, so writes through either reference are shared; an odd
     * length throws because it cannot hold whole pairs.
     */
    public Vec2Array(float[] coords) {
        if (coords.length % 2 != 0) {
            throw new IllegalArgumentException();
        } else {
            this.length = coords.length / 2;
            this.coords = coords;
        }
    }

    public final void add(int index, Vec2 vec) {
        index <<= 1;
        this.coords[index] += vec.x;
        this.coords[index + 1] += vec.y;
    }

    /**
     * Runs over this.length elements, so other must be at least as long.
     */
    public final void addScale(Vec2Array other, float scale) {
        for(int index = 0; index < this.length; ++index) {
            int offset = index << 1;
            this.coords[offset] += other.coords[offset] * scale;
            ++offset;
            this.coords[offset] += other.coords[offset] * scale;
        }

    }

    @Override
    public final Vec2Array clone() {
        Vec2Array copy = new Vec2Array(this.length);
        System.arraycopy(this.coords, 0, copy.coords, 0, this.coords.length);
        return copy;
    }

    @Override
    public final Vec2 get(int index, Vec2 out) {
        index <<= 1;
        out.x = this.coords[index];
        out.y = this.coords[index + 1];
        return out;
    }

    public final int indexHashCode(int index) {
        int offset = index << 1;
        // Same arithmetic as Vec2.hashCode, so an element hashes equal to a Vec2 with the same
        // components.
        long hash = (long)Float.floatToIntBits(this.coords[offset]) + 31L + 1L;
        hash += 31L * hash + (long)Float.floatToIntBits(this.coords[offset + 1]);
        return (int)(hash ^ hash >> 32);
    }

    /**
     * When from and to are the same object its values are copied straight across, or nothing
     * happens if this is that object too. Otherwise each element goes through Vec2.interpolate
     * using two temporaries per call; the loop runs to from.length, so to and this need at least
     * that many elements.
     */
    public final Vec2Array interpolate(Vec2Array from, Vec2Array to, float t) {
        if (from == to) {
            if (this != from) {
                this.setElements(from.coords);
            }
        } else {
            Vec2 fromVec = new Vec2();
            Vec2 toVec = new Vec2();

            for(int index = 0; index < from.length; ++index) {
                from.get(index, fromVec);
                to.get(index, toVec);
                // fromVec is both receiver and start point, which works because each component is
                // read before it is written.
                fromVec.interpolate(fromVec, toVec, t);
                this.set(index, fromVec);
            }
        }

        return this;
    }

    public final boolean isIndexEquals(int first, int second) {
        first <<= 1;
        second <<= 1;
        return this.coords[first] == this.coords[second] && this.coords[first + 1] == this.coords[second + 1];
    }

    /**
     * Element i moves to slot indexMap[i] of a new array; negative entries drop it, unmapped slots
     * stay (0, 0), and if two elements share a target the later one wins. Map {1, -1, 0} with
     * newLength 2 puts element 2 in slot 0 and element 0 in slot 1.
     */
    public final Vec2Array mapIndices(int[] indexMap, int newLength) {
        Vec2Array result = new Vec2Array(newLength);

        for(int index = 0; index < this.length; ++index) {
            int target = indexMap[index];
            if (target >= 0) {
                int from = index << 1;
                int to = target << 1;
                float x = this.coords[from];
                float y = this.coords[from + 1];
                result.coords[to] = x;
                result.coords[to + 1] = y;
            }
        }

        return result;
    }

    /**
     * The live backing array, so changes through it change this object.
     */
    public final float[] raw() {
        return this.coords;
    }

    public final void set(int index, Vec2 vec) {
        index <<= 1;
        this.coords[index] = vec.x;
        this.coords[index + 1] = vec.y;
    }

    public final void set(Vec2Array source, int sourceIndex, int targetIndex) {
        sourceIndex <<= 1;
        targetIndex <<= 1;
        this.coords[targetIndex] = source.coords[sourceIndex];
        this.coords[targetIndex + 1] = source.coords[sourceIndex + 1];
    }

    public final void setElements(Vec2Array source, int sourceIndex, int targetIndex) {
        // Copies the rest of source, starting at sourceIndex, limited to the room left in this
        // array from targetIndex.
        int count = Math.min(source.length - sourceIndex, this.length - targetIndex);
        // Example: a 5-long source from index 2 into a 4-long array at index 3 copies min(3, 1) =
        // 1 element.
        System.arraycopy(source.coords, sourceIndex << 1, this.coords, targetIndex << 1, count << 1);
    }

    /**
     * Writes in iteration order from element 0; elements after the last vector keep their values,
     * and more vectors than length throws ArrayIndexOutOfBoundsException.
     */
    public final void setElements(Iterable<Vec2> vectors) {
        int index = 0;

        for(Vec2 vec : vectors) {
            int offset = index << 1;
            this.coords[offset] = vec.x;
            this.coords[offset + 1] = vec.y;
            ++index;
        }

    }

    public final void setElements(float[] values) {
        // Copies exactly 2 * length floats, so values must hold at least that many.
        System.arraycopy(values, 0, this.coords, 0, this.length << 1);
    }

    public final void setZero() {
        Arrays.fill(this.coords, 0.0F);
    }

    public final void setZero(int index) {
        index <<= 1;
        this.coords[index] = this.coords[index + 1] = 0.0F;
    }

    public final void subtract(Vec2Array other) {
        if (this.length != other.length) {
            throw new IllegalArgumentException();
        } else {
            for(int index = 0; index < this.length; ++index) {
                int offset = index << 1;
                this.coords[offset] -= other.coords[offset];
                ++offset;
                this.coords[offset] -= other.coords[offset];
            }

        }
    }

    /**
     * count is the number of pairs appended so far; each add passes the new total to
     * ensureCapacity before writing past the current end.
     */
    public static class Builder extends AbstractFloatBuilder<Vec2Array> implements IndexedData<Vec2> {
        public Builder() {
            this(0);
        }

        public Builder(int capacity) {
            super(2, Vec2Array::new, capacity);
        }

        public void add(float x, float y) {
            this.ensureCapacity(this.count + 1);
            int offset = this.count << 1;
            this.data[offset] = x;
            this.data[offset + 1] = y;
            ++this.count;
        }

        public void add(Vec2 vec) {
            this.add(vec.x, vec.y);
        }

        public void add(Builder other) {
            this.ensureCapacity(this.count + other.count);
            int offset = this.count << 1;
            System.arraycopy(other.data, 0, this.data, offset, other.count << 1);
            this.count += other.count;
        }

        public void add(Vec2Array array) {
            this.ensureCapacity(this.count + array.length);
            int offset = this.count << 1;
            // array.coords is private to Vec2Array but reachable here because Builder is nested in
            // it.
            System.arraycopy(array.coords, 0, this.data, offset, array.length << 1);
            this.count += array.length;
        }

        @Override
        public Vec2 get(int index, Vec2 out) {
            // The check compares only against count, the pairs added so far, not the allocated
            // size.
            Check.checkState(index < this.count);
            index <<= 1;
            out.x = this.data[index];
            out.y = this.data[index + 1];
            return out;
        }

        public void set(int index, float x, float y) {
            Check.checkState(index < this.count);
            index <<= 1;
            this.data[index] = x;
            this.data[index + 1] = y;
        }
    }
}
