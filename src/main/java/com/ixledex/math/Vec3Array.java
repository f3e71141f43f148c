/*
 * Keeps a sequence of 3D vectors packed in one flat float array, element i at slots 3i, 3i+1 and
 * 3i+2, and offers per-element and whole-array arithmetic, copying, matrix transforms and index
 * remapping on it. Vec3 objects act only as carriers for reads and writes; none is kept by the
 * array. Mapper runs every element through a HashVec3 and records the index it returns, keeping no
 * map when that count equals the length. Builder fills a growable buffer from
 * AbstractFloatBuilder, set up with a stride of 3 and a Vec3Array constructor reference.
 */
package com.ixledex.math;

import com.ixledex.io.log.Check;
import com.ixledex.model.util.HashVec3;

import java.util.Arrays;

public final class Vec3Array implements IndexedData<Vec3>, Cloneable {

	/**
	 * Data array with vertices elements.
	 */
    private final float[] data;

    /**
     * Length of array.
     */
    public final int length;

    public Vec3Array(final int length) {
        this.length = length;
        data = new float[length * 3];
    }

    /**
     * The given array becomes the storage itself, so later writes through this object and through
     * the caller's array affect each other; 9 floats give 3 elements, while 10 are rejected.
     */
    public Vec3Array(final float[] array) {
        if (array.length % 3 != 0) throw new IllegalArgumentException();

        this.length = array.length / 3;
        data = array;
    }

    public final void add(final int index, final Vec3 value) {
        int base = index * 3;

        data[base] += value.x;
        data[base + 1] += value.y;
        data[base + 2] += value.z;
    }

    /**
     * The same offset goes to every element, e.g. adding (1,0,0) shifts each x by 1 and leaves y
     * and z alone.
     */
    public final void add(final Vec3 value) {
        final float x = value.x,
                y = value.y,
                z = value.z;

        for (int i = 0; i < length; i++) {
            int base = i * 3;

            data[base] = data[base] + x;
            data[base + 1] = data[base + 1] + y;
            data[base + 2] = data[base + 2] + z;
        }
    }

    /**
     * Computes this_new[i] = this[i] + k_scale * other[i]
     *
     * @param other right opperand
     * @param kScale scale factor
     */
    public final void addScale(final Vec3Array other, float kScale) {
        // The loop runs over this array's length and reads other at the same slots, so other needs
        // at least as many elements; there is no length check here.
        for (int i = 0; i < length; i++) {
            int base = i * 3;

            this.data[base] = this.data[base] + other.data[base] * kScale;
            this.data[base + 1] = this.data[base + 1] + other.data[base + 1] * kScale;
            this.data[base + 2] = this.data[base + 2] + other.data[base + 2] * kScale;
        }
    }

    @Override
    public final Vec3Array clone() {
        // Unlike the float[] constructor, the copy gets its own buffer and shares no storage with
        // this array.
        Vec3Array vertices = new Vec3Array(length);
        System.arraycopy(data, 0, vertices.data, 0, data.length);
        return vertices;
    }

    @Override
    public final Vec3 get(final int index, final Vec3 value) {
        final int base = index * 3;

        value.x = data[base];
        value.y = data[base + 1];
        value.z = data[base + 2];

        return value;
    }

    public final float getX(final int index) {
        return data[(index * 3)];
    }

    public final float getY(final int index) {
        return data[(index * 3) + 1];
    }

    public final float getZ(final int index) {
        return data[(index * 3) + 2];
    }

    /**
     * Uses the same mixing as Vec3.hashCode, so an element and a Vec3 with the same components
     * hash alike.
     */
    public final int indexHashCode(final int index) {
        int prime = 31;
        long result = 1;


        result = result + prime * result + Float.floatToIntBits(data[index * 3]);
        result = result + prime * result + Float.floatToIntBits(data[(index * 3) + 1]);
        result = result + prime * result + Float.floatToIntBits(data[(index * 3) + 2]);
        return (int) (result ^ (result >> 32));
    }

    /**
     * When both sources are one object, interpolating would only reproduce it, so its data are
     * copied unless this is that object. Otherwise each pair is read into two new vectors and
     * Vec3.interpolate writes the result into i: alpha 0 gives v0's element, 1 gives v1's, else v0
     * + (v1 - v0) * alpha, e.g. 0 to 4 at 0.25 gives 1. The loop uses v0.length, so v1 and this
     * need at least that many elements.
     */
    public final Vec3Array interpolate(final Vec3Array v0, final Vec3Array v1, float alpha, boolean unit) {
        if (v0 == v1) {
            if (this != v0)
                setElements(v0.data);
        } else {
            Vec3 t, i= new Vec3(), b = new Vec3();
            for (int index = 0; index < v0.length; ++index) {
                v0.get(index, i);
                v1.get(index, b);
                t = i.interpolate(i, b, alpha);
                // Vec3.normalize leaves a zero result unchanged.
                if (unit) t.normalize();
                set(index, t);
            }
        }
        return this;
    }

    /**
     * Components are compared with ==, so 0.0 and -0.0 count as equal and a NaN component never
     * matches.
     */
    public final boolean isIndexEquals(final int i, int j) {
        int ii = i * 3;
        int jj = j * 3;
        return (data[ii] == data[jj]) && (data[ii + 1] == data[jj + 1]) && (data[ii + 2] == data[jj + 2]);
    }

    /**
     * Element i goes to slot mapIndices[i] of a new array of newLength; a negative entry drops it,
     * slots nothing maps to stay zero, and when several elements map to one slot the last one
     * wins. mapIndices needs at least length entries.
     */
    public final Vec3Array mapIndices(final int[] mapIndices, final int newLength) {
        Vec3Array result = new Vec3Array(newLength);
        for (int i = 0; i < length; ++i) {
            final int mapIndex = mapIndices[i];
            if (mapIndex >= 0) {
                final int ii = i * 3;
                final int jj = mapIndex * 3;

                final float x = this.data[ii];
                final float y = this.data[ii + 1];
                final float z = this.data[ii + 2];

                result.data[jj] = x;
                result.data[jj + 1] = y;
                result.data[jj + 2] = z;
            }
        }
        return result;
    }

    /**
     * One vector is reused for every element: read, passed to m.multiply as both input and output,
     * optionally normalized, then written back to the same index.
     */
    public final void multiply(Mat4x4 m, boolean normalize) {
        Vec3 i = new Vec3();

        for (int index = 0; index < length; ++index) {
            get(index, i);
            m.multiply(i, i);
            if (normalize) i.normalize();
            set(index, i);
        }
    }

    public final void multiply(Vec3 factor) {
        final float k_x = factor.x;
        final float k_y = factor.y;
        final float k_z = factor.z;

        for (int i = 0; i < length; ++i) {
            final int base = i * 3;

            data[base] = data[base] * k_x;
            data[base + 1] = data[base + 1] * k_y;
            data[base + 2] = data[base + 2] * k_z;
        }
    }

    /**
     * A zero vector is skipped so no division by zero occurs; otherwise components are scaled by
     * 1/sqrt of the sum of squares, e.g. (3,0,4) becomes (0.6,0,0.8).
     */
    public final void normalize(final int i) {
        final int base = i * 3;
        final float x = data[base];
        final float y = data[base + 1];
        final float z = data[base + 2];

        float sqrtMag = x * x + y * y + z * z;
        if (sqrtMag != 0.0f) {
            final float k = 1.0f / MathFunc.sqrt(sqrtMag);
            data[base] = x * k;
            data[base + 1] = y * k;
            data[base + 2] = z * k;
        }

    }

    /**
     * Returns the backing array itself, so writes to it change this array directly.
     */
    public final float[] raw() {
        return data;
    }

    public final void set(final int index, float x, float y, float z) {
        int i = index * 3;
        this.data[i] = x;
        this.data[i + 1] = y;
        this.data[i + 2] = z;
    }

    public final void set(final int index, final Vec3 value) {
        int i = index * 3;
        this.data[i] = value.x;
        this.data[i + 1] = value.y;
        this.data[i + 2] = value.z;
    }

    public final void set(final Vec3Array vertices, int srcOffset, int dstOffset) {
        final int srcN = srcOffset * 3;
        final int dstN = dstOffset * 3;

        final float vX = vertices.data[srcN];
        final float vY = vertices.data[srcN + 1];
        final float vZ = vertices.data[srcN + 2];

        this.data[dstN] = vX;
        this.data[dstN + 1] = vY;
        this.data[dstN + 2] = vZ;
    }

    /**
     * Example: this length 5, source length 4, beginIndex 1, factor 3 gives count = min(3, 2) = 2,
     * so source elements 1 and 2 land at 3 and 4. A negative count makes System.arraycopy throw.
     */
    public final void setElements(final Vec3Array array, int beginIndex, int factor) {
        // Copies the rest of array, starting from beginIndex, to element position factor,
        // limited to the room left in this array from factor.
        final int count = Math.min(array.length - beginIndex, length - factor);
        System.arraycopy(array.data, beginIndex * 3, data, factor * 3, count * 3);
    }

    /**
     * An iterable with more items than length throws once the fitting ones are written; fewer
     * items leave the remaining elements unchanged.
     */
    public final void setElements(final Iterable<Vec3> vertices) {
        int i = 0;
        for (Vec3 p : vertices) {
            int in = i * 3;

            data[in] = p.x;
            data[in + 1] = p.y;
            data[in + 2] = p.z;

            ++i;
        }
    }

    /**
     * Copies exactly length * 3 floats from the start of the source, which must hold at least that
     * many.
     */
    public final void setElements(final float[] array) {
        System.arraycopy(array, 0, this.data, 0, length * 3);

    }

    public final void setX(final int index, final float value) {
        data[(index * 3)] = value;
    }

    public final void setY(final int index, final float value) {
        data[(index * 3) + 1] = value;
    }

    public final void setZ(final int index, final float value) {
        data[(index * 3) + 2] = value;
    }

    public final void setZero() {
        Arrays.fill(data, 0);
    }

    public final void setZero(final int index) {
        int base = index * 3;

        data[base] = 0f;
        data[base + 1] = 0f;
        data[base + 2] = 0f;
    }

    /**
     * Computes this = this - v
     *
     * @param other right opperand
     */
    public final void subtract(final Vec3Array other) {
        if (this.length != other.length) throw new IllegalArgumentException();

        for (int i = 0; i < this.length; i++) {
            int base = i * 3;

            this.data[base] = this.data[base] - other.data[base];
            this.data[base + 1] = this.data[base + 1] - other.data[base + 1];
            this.data[base + 2] = this.data[base + 2] - other.data[base + 2];
        }
    }

    /**
     * Maps each (x, y, z) to (x, z, -y), a quarter turn about the x axis, e.g. (0,1,0) becomes
     * (0,0,-1).
     */
    public final void swapAxis() {
        for (int i = 0; i < length; ++i) {
            final int base = i * 3;

            final float y = data[base + 1];
            final float z = data[base + 2];

            data[base + 1] = z;
            data[base + 2] = -y;
        }
    }

    /**
     * Same read, transform in place, optional normalize and write-back pattern as multiply(Mat4x4,
     * boolean), but through the matrix's transform method.
     */
    public final void transform(Mat4x4 reverseTransform, boolean normalize) {
        Vec3 i = new Vec3();

        for (int index = 0; index < length; ++index) {
            get(index, i);
            reverseTransform.transform(i, i);
            if (normalize) i.normalize();
            set(index, i);
        }
    }

    public final static class Mapper {
        /**
         * Null means the identity mapping, which map answers by returning the index unchanged.
         */
        private final int[] indexMap;
        private final int size;

        private Mapper(int size) {
            this.indexMap = null;
            this.size = size;
        }

        /**
         * Each vector is added to a HashVec3 and the value it returns becomes that element's
         * entry; size is the HashVec3 size afterwards. When size equals length the array is
         * dropped, so map returns indices as they are.
         */
        public Mapper(final Vec3Array vertices) {
            Vec3 i= new Vec3();
            final int length = vertices.length;

            HashVec3 hashVertices = new HashVec3(length);

            int indexMap[] = new int[length];
            for (int index = 0; index < indexMap.length; ++index) {
                vertices.get(index, i);
                indexMap[index] = hashVertices.add(i);
            }

            size = hashVertices.size();

            this.indexMap = (length == size) ? null : indexMap;
        }

        /**
         * Builds an identity mapper of the given size without scanning any vertices.
         */
        public static Mapper noDuplicate(int size) {
            return new Mapper(size);
        }

        public final int getSize() {
            return size;
        }

        public final int map(final int index) {
            return indexMap != null ? indexMap[index] : index;
        }
    }

    public static class Builder extends AbstractFloatBuilder<Vec3Array> implements IndexedData<Vec3> {
        public Builder() {
            this(0);
        }

        public Builder(final int initialCapacity) {
            super(3, Vec3Array::new, initialCapacity);
        }

        /**
         * Capacity is ensured before writing; count counts elements, so the first free float slot
         * is count * 3.
         */
        public void add(float x, float y, float z) {
            ensureCapacity(count + 1);
            int index = count * 3;
            data[index] = x;
            data[index + 1] = y;
            data[index + 2] = z;
            count++;
        }

        public void add(final Vec3 values) {
            add(values.x, values.y, values.z);
        }

        /**
         * Copies only the other builder's filled part, array.count elements, not its spare
         * capacity.
         */
        public void add(final Builder array) {
            ensureCapacity(count + array.count);

            int index = count * 3;
            System.arraycopy(array.data, 0, data, index, array.count * 3);
            count += array.count;
        }

        public void add(final Vec3Array array) {
            int startIndex = count;
            ensureCapacity(count + array.length);
            int index = startIndex * 3;
            final int csize = array.length * 3;
            System.arraycopy(array.data, 0, data, index, csize);
            count += array.length;
        }

        @Override
        public Vec3 get(int i, final Vec3 out) {
            // Only elements already added can be read or changed; this check covers the upper
            // bound, not negative indices.
            Check.checkState(i < count);

            i *= 3;

            out.x = data[i];
            out.y = data[i + 1];
            out.z = data[i + 2];

            return out;
        }

        public void set(int i, final float x, final float y, final float z) {
            Check.checkState(i < count);
            i *= 3;
            data[i] = x;
            data[i + 1] = y;
            data[i + 2] = z;
        }
    }
}//class
