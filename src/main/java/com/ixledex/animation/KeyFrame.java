package com.ixledex.animation;

import collada.KeyFrameIterator;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.util.IData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
 * Container for keyframe data compatible with any {@link IData} object.
 */
public class KeyFrame<T extends IData<T>> implements Iterable<KeyData<T>>,  Cloneable {
    /**
     * Key times, sorted ascending for the searches below; only the first size entries are
     * meaningful, the rest is spare capacity.
     */
    protected float[] times;
    /**
     * Object[] of T in this class, but subclasses store other layouts (float[] in KeyFramePercent,
     * a TransformArray in KeyFrameTransform), so every access goes through the keys_ methods that
     * know the layout.
     */
    protected Object values;
    /**
     * Number of used keys; always at most times.length.
     */
    public int size;

    /**
     * Compression rule for KeyFrames.
     */
    public interface ICompressorRule <T extends IData<T>> {
        /**
         * Returns true if this value can be compressed.
         *
         * @param original : source value from keyframes.
         *
         * @param interpolated: value to compare with, usually interpolated between the previous and next keyframe.
         */
        boolean isCompress(T original, T interpolated);
    }

    /**
     * Creates a keyframe to keep a minimal key structure.
     */
    public KeyFrame() {
        // Capacity 1 rather than 0 so keys_ensureCapacity can grow by doubling; a zero-length
        // array doubles to 0 and only grows because of the max with the requested capacity.
        this(1);
    }

    /**
     * Creates a keyframe with a selected capacity.
     *
     * @param capacity : you can force a preliminary capacity for this keyframe to allocate memory. If <em>keys_insertElementAt()</em> required more elements, for bigger memory will be allocated.
     */
    public KeyFrame(int capacity) {
        keys_init(capacity);
    }

    /**
     * Initializes this components with parameter values. (Time and values are not copied, they are used directly by the new object)
     *
     * @param size_ : size of the given keyframes <em>ctimes_</em> and <em>cvalues_</em> keys.
     *
     * @param ctimes_ : keyframe times.
     *
     * @param cvalues_ : keyframe values. This object doesn't check the data is really T !
     */
    protected KeyFrame(int size_, float[] ctimes_, Object cvalues_) {
        // Arrays are adopted, not copied: the caller must not keep modifying them, and times must
        // be at least size_ long.
        this.size = size_;
        this.times = ctimes_;
        this.values = cvalues_;
    }

    /**
     * @param marked : marked indexes.
     *
     * @param index : start index.
     *
     * @return next index without mark.
     */
    private static int nextUnmarked(int index, final boolean[] marked){
        // Returns marked.length when no unmarked index follows, so callers must check against size
        // before using the result.
        final int end = marked.length - 1;

        for (index++; index <= end && marked[index];) {
            index++;
        }

        return index;
    }

    /**
     * Compresses the keyframe by removing keys whose value the rule accepts as matching the interpolation between the surrounding unmarked keys.<br>
     * When only two keys remain, the last one is removed if the rule accepts it against the first one.
     *
     * @param rule : custom rule which is responsible to know if this state can be compressed. See documentation of custom rules from the object {@link KeyFrame.ICompressorRule ICompressorRule}.
     *
     * @return the number of keyframe has been compressed.
     */
    public int compress(final KeyFrame.ICompressorRule<T> rule){
        // Zero or one key has nothing between two neighbours to drop.
        if (this.size <= 1){
            return 0;
        }

        // status[i] true means key i is dropped; the searches below skip marked keys so neighbours
        // are always the surviving keys.
        final boolean[] status = new boolean[this.size];
        int prev, curr, next;
        KeyData<T> kfPrev, kfCurr, kfNext;
        float time;
        IData<T> value;
        int nCompressed = 0;

        // Each pass tests the middle key of a window of three unmarked keys: prev, curr, next.
        for (prev = 0; prev < this.size - 2; prev = nextUnmarked(prev, status)) {
            curr = nextUnmarked(prev, status);
            next = nextUnmarked(curr, status);
            // nextUnmarked returns size when nothing is left, so fewer than three unmarked keys
            // remain.
            if (next >= this.size) {
                break;
            }

            kfPrev = this.getIndex(prev);
            kfCurr = this.getIndex(curr);
            kfNext = this.getIndex(next);

            // Position of curr between its neighbours, e.g. times 0, 1, 4 give (1-0)/(4-0) = 0.25;
            // equal neighbour times would divide by zero.
            time = (kfCurr.time - kfPrev.time) / (kfNext.time - kfPrev.time);

            // Cloned so interpolate writes into a scratch value and never into the stored key.
            value = kfPrev.value.clone();
            value.interpolate(kfPrev.value, kfNext.value, time);

            // Raw cast only bypasses the generic check on KeyData's value type; the rule receives
            // the same objects.
            if (((KeyFrame.ICompressorRule) rule).isCompress(kfCurr.value, value)) {
                // Marked keys stay in place until the bulk removal at the end, so indexes used by
                // getIndex stay valid during the loop.
                status[curr] = true;
                nCompressed++;

                // Step back so the previous keys are checked again against the new neighbours.
                prev = MathFunc.max(-1, prevUnmarked(prevUnmarked(prev, status), status));
            }
        }

        // With exactly two survivors no middle key exists, so the rule compares them directly and
        // may drop the second, leaving a single constant key.
        if ((this.size - nCompressed) == 2) {
            prev = nextUnmarked(-1, status);
            next = nextUnmarked(prev, status);

            if (rule.isCompress(this.getValueAt(prev), this.getValueAt(next))) {
                status[next] = true;
                nCompressed++;
            }
        }

        if (nCompressed > 0) {
            // Marks are applied in one go; index order of kept keys is preserved.
            this.keys_removeBulk(status, nCompressed);
        }

        return nCompressed;
    }

    /**
     * @param marked : marked indexes.
     *
     * @param index : start index.
     *
     * @return previous index without mark. (-1 if there is no more unmarked previous index).
     */
    private static int prevUnmarked(int index, final boolean[] marked){
        // Returns -1 when every earlier index is marked or index is already 0.
        for (index--; index >= 0 && marked[index];) {
            index--;
        }

        return index;
    }

    /**
     * Reads a compressed animation keyframe.
     */
    public static final KeyFrame read(final IByteInputStream stream) throws IOException {
        // Leading byte is skipped; write always emits 0 here.
        stream.readByte();

        int size = stream.readInt();
        // A negative count would make the array sizes below throw a different exception; the
        // stream is rejected as malformed instead.
        if (size < 0) {
            throw new IOException();
        }
        // Times are read before the value type tag, matching the order in write.
        final float[] times = readFloatArray(stream, size);

        KeyFrame cstFrame;
        final int classType = stream.readInt();

        // Tags must match write: 0 Transform objects, 1 TransformArray, 2 Percent objects, 3 raw
        // floats.
        switch (classType) {
            case 0:
                // Starting at most READ_CHUNK elements means a huge declared size only allocates
                // memory as values really arrive from the stream.
                Object[] values = new Object[Math.min(size, READ_CHUNK)];
                for (int i = 0; i < size; i++) {
                    // Grows the array only when index i does not fit yet.
                    values = ensureLength(values, i, size);
                    values[i] = Transform.read(stream);
                }
                // The generic KeyFrame is returned raw, with the array adopted directly.
                cstFrame = new KeyFrame(size, times, values);
                break;
            case 1:
                TransformArray transforms = TransformArray.read(stream);
                cstFrame = new KeyFrameTransform(size, times, transforms);
                break;
            case 2:
                Object[] percents = new Object[Math.min(size, READ_CHUNK)];
                for (int i = 0; i < size; i++) {
                    percents = ensureLength(percents, i, size);
                    percents[i] = new Percent(stream.readFloat());
                }
                cstFrame = new KeyFrame(size, times, percents);
                break;
            case 3:
                final float[] floatValues = readFloatArray(stream, size);
                cstFrame = new KeyFramePercent(size, times, floatValues);
                break;
            default:
                throw new IOException();
        }

        return cstFrame;
    }

    /**
     * Number of elements allocated at once while reading arrays from a stream.
     */
    private static final int READ_CHUNK = 1024;

    /**
     * Reads <em>size</em> floats, growing the array as the data arrives.
     */
    private static float[] readFloatArray(final IByteInputStream stream, final int size) throws IOException {
        // For size 0 this is an empty array and the loop does not run.
        float[] data = new float[Math.min(size, READ_CHUNK)];
        int read = 0;
        while (read < size) {
            if (read == data.length) {
                // Doubles up to size; the long product avoids int overflow, e.g. 1024, 2048, 4096
                // until size is reached.
                data = Arrays.copyOf(data, (int) Math.min(size, 2L * data.length));
            }
            // Fills the whole current buffer, so each stream read is at most one chunk larger than
            // what was already received.
            final int count = data.length - read;
            stream.readFloats(data, read, count);
            read += count;
        }
        return data;
    }

    /**
     * Returns an array able to store the element at <em>index</em>, never larger than <em>size</em>.
     */
    private static Object[] ensureLength(final Object[] data, final int index, final int size) {
        if (index < data.length) {
            return data;
        }
        // Doubles, at least to 1 for an empty array, capped at size so the final array is exactly
        // size long.
        return Arrays.copyOf(data, (int) Math.min(size, Math.max(1L, 2L * data.length)));
    }

    /**
     * Writes a compressed animation keyframe.
     */
    public static final void write(final IByteOutputStream stream, final KeyFrame<?> frame, final Class<?> tType) throws IOException {
        // Placeholder byte skipped by read.
        stream.writeByte((byte) 0);

        int i = frame.size;
        stream.writeInt(i);
        // Only the used part of times is written; spare capacity never reaches the stream.
        stream.writeFloats(frame.times, 0, i);

        int classType;

        // Subclass layouts are checked first since their values are not an Object[]; tType is only
        // consulted for the generic class.
        if (frame.getClass() == KeyFrameTransform.class) {
            classType = 1;
        } else if (frame.getClass() == KeyFramePercent.class) {
            classType = 3;
        } else if (tType == Transform.class) {
            classType = 0;
        } else if (tType == Percent.class) {
            classType = 2;
        } else {
            // Value types other than Transform and Percent cannot be serialised.
            throw new IOException();
        }

        stream.writeInt(classType);

        switch (classType) {
            case 0:
                // Each value is cast, so a value of another type throws ClassCastException
                // mid-stream.
                final Object[] tValues = (Object[]) frame.values;
                for (i = 0; i < frame.size; i++) {
                    ((Transform) tValues[i]).write(stream);
                }
                break;
            case 1:
                ((TransformArray) frame.values).write(stream);
                break;
            case 2:
                final Object[] peValues = (Object[]) frame.values;
                for (i = 0; i < frame.size; i++) {
                    stream.writeFloat(((Percent) peValues[i]).get());
                }
                break;
            case 3:
                stream.writeFloats((float[]) frame.values, 0, frame.size);
                break;
        }
    }

    /**
     * Binary search algorithm to search in which times of the animation we are.
     *
     * @param time : the searched time in seconds.
     *
     * @return the index searched.
     */
    protected final int binarySearch(final float time) {
        // -1 signals no keys; callers that index with the result must check for it.
        if (this.size == 0) {
            return -1;
        }

        int low = 0;
        int index;
        int high = this.size - 1;

        while(true) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows int.
            index = (low + high) >>> 1;
            // Only low and high are left, i.e. adjacent or equal; the result is the last key whose
            // time is at or before time, or 0 when time precedes all keys.
            if (index == low) {
                if (this.times[high] <= time) {
                    return high;
                }
                return low;
            }

            final float timeStored = this.times[index];
            // Exact match returns at once; with duplicate times any of them may be returned.
            if (timeStored == time) {
                return index;
            }

            // low and high stay on keys bracketing time, with index never leaving [0, size-1].
            if (timeStored < time) {
                low = index;
            } else  {
                high = index;
            }
        }
    }

    /**
     * Removes all keys from the keyframe.
     */
    public final void clear() {
        this.keys_clear();
    }

    /**
     * Clones the keyframe.<br>
     * This gives you a new one exactly with the same values, but nothing is shared between the actual and the object returned by the function.
     *
     * @return the cloned keyframe.
     */
    @Override
    public final KeyFrame<T> clone() {
        // Subclasses override keys_clone to copy their own value layout.
        return this.keys_clone();
    }

    /**
     * Ensures that this feature can store at least the <em>capacity</em> minimum keys without re-allocation of elements.
     *
     * @param capacity : minimum capacity to have to store key.
     */
    protected void keys_ensureCapacity(final int capacity) {
        // Growth happens when capacity equals length, so there is always at least one spare slot
        // after insertion.
        if (capacity < this.times.length) {
            return;
        }

        // Doubling keeps repeated adds amortised constant; the requested capacity wins when
        // larger.
        final int bestCapacity = MathFunc.max(this.times.length * 2, capacity);
        final float[] ctimes_ = new float[bestCapacity];
        final Object[] cvalues_ = new Object[bestCapacity];

        System.arraycopy(this.times, 0, ctimes_, 0, this.size);
        // Only the first size entries are copied; this version assumes values is an Object[].
        System.arraycopy(this.values, 0, cvalues_, 0, this.size);

        this.times = ctimes_;
        this.values = cvalues_;
    }

    /**
     * Returns the end time value of the KeyFrame. If key count is 0, this function returns zero.
     */
    public final float getEndTime() {
        // Assumes sorted times, so the last used entry is the latest.
        return this.size == 0 ? 0 : this.times[this.size - 1];
    }

    /**
     * Returns data at the selected index.
     *
     * @param index : the searched index.
     *
     * @return the KeyData value found.
     */
    public final KeyData<T> getIndex(final int index) {
        return this.keys_get(index);
    }

    /**
     * Returns the value index found just after the <em>time</em> parameter.
     *
     * @param time : the searched time to have next keyframe time index after this value not included in keyframes.
     *
     * @return the index after this searched time.
     */
    public final int getKeyIndexAfter(final float time) {
        final int prevIndex = this.binarySearch(time);
        // null animation: no loop handling, just the key at or after time, clamped to the last
        // key.
        return this.nextSearch(prevIndex, time, null);
    }

    /**
     * Returns the value index found just before the <em>time</em> parameter.
     *
     * @param time : the searched time to have keyframe value index before to this value not included in keyframes.
     *
     * @return the index before this searched time.
     */
    public final int getKeyIndexBefore(final float time) {
        return this.binarySearch(time);
    }

    /**
     * Returns the lower and upper keys to be interpolated for the given time.
     *
     * @param range: object to return keys found and interpolation value.
     *
     * @param time : the actual time to animate.
     *
     * @return TRUE if keys found.
     */
    public final boolean getKeyRange(final KeyRange<T> range, final float time) {
        return this.findKeyRange(range, time, null);
    }

    /**
     * Returns the lower and upper keys to be interpolated for the given actual animation node.
     *
     * @param range: object to return keys found and interpolation value.
     *
     * @param node: the animation node to use.
     *
     * @return TRUE if keys found.
     */
    public final boolean getKeyRange (final KeyRange<T> range, final AnimNode node) {
        if (node != null) {
            // The node supplies both the time and the animation used for loop handling.
            return this.findKeyRange(range, (float) node.getCurrentTime(), node.getCurrentAnimation());
        }
        // Without a node, the keys at time zero are used.
        return this.findKeyRange(range, 0, null);
    }

    /**
     * Returns the start time value of the KeyFrame. If key count is 0, this function also returns zero.
     */
    public final float getStartTime() {
        // Assumes sorted times, so the first entry is the earliest.
        return this.size == 0 ? 0 : this.times[0];
    }

    /**
     * Returns 'T value' to interpolate the values with this information. The interpolation is between the first [KeyData] found by the index <em>start</em> and the second [KeyData] found with the index <em>end</em>.<br>
     * This function allows you to have simply the interpolating value TO perform manually animation in a specific case, but '*INDEX_START*' value must be lower than '*INDEX_END*' and '*TIME_TO_SAMPLE*' must be between the values of [KeyData] for both <em>start</em> and <em>end</em> indexes.
     *
     * @param start : index to have the "start" keyframe (interpolation beginning when ((start == end) value will be ZERO).
     *
     * @param end : index to have the "end" keyframe (an interpolation ending when value is ONE).
     *
     * @param time : the actual time in keyframe to use for this "T" computing.
     *
     * @param animation : animation to detect when time is past its end, and then to compute the value inside the loop duration.
     */
    protected final float getT(final int start, final int end, final float time, final Animation animation) {
        float t;
        // Past the animation end, t measures progress into the loop back to the start, e.g. end 2,
        // loopDuration 0.5, time 2.25 gives 0.5.
        if ((animation != null) && (time > animation.end)) {
                t = (time - animation.end) / animation.loopDuration;
        } else {
            float actualStart = this.keys_get_time(start);
            float actualEnd = this.keys_get_time(end);
            // Same key or equal times: avoids dividing by zero and yields the start value.
            if (actualStart == actualEnd) {
                t = 0;
            } else {
                // Clamps beyond the last key to the end value instead of extrapolating.
                if (time > actualEnd) {
                    t = 1;
                } else {
                    // Example: keys at 1 and 3, time 1.5 gives 0.25. Before the first key this is
                    // negative.
                    t = (time - actualStart) / (actualEnd - actualStart);
                }
            }
        }
        return t;
    }

    /**
     * Returns the float time using an index in details.
     *
     * @param index : index of searched value.
     */
    public final float getTimeAt(final int index) {
        return this.keys_get_time(index);
    }

    /**
     * Searches for the actual time to animate into keyframes using binary search algorithm, and then interpolates values between it.
     *
     * @param value : receives the interpolated value.
     *
     * @param time : the float time to search as current in the keyframe.
     */
    public final void getValue(final T value, final float time) {
        this.getValue(value, time, null);
    }

    /**
     * Gets a right value according to the actual animation node.
     *
     * @param value : receives the interpolated value.
     *
     * @param node: animation node to use to interpolate the value.
     */
    public final void getValue(final T value, final AnimNode node) {
        if (node != null) {
            this.getValue(value, (float) node.getCurrentTime(), node.getCurrentAnimation());
        } else {
            this.getValue(value, 0, null);
        }
    }

    /**
     * Searches for the actual time to animate into keyframes using binary search algorithm, and then interpolates values between it.
     *
     * @param value : receives the interpolated value.
     *
     * @param time : the float time to search as current in the keyframe.
     *
     * @param animation : optional animation instance, used for a specific animation to already know the animation end time.
     */
    protected void getValue(final T value, final float time, final Animation animation) {
        // On an empty keyframe binarySearch gives -1 and nextSearch then fails on the array
        // access.
        int start = this.binarySearch(time);
        int end = this.nextSearch(start, time, animation);
        float t = this.getT(start, end, time, animation);

        // value receives the result in place; stored keys are not modified.
        value.interpolate(this.keys_get_value(start), this.keys_get_value(end), t);
    }

    /**
     * Directly returns the T value without use of binary search algorithm.
     *
     * @param index : index of the key.
     *
     * @return the corresponding key.
     */
    public final T getValueAt(final int index) {
        return this.keys_get_value(index);
    }

    /**
     * Inserts a key time with its data in the keyframe.
     *
     * @param time : a key time to be inserted in this keyframe.
     *
     * @param value : the value to be inserted in this keyframe.
     *
     * @return the index inserted in the animation.
     */
    public final int insert(final float time, final T value) {
        // Empty keyframe: appended directly as there is nothing to order against.
        if (size <= 0) {
            return keys_add(time, value) ? 0 : -1;
        }

        final KeyRange range = new KeyRange();
        this.getKeyRange(range, time);

        // An existing key with exactly this time is left unchanged and -1 is returned.
        boolean isInserted = (range.isSingleValue() && (this.times[range.getSingleValueID()] == time));

        int insertIndex = -1;
        if (!isInserted) {
            insertIndex = range.getPreviousID();
            // time lies strictly between two keys: insert after the previous one.
            if (!range.isSingleValue() && (range.getPreviousID() != range.getNextID())) {
                insertIndex++;
            } else if (this.getTimeAt(insertIndex) < time) {
                insertIndex++;
            }

            // Value is stored as given; whether it is copied depends on the layout override.
            this.keys_insertElementAt(time, value, insertIndex);
        }

        return insertIndex;
    }

    /**
     * Inserts a keydata in the KeyFrame.
     *
     * @param key : a keydata object to be inserted in this keyframe.
     *
     * @return the index inserted in the keyframe.
     */
    public final int insert(final KeyData<T> key) {
        return this.insert(key.time, key.value);
    }

    /**
     * Inserts a key object and its given time. This function doesn't check the time order of keys.
     *
     * @param time : a key time to be inserted in this keyframe.
     *
     * @param value : the value to be inserted in this keyframe.
     *
     * @param index : the index where the time must be inserted in the array. (All other values will be shifted)
     */
    public final void insertOrdered(final float time, final T value, final int index) {
        // Caller is responsible for keeping times sorted; binarySearch relies on it.
        this.keys_insertElementAt(time, value, index);
    }

    /**
     * @param times : keyframe time values.
     *
     * @return the number of time has been added to this keyframe.
     */
    public final int insertTimes(final Set<Float> times){
        int nAdded = 0;
        final KeyRange<T> range = new KeyRange<>();

        // Each new key takes the interpolated value at its time, so the curve is unchanged.
        for (final float time : times){
            this.getKeyRange(range, time);

            // Times already present are skipped so no duplicate keys are created.
            if (range.isSingleValue() && (this.times[range.getSingleValueID()] == time)) {
                continue;
            }

            // Inserted right after the lower bracketing key, or before it when earlier, to keep times sorted.
            int insertIndex = range.getPreviousID();
            if (this.times[insertIndex] < time) {
                insertIndex++;
            }
            this.keys_insertElementAt(time, range.getValue(), insertIndex);

            nAdded += 1;
        }

        return nAdded;
    }

    /**
     * Returns true if this keyframe is empty and doesn't contain any data.
     *
     * @return True if this keyframe is empty or false.
     */
    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns a keydata iterator to loop over this animations' keys.
     */
    @Override
    public final Iterator<KeyData<T>> iterator() {
        return new KeyFrameIterator(this);
    }

    /**
     * Adds a new keydata at the end of the array of keys.
     *
     * @param time : keyframe time.
     *
     * @param value : keyframe value.
     *
     * @return TRUE if value is added.
     */
    protected boolean keys_add(final float time, final T value) {
        // Guarantees index size is valid before writing.
        this.keys_ensureCapacity(this.size + 1);

        this.times[this.size] = time;
        ((Object[]) this.values)[this.size] = value;
        this.size++;

        return true;
    }

    /**
     * Removes all keys from the keyframe.
     */
    protected void keys_clear() {
        // Clears the whole capacity, releasing value references.
        Arrays.fill(this.times, 0);
        Arrays.fill((Object[]) this.values, null);
        this.size = 0;
    }

    /**
     * Creates a new keyframe with the same times and a clone of every value stored in this keyframe.
     */
    protected KeyFrame<T> keys_clone() {
        // New arrays are exactly size long, so the clone carries no spare capacity.
        final KeyFrame<T> frame = new KeyFrame<>(this.size);
        System.arraycopy(this.times, 0, frame.times, 0, this.size);

        for (int i=0; i < this.size; i++) {
            ((Object[]) frame.values)[i] = ((IData<T>) ((Object[]) this.values)[i]).clone();
        }

        frame.size = this.size;
        return frame;
    }

    /**
     * Returns 'KeyData' object at the searched index.
     *
     * @param index : index to have the corresponding data.
     */
    public KeyData<T> keys_get(final int index) {
        // Only the upper bound is checked here; a negative index fails on the array access.
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // A fresh KeyData each call; the value object itself is shared with the keyframe.
        return new KeyData<>(this.times[index], (T) ((Object[]) this.values)[index]);
    }

    /**
     * Gets time value using an index time.
     *
     * @param index : index of searched time.
     */
    protected float keys_get_time(final int index) {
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
    protected T keys_get_value(final int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (T) ((Object[]) this.values)[index];
    }

    /**
     * Initializes the keys with a default capacity.
     *
     * @param capacity : the capacity of keys to allocate.
     */
    protected void keys_init(final int capacity) {
        this.times = new float[capacity];
        this.values = new Object[capacity];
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
    protected void keys_insertElementAt(final float time, final T value, final int index) {
        // index == size appends at the end.
        if ((index < 0) || (index > this.size)) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        this.keys_ensureCapacity(this.size + 1);

        if (this.size != index) {
            // arraycopy handles the overlapping shift to the right correctly.
            System.arraycopy(this.times, index, this.times, index + 1, this.size - index);
            System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
        }

        this.times[index] = time;
        ((Object[]) this.values)[index] = value;

        this.size++;
    }

    /**
     * Removes an index time into the keys.
     */
    public KeyData<T> keys_remove(final int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        final float fRet = this.times[index];
        final T value = (T) ((Object[]) this.values)[index];

        // Number of keys after index that move one slot left.
        final int windowSize = this.size - index - 1;
        if (windowSize > 0) {
            System.arraycopy(this.times, index + 1, this.times, index, windowSize);
            System.arraycopy(this.values, index + 1, this.values, index, windowSize);
        }
        this.size--;
        // Freed slot is reset so the removed value is no longer referenced.
        this.times[this.size] = 0;
        ((Object[]) this.values)[this.size] = null;

        return new KeyData(fRet, value);
    }

    /**
     * @param toRemove : the boolean array with TRUE value for key to be removed and as key index to keep current nominal value.
     *
     * @param nRemove : the number of keyframe to be removed.
     */
    protected void keys_removeBulk(final boolean[] toRemove, final int nRemove){
        int i, out;

        // Compacting in one pass costs O(size); removing one by one costs O(size) per key, so it
        // pays off above half the keys.
        if (this.optiRemoveBulk(nRemove)) {
            // The mask must cover exactly the used keys for the compaction to line up.
            if (toRemove.length != this.size) {
                throw new IllegalArgumentException();
            }

            final Object[] cValues = (Object[]) this.values;
            int removed = 0;

            // Copy kept values
            out = 0;
            for (i = 0; i < this.size; i++) {
                if (toRemove[i]) {
                    removed++;
                } else {
                    // out never exceeds i, so in-place copying never overwrites an unread key.
                    this.times[out] = this.times[i];
                    cValues[out] = cValues[i];
                    out++;
                }
            }

            // Reset free elements.
            while (out < this.size) {
                this.times[out] = 0;
                cValues[out] = null;
                out++;
            }

            // Size of keyframe.
            this.size -= removed;

        } else {
            // Few keys to remove: remove them one by one.
            for (i = toRemove.length - 1; i >= 0; i--) {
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
    protected void keys_set(final KeyFrame<T> frame){
        // A TransformArray is expanded into separate Transform objects since this class stores an
        // Object[].
        if (frame.getClass() == KeyFrameTransform.class) {
            this.times = new float[frame.size];
            // Arrays are exactly frame.size long, without spare capacity.
            this.values = new Object[frame.size];
            this.size = frame.size;

            System.arraycopy(frame.times, 0, this.times, 0, frame.size);

            final TransformArray tArray = (TransformArray) frame.values;

            for (int i=0; i < frame.size; i++){
                final Transform tGen = new Transform();
                tArray.get(i, tGen);

                ((Object[]) this.values)[i] = tGen;
            }

        } else {
            this.times = new float[frame.size];
            this.values = new Object[frame.size];
            this.size = frame.size;

            System.arraycopy(frame.times, 0, this.times, 0, frame.size);
            // Raw floats become Percent objects; otherwise value references are copied, not the
            // values: both keyframes share the same objects.
            if (frame.values instanceof float[]) {
                for (int i = 0; i < frame.size; i++) {
                    ((Object[]) this.values)[i] = new Percent(((float[]) frame.values)[i]);
                }
            } else {
                System.arraycopy(frame.values, 0, this.values, 0, frame.size);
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
    protected boolean keys_set(final int index, final float cTime, final T value) {
        // Times are overwritten without reordering; the caller keeps the order.
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        this.times[index] = cTime;
        ((Object[]) this.values)[index] = value;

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
    protected KeyFrame<T> keys_subRange(final int start, int end) {
        // Keys are re-inserted in ascending order, so each insert appends.
        final KeyFrame<T> subAnim = new KeyFrame<>(end - start + 1);

        for (int i = start; i <= end; i++) {
            final KeyData<T> key = this.getIndex(i);
            // Values are shared with this keyframe, not cloned.
            subAnim.insert(new KeyData<>(key.time, key.value));
        }
        return subAnim;
    }

    /**
     * Reduces it's capacity to the minimal key array.
     */
    protected void keys_trimToSize() {
        final int initialCapacity = this.times.length;
        // With size 0 this leaves empty arrays, which keys_ensureCapacity can still grow.
        if (this.size < initialCapacity) {
            final float[] ctimes_ = new float[this.size];
            final Object[] cvalues_ = new Object[this.size];
            System.arraycopy(this.times, 0, ctimes_, 0, this.size);
            System.arraycopy(this.values, 0, cvalues_, 0, this.size);

            this.times = ctimes_;
            this.values = cvalues_;
        }
    }

    /**
     * Adds the times of all keys to the set.
     *
     * @param times : set receiving the key times.
     */
    public void listKeyTimes(final Set<Float> times) {
        for (int i = 0; i < this.size; i++) {
            times.add(this.times[i]);
        }
    }

    /**
     * Adds the times of the keys covering the range of [animation] to the set.
     *
     * @param times : set receiving the key times.
     */
    public void listKeyTimes(final Set<Float> times, final Animation animation) {
        final KeyRange rangeStart = new KeyRange();
        final KeyRange rangeEnd = new KeyRange();

        this.getKeyRange(rangeStart, animation.start);
        this.getKeyRange(rangeEnd, animation.end);

        // Keys from the one before the start to the one after the end cover the whole animation
        // range.
        int end = rangeEnd.getNextID();

        for (int i = rangeStart.getPreviousID(); i <= end; i++) {
            times.add(this.times[i]);
        }
    }

    /**
     * Gets the lower and upper keys to be interpolated for the given time.
     *
     * @param range: object to return keys found and interpolation value.
     *
     * @param time: time to use to find optimized range keys.
     *
     * @param animation: animation to get the end node and to optimize.
     *
     * @return TRUE if keys found.
     */
    private final boolean findKeyRange (final KeyRange<T> range, final float time, final Animation animation){
        final int prevSearch = this.binarySearch(time);
        final int nextSearch = this.nextSearch(prevSearch, time, animation);
        final float t = this.getT(prevSearch, nextSearch, time, animation);

        // t is stored in the range with both bracketing keys for later interpolation.
        return this.getKeyRange(range, prevSearch, nextSearch, t);
    }

    /**
     * Gets the lower and upper keys to be interpolated for the given time.
     *
     * @param range: object to return keys found and interpolation value.
     *
     * @param prev: first key found.
     *
     * @param next: next key found.
     *
     * @param t: interpolation value.
     *
     * @return Returns TRUE if keys found.
     */
    protected boolean getKeyRange (final KeyRange<T> range, final int prev, final int next, final float t) {
        return range.set(prev, this.keys_get_value(prev), next, this.keys_get_value(next), t);
    }

    /**
     * Returns next search index of the tab corresponding at the actual time.
     *
     * @param index : previous index searched : necessarily the normal previous index : <em>binarySearch()</em> if you use this feature by default. if an index has been already listing, you can send this value to previous index to get the next regarding the same index.
     *
     * @param time : the time to get on the tab corresponding with keyData.
     *
     * @param animation : animation to search value if the search is requested from a 'getValue()' function.
     *
     * @return new next index searched.
     */
    protected final int nextSearch(int index, final float time, final Animation animation) {
            // Negated comparison also advances when the time is NaN; the min clamps to the last
            // key when time is past it.
            if (!(this.times[index] >= time)) {
                index++;
                index = MathFunc.min(index, this.size - 1);
            }

            // Past the animation end the next key is the one at the loop target time, so
            // interpolation runs back toward the start.
            if ((animation != null) && (time > animation.end)) {
                index = this.binarySearch(animation.getLoopTime());
            }

        return index;
    }

    /**
     * Offsets all times by ADDING a single time to all keyframes inside of it.
     *
     * @param delta : a delta time to be inserted to all keyframes inside the current feature.
     */
    public final void offsetTime(final float delta) {
        // Shifts the whole capacity, including unused slots; the order of times is kept.
        for (int i = 0; i < this.times.length; i++) {
            this.times[i] += delta;
        }
    }

    /**
     * @param removeCount : the number of elements to remove.
     *
     * @return TRUE if bulk should be performed (remove + copy keyframe) instead of individual remove at indexes.
     */
    protected final boolean optiRemoveBulk(final int removeCount){
        return removeCount > (this.size / 2);
    }

    /**
     * Removes the key at the given index.
     *
     * @param index : the index to be removed.
     *
     * @return the removed key.
     */
    public final KeyData<T> removeIndex(final int index) {
        return this.keys_remove(index);
    }

    /**
     * Sets a keyframe with theses objects.
     *
     * @param frame : the keyframe to be copied.
     */
    public final void set(final KeyFrame<T> frame) {
        this.keys_set(frame);
    }

    /**
     * Directly sets time at an index time.
     *
     * @param index : set at index searched.
     *
     * @param value : the keydata to set.
     */
    public final boolean setIndex(final int index, final KeyData<T> value) {
        // Same time: set in place. A new time removes the key and reinserts it so the order stays
        // sorted.
        if (this.times[index] == value.time) {
            return this.keys_set(index, value.time, value.value);
        }

        this.keys_remove(index);
        // insert returns -1 if a key with that time already exists, in which case the key is lost
        // and false is returned.
        return this.insert(value.time, value.value) >= 0;
    }

    /**
     * Directly changes the value at the given index.
     *
     * @param index : set at index searched.
     *
     * @param value : new data value to change.
     */
    public final void setValueAt(final int index, final T value) {
        this.keys_set(index, this.times[index], value);
    }

    /**
     * Gets the keys size inside the [KeyFrame] feature.
     *
     * @return the number of keys.
     */
    public final int size() {
        return this.size;
    }

    /**
     * Create a new sub-KeyFrame from a range of values.
     *
     * @param startTime : the start time; the key before or at this time is the first key kept.
     *
     * @param endTime : the end time; the key after or at this time is the last key kept.
     *
     * @return a new [KeyFrame]
     */
    public final KeyFrame<T> subRange(final float startTime, final float endTime) {
        final KeyRange rStart = new KeyRange();
        final KeyRange rEnd = new KeyRange();

        this.getKeyRange(rStart, startTime);
        this.getKeyRange(rEnd, endTime);

        // Previous key at start and next key at end, so the range fully brackets both times.
        return this.subRange(rStart.getPreviousID(), rEnd.getNextID());
    }

    /**
     * Create a new sub-KeyFrame from a range of values.
     *
     * @param start : the start index to get. This index MUST be below to [end].
     *
     * @param end : last index to get, inclusive.
     *
     * @return a new [KeyFrame]
     */
    public KeyFrame<T> subRange(int start, int end) {
            // Out-of-range start falls back to just the first key; an end past the last key keeps
            // only start.
            if (start >= this.size) {
                    start = 0;
                    end = 0;
            } else if (end >= this.size) {
                    end = start;
            }

        return this.keys_subRange(start, end);
    }

    /**
     * Reduces it's capacity to the minimal key array.
     */
    public final void trimToSize() {
        this.keys_trimToSize();
    }
}
