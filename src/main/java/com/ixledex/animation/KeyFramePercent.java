package com.ixledex.animation;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;

import java.util.Arrays;

/**
 * Keyframe which stores its Percent values as a float array.
 */
public final class KeyFramePercent extends KeyFrame<Percent>
{
    /**
     * Creates a keyframe to keep a minimal key structure.
     */
    public KeyFramePercent() {
        // Capacity 1 for the same doubling reason as the base class.
        this(1);
    }

    /**
     * Creates a keyframe with a selected capacity.
     *
     * @param capacity : you can force a preliminary capacity for this keyframe to allocate memory.<br>If <em>keys_insertElementAt()</em> required more elements, for bigger memory will be allocated.
     */
    public KeyFramePercent(final int capacity) {
        super(capacity);
    }

    /**
     * Initializes this components with parameter values.
     *
     * @param size_ : number of keys.
     *
     * @param ctimes_ : keyframe times.
     *
     * @param cvalues_ : keyframe percent values.
     */
    protected KeyFramePercent(final int size_, final float[] ctimes_, final float[] cvalues_) {
        // The float array is adopted directly, not copied.
        super(size_, ctimes_, cvalues_);
    }

    /**
     * Adds a new keydata at the end of the array of keys.
     *
     * @param time : the time.
     *
     * @param value : the percent value to set at the searched time.
     */
    @Override
    protected final boolean keys_add(final float time, final Percent value) {
        this.keys_ensureCapacity(size + 1);

        this.times[size] = time;
        ((float[])this.values)[size] = value.get();
        size++;

        return true;
    }

    /**
     * Removes all keys from the keyframe.
     */
    @Override
    protected final void keys_clear() {
        Arrays.fill(this.times, 0);
        Arrays.fill((float[])this.values, 0);
        this.size = 0;
    }

    /**
     * Creates a new keyframe with a copy of the times and values stored in this keyframe.
     */
    @Override
    protected final KeyFrame<Percent> keys_clone() {
        final float[] cTimes = new float[this.size];
        final float[] cValues = new float[this.size];

        System.arraycopy(this.times, 0, cTimes, 0, this.size);
        // A real copy of primitive floats, so the clone shares nothing.
        System.arraycopy(this.values, 0, cValues, 0, this.size);

        return new KeyFramePercent(this.size, cTimes, cValues);
    }

    /**
     * Ensures that this feature can store at least the <em>capacity</em> minimum keys without re-allocation of elements.
     *
     * @param capacity : minimum capacity to have to store key.
     */
    @Override
    protected final void keys_ensureCapacity(final int capacity) {
        // Same growth rule as the base class, but values is a float[].
        if (capacity < this.times.length) {
            return;
        }

        final int bestCapacity = MathFunc.max(this.times.length * 2, capacity);
        final float[] ctimes_ = new float[bestCapacity];
        final float[] cvalues_ = new float[bestCapacity];

        System.arraycopy(this.times, 0, ctimes_, 0, this.size);
        System.arraycopy(this.values, 0, cvalues_, 0, this.size);

        this.times = ctimes_;
        this.values = cvalues_;
    }

    /**
     * Returns 'KeyData' object at the searched index.
     *
     * @param index : index to have the corresponding data.
     */
    @Override
    public final KeyData<Percent> keys_get(final int index){
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // A new Percent each call; changing it does not alter the stored value.
        return new KeyData<>(this.times[index], new Percent(((float[]) this.values)[index]));
    }

    /**
     * Gets time value using an index time.
     *
     * @param index : index of searched time.
     */
    @Override
    protected final float keys_get_time(final int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.times[index];
    }

    /**
     * Gets value using an index time.
     *
     * @param index : index of searched time.
     */
    @Override
    protected final Percent keys_get_value(final int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // New Percent, so interpolation results written into it never reach the keyframe.
        return new Percent(((float[]) this.values)[index]);
    }

    /**
     * Initializes the keys with a default capacity.
     *
     * @param capacity : the capacity of keys to allocate.
     */
    @Override
    protected final void keys_init(final int capacity){
        this.times = new float[capacity];
        this.values = new float[capacity];
        this.size = 0;
    }

    /**
     * Inserts a key (time + data) at a selected index.
     *
     * @param time : the time.
     *
     * @param value : the value.
     *
     * @param index : the index of this time.
     */
    @Override
    protected final void keys_insertElementAt(final float time, final Percent value, final int index) {
        if ((index < 0) || (index > this.size)) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        this.keys_ensureCapacity(this.size + 1);

        if (this.size != index) {
            System.arraycopy(this.times, index, this.times, index + 1, this.size - index);
            // Overlapping arraycopy on float[] shifts correctly.
            System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
        }

        this.times[index] = time;
        ((float[]) this.values)[index] = value.get();

        this.size++;
    }

    /**
     * Removes an index time into the keys.
     */
    @Override
    public final KeyData<Percent> keys_remove(final int index){
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        final float fRet = this.times[index];
        final Percent value = new Percent(((float[])this.values)[index]);

        final int windowSize = this.size - index - 1;
        if (windowSize > 0) {
            System.arraycopy(this.times, index + 1, this.times, index, windowSize);
            System.arraycopy(this.values, index + 1, this.values, index, windowSize);
        }
        this.size--;

        this.times[this.size] = 0;
        ((float[])this.values)[this.size] = 0;

        return new KeyData<>(fRet, value);
    }

    /**
     * @param toRemove : the boolean array with TRUE value for key to be removed and as key index to keep current nominal value.
     *
     * @param nRemove : the number of keyframe to be removed.
     */
    @Override
    protected final void keys_removeBulk(final boolean[] toRemove, final int nRemove){
        int i, out;

        if (this.optiRemoveBulk(nRemove)) {
            if (toRemove.length != this.size) {
                throw new IllegalArgumentException();
            }

            // Values are compacted into a new array of the times capacity, which replaces the old one
            // below, while times are compacted in place.
            final float[] cValues = (float[]) this.values;
            final float[] oValues = new float[this.times.length];
            int removed = 0;

            // Copy kept values
            out = 0;
            for (i = 0; i < this.size; i++) {
                if (toRemove[i]) {
                    removed++;
                } else {
                    this.times[out] = this.times[i];
                    oValues[out] = cValues[i];
                    out++;
                }
            }

            // Reset free elements.
            while (out < this.size) {
                this.times[out] = 0;
                out++;
            }

            // Values and size of keyframe.
            this.values = oValues;
            this.size -= removed;

        } else {
            // Few keys to remove: remove them one by one.
            for (i = toRemove.length - 1; i >= 0; i--) {
                // Backwards so remaining indexes do not shift.
                if (toRemove[i]) {
                    this.removeIndex(i);
                }
            }
        }
    }

    /**
     * Sets a keyframe with theses objects.
     *
     * @param frame : the keyframe to be copied.
     */
    @Override
    protected final void keys_set(final KeyFrame<Percent> frame){
        this.times = new float[frame.size];
        this.values = new float[frame.size];

        // Same class: raw float copy. Otherwise each key goes through keys_get/keys_add so any
        // value layout is converted to floats.
        if (this.getClass() == frame.getClass()) {
            this.size = frame.size;

            System.arraycopy(frame.times, 0, this.times, 0, frame.size);
            System.arraycopy(frame.values, 0, this.values, 0, frame.size);
        } else {
            // keys_add increments size from zero as keys are copied.
            this.size = 0;

            for (int i = 0; i < frame.size; i++) {
                final KeyData<Percent> key = frame.keys_get(i);
                this.keys_add(key.time, key.value);
            }
        }
    }

    /**
     * Directly sets time at an index time.
     *
     * @param index : set at index searched.
     *
     * @param cTime : new time value to set at the index.
     *
     * @param value : new data value to change.
     */
    @Override
    protected final boolean keys_set(final int index, final float cTime, final Percent value) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        this.times[index] = cTime;
        ((float[]) this.values)[index] = value.get();

        return true;
    }

    /**
     * Creates a keyframe from a selected sub-range from an input keyframe.
     *
     * @param start : start index to keep in this keyframe, included.
     *
     * @param end : end index to keep in this keyframe, included.
     *
     * @return the new sub-keyframe.
     */
    @Override
    protected final KeyFramePercent keys_subRange(final int start, final int end) {
        final KeyFramePercent subAnim = new KeyFramePercent(end - start + 1);

        for (int i = start; i <= end; i++) {
            final KeyData<Percent> key = this.getIndex(i);
            // Insert in ascending order appends each key, keeping the source order.
            subAnim.insert(key.time, key.value);
        }

        return subAnim;
    }

    /**
     * Reduces it's capacity to the minimal key array.
     */
    @Override
    protected final void keys_trimToSize() {
        final int initialCapacity = this.times.length;
        // Trims both arrays together so times.length keeps matching the value capacity.
        if (this.size < initialCapacity) {
            final float[] ctimes_ = new float[this.size];
            final float[] cvalues_ = new float[this.size];
            System.arraycopy(this.times, 0, ctimes_, 0, this.size);
            System.arraycopy(this.values, 0, cvalues_, 0, this.size);

            this.times = ctimes_;
            this.values = cvalues_;
        }
    }
}
