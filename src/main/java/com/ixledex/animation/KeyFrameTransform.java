package com.ixledex.animation;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.memory.MemoryStack;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * {@link KeyFrame} specialisation storing its {@link Transform} values in a {@link TransformArray}.
 */
public final class KeyFrameTransform extends KeyFrame<Transform>{
	
	/**
	 * Creates an empty key frame with an initial capacity of one key.
	 */
	public KeyFrameTransform() {
		this(1);
	}
	
	/**
	 * Creates an empty key frame with the given initial capacity.
	 */
	public KeyFrameTransform(int capacity) {
		super(capacity);
	}
	
	/**
	 * Used internally by {@link #keys_clone()}.
	 *
	 * @param size Number of keys in use.
	 * @param keys Key times.
	 * @param values Key values.
	 */
	protected KeyFrameTransform(int size, float[] keys, TransformArray values) {
		super(size, keys, values);
	}
	
	/**
	 * Copies the value of the given key into the given transform.
	 *
	 * @param t Transform receiving the value.
	 * @param keyIndex The key index.
	 */
	private final void getValueInto(Transform t, int keyIndex) {
		if (keyIndex >= this.size) { throw new ArrayIndexOutOfBoundsException(keyIndex); }
		((TransformArray) this.values).get(keyIndex, t);
		
		return;
	}
	
	/**
	 * Computes the multiplication (of the interpolated values) of two {@link KeyFrame}s.
	 *
	 * @param kf1 Left operand.
	 * @param kf2 Right operand.
	 * @return A new {@link KeyFrame} holding the result of the multiplication.
	 */
	public static final KeyFrame<Transform> multiply(KeyFrame<Transform> kf1, KeyFrame<Transform> kf2) {
		// A null operand acts as identity: the other operand itself is returned, not a copy, and
		// two nulls give null.
		if (kf1 == null) { return kf2; }
		if (kf2 == null) { return kf1; }
		KeyFrame<Transform> result = new KeyFrame<Transform>();
		KeyFrameTransform.multiply(result, kf1, kf2);
		return result;
	}
	
	/**
	 * Computes the multiplication (of the interpolated values) of two {@link KeyFrame}s.
	 *
	 * @param out A {@link KeyFrame} to store the result of the multiplication.
	 * @param kf1 Left operand.
	 * @param kf2 Right operand.
	 */
	public static final void multiply(KeyFrame<Transform> out, KeyFrame<Transform> kf1, KeyFrame<Transform> kf2) {
		// Create the key frame times.
		TreeSet<Float> keyFrameTimes = new TreeSet<Float>();
		// Both inputs' key times are merged into one sorted set, so the result has a key wherever
		// either input has one; a time present in both appears once.
		kf1.listKeyTimes(keyFrameTimes);
		kf2.listKeyTimes(keyFrameTimes);
		float[] array = MathFunc.timeSetToArray(keyFrameTimes);
		keyFrameTimes.clear();
		
		Transform t1 = new Transform();
		Transform t2 = new Transform();
		
		KeyRange<Transform> range = new KeyRange<Transform>();
		
		// Is the output also one of the inputs?
		boolean outputIsInput = (out == kf1 || out == kf2);
		// When out is neither input, results are written straight into it after its keys are
		// reset.
		KeyFrame<Transform> tmpOut = out;
		// Initialise temporary.
		if (outputIsInput) {
			// The output cannot be written directly while it is still read,
			// so a temporary key frame holds the results.
			tmpOut = new KeyFrame<Transform>(array.length);
		} else {
			// Reinitialise the output keys.
			tmpOut.keys_init(array.length);
		}
		// Compute values of each key.
		for (int k = 0; k < array.length; ++k) {
			// Each input is sampled at every merged time, so a key time missing from one input is
			// interpolated from that input's neighbouring keys.
			final float time = array[k];
			// Get each value at the current time.
			kf1.getKeyRange(range, time);
			range.getValue(t1);
			kf2.getKeyRange(range, time);
			range.getValue(t2);
			// Multiply.
			Transform value = new Transform();
			value.multiply(t1, t2);
			// Set in temporary.
			tmpOut.insertOrdered(time, value, k);
		}
		
		// Use temporary.
		if (outputIsInput) {
			// Copied back only after the loop, so neither input changes while it is still being
			// sampled.
			out.set(tmpOut);
		}
		
		return;
	}
	
	/**
	 * Multiply every key value by the given matrix.
	 *
	 * @param kf {@link KeyFrame} to transform.
	 * @param m The matrix to multiply by.
	 * @param premultiply Set to true if the matrix should be premultiplied, false otherwise.
	 * Depends if you want a local or global space modification.
	 */
	public static final void multiply(KeyFrame<Transform> kf, Mat4x4 m, boolean premultiply) {
		Mat4x4 tmp = new Mat4x4();
		
		for (int k = 0; k < kf.size(); ++k) {
			// The value is modified and then written back with setValueAt, so the update holds
			// whether getValueAt returns a copy or the stored instance.
			Transform t = kf.getValueAt(k);
			t.getMatrix(tmp);
			if (premultiply) {
				// premultiply puts the key's own matrix on the left: key * m. Otherwise it is m *
				// key.
				tmp.multiply(tmp, m);
			} else {
				tmp.multiply(m, tmp);
			}
			t.setMatrix(tmp);
			kf.setValueAt(k, t);
		}
		
		return;
	}
	
	/**
	 * Same as the matrix overload but composes Transforms directly: premultiply gives value * t,
	 * otherwise t * value.
	 */
	public static final void multiply(KeyFrame<Transform> kf, Transform t, boolean premultiply) {
		for (int k = 0; k < kf.size(); ++k) {
			Transform value = kf.getValueAt(k);
			if (premultiply) {
				value.multiply(value, t);
			} else {
				value.multiply(t, value);
			}
			kf.setValueAt(k, value);
		}
		
		return;
	}
	
	@Override
	public final int compress(ICompressorRule<Transform> rule) {
		// The base class drops keys first; the value array is compacted afterwards so it matches
		// the reduced key count.
		int removed = super.compress(rule);
		((TransformArray) this.values).compress();
		return removed;
	}
	
	/**
	 * Tries to use memory stack when possible.
	 */
	@Override
	protected final boolean getKeyRange(KeyRange<Transform> range, int prev, int next, float t) {
		Transform oldPrevious = range.getPrevious();
		Transform oldNext = range.getNext();
		// Use memory stack.
		boolean useStack = (oldPrevious != null && oldNext != null);
		Transform transformPrev = (useStack) ? MemoryStack.useTransform() : new Transform();
		Transform transformNext = (useStack) ? MemoryStack.useTransform() : new Transform();
		this.getValueInto(transformPrev, prev);
		this.getValueInto(transformNext, next);
		boolean changed = range.set(prev, transformPrev, next, transformNext, t);
		if (useStack) {
			// Release the values previously held by the range.
			MemoryStack.freeTransform(oldPrevious);
			MemoryStack.freeTransform(oldNext);
		}
		return changed;
	}
	
	@Override
	protected final void getValue(Transform result, float time, Animation animation) {
		// prev and next may be the same index, for example at the ends; interpolate then just
		// reproduces that key.
		final int prev = this.binarySearch(time);
		final int next = this.nextSearch(prev, time, animation);
		final float t = this.getT(prev, next, time, animation);
		final Transform transform1 = MemoryStack.useTransform();
		final Transform transform2 = MemoryStack.useTransform();
		this.getValueInto(transform1, prev);
		this.getValueInto(transform2, next);
		result.interpolate(transform1, transform2, t);
		// Stack temporaries are freed in the order they were taken and only after interpolate has
		// read them.
		MemoryStack.freeTransform(transform1);
		MemoryStack.freeTransform(transform2);
		
		return;
	}
	
	@Override
	protected final boolean keys_add(float key, Transform value) {
		// Appends without keeping times sorted; callers must add keys in ascending time.
		this.keys_ensureCapacity(this.size+1);
		this.times[this.size] = key;
		((TransformArray) this.values).set(this.size, value);
		++this.size;
		return true;
	}
	
	@Override
	protected final void keys_clear() {
		// Only times are cleared; stale entries in the value array stay until they are
		// overwritten, and size 0 hides them.
		Arrays.fill(this.times, 0.f);
		this.size = 0;
		
		return;
	}
	
	@Override
	protected final KeyFrame<Transform> keys_clone() {
		// Create temporary table.
		float[] keys = new float[this.size];
		// The clone gets its own arrays, so later edits to either key frame do not affect the
		// other.
		TransformArray values = ((TransformArray) this.values).clone();
		// Fill in temporaries.
		System.arraycopy(this.times, 0, keys, 0, this.size);
		// Finally returns the built path.
		KeyFrameTransform cloned = new KeyFrameTransform(this.size, keys, values);
		
		return cloned;
	}
	
	/**
	 * @param newSize Minimum required capacity.
	 */
	@Override
	protected final void keys_ensureCapacity(int newSize) {
		// Extend the length of the arrays to match the new array size.
		int l = this.times.length;
		// Strictly below the current length returns; equal lengths still grow, so a full array
		// gains room before a write.
		if (newSize < l) { return; }
		// Doubles capacity, or jumps straight to newSize if that is larger: length 4, need 10
		// gives 10; need 5 gives 8.
		l = MathFunc.max(l*2, newSize);
		float[] keys = new float[l];
		TransformArray values = new TransformArray(l);
		// Copy content.
		System.arraycopy(this.times, 0, keys, 0, this.size);
		values.set((TransformArray) this.values, 0, 0, this.size);
		// Finally replace old values.
		this.times = keys;
		this.values = values;
		
		return;
	}
	
	@Override
	public final KeyData<Transform> keys_get(int index) {
		if (index >= this.size) { throw new ArrayIndexOutOfBoundsException(index); }
		float key = this.times[index];
		Transform value = new Transform();
		((TransformArray) this.values).get(index, value);
		
		return new KeyData<Transform>(key, value);
	}
	
	@Override
	protected final float keys_get_time(int index) {
		if (index >= this.size) { throw new ArrayIndexOutOfBoundsException(index); }
		
		return this.times[index];
	}
	
	@Override
	protected final Transform keys_get_value(int index) {
		Transform value = new Transform();
		this.getValueInto(value, index);
		
		return value;
	}
	
	@Override
	protected final void keys_init(int capacity) {
		this.times = new float[capacity];
		this.values = new TransformArray(capacity);
		this.size = 0;
		
		return;
	}
	
	/**
	 * @param time Key time.
	 * @param value Key value.
	 * @param index Insertion index.
	 */
	@Override
	protected final void keys_insertElementAt(final float time, final Transform value, final int index) {
		// index == size is allowed and appends at the end.
		if (index < 0 || index > this.size) { throw new ArrayIndexOutOfBoundsException(index); }
		this.keys_ensureCapacity(this.size+1); // Ensure capacity in case of... Because it's cheap anyway.
		if (this.size != index) {
			// Shifts the tail right by one, starting from the insertion point, to open the slot at
			// index.
			System.arraycopy(this.times, index, this.times, index+1, this.size-index);
			((TransformArray) this.values).set((TransformArray) this.values, index, index+1, this.size-index);
		}
		this.times[index] = time;
		((TransformArray) this.values).set(index, value);
		++this.size;
		
		return;
	}
	
	@Override
	public final KeyData<Transform> keys_remove(int index) {
		if (index >= this.size) { throw new ArrayIndexOutOfBoundsException(index); }
		final float time = this.times[index];
		final Transform value = new Transform();
		((TransformArray) this.values).get(index, value);
		// Number of keys after index: size 5, index 1 gives 3 to shift left.
		final int numMoved = this.size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(this.times, index+1, this.times, index, numMoved);
			((TransformArray) this.values).set((TransformArray) this.values, index+1, index, numMoved);
		}
		--this.size;
		// Clear the freed slot.
		this.times[this.size] = 0;
		
		return new KeyData<Transform>(time, value);
	}
	
	@Override
	protected final void keys_removeBulk(boolean[] flags, int numToRemove) {
		// Try the bulk way.
		if (this.optiRemoveBulk(numToRemove)) {
			// flags must have exactly one entry per key in use.
			if (flags.length != this.size) { // Code security.
				throw new IllegalArgumentException();
			}
			final TransformArray tmpRemove = (TransformArray) this.values;
			// Kept values go into a new array of the same length as times, so capacity is kept;
			// times is compacted in place and keeps its length.
			final TransformArray tmpKeep = new TransformArray(this.times.length);
			int k = 0;
			int numRemoved = 0;
			Transform temp = new Transform();
			for (int j = 0; j < this.size; ++j) {
				if (flags[j]) {
					++numRemoved;
				} else {
					this.times[k] = this.times[j];
					tmpRemove.get(j, temp);
					tmpKeep.set(k, temp);
					++k;
				}
			}
			// Don't forget to seal keys array.
			while (k < this.size) {
				this.times[k] = 0;
				++k;
			}
			// Finalise.
			this.values = tmpKeep;
			this.size -= numRemoved;
		} else {
			// While we find a remove flag, remove.
			for (int j = flags.length-1; j >= 0; --j) {
				if (flags[j]) {
					this.removeIndex(j);
				}
			}
		}
		
		return;
	}
	
	@Override
	protected final void keys_set(KeyFrame<Transform> path) {
		// Only an exact KeyFrameTransform can copy its TransformArray whole; other key frames are
		// rebuilt one key at a time.
		boolean sameClass = (this.getClass() == path.getClass());
		
		if (sameClass) {
			// Arrays are sized exactly to path.size, so capacity equals size afterwards.
			this.times = new float[path.size];
			this.values = new TransformArray(path.size);
			this.size = path.size;
			System.arraycopy(path.times, 0, this.times, 0, path.size);
			((TransformArray) this.values).set((TransformArray) ((KeyFrameTransform)path).values);
		} else {
			// Same as cloning then setting separately each value.
			this.times = new float[path.size];
			this.values = new TransformArray(path.size);
			this.size = 0;
			for (int k = 0; k < path.size; ++k) {
				KeyData<Transform> data = path.keys_get(k);
				this.keys_add(data.time, data.value);
			}
		}
		
		return;
	}
	
	@Override
	protected final boolean keys_set(int index, float value, Transform values) {
		if (index >= this.size) { throw new ArrayIndexOutOfBoundsException(index); }
		this.times[index] = value;
		((TransformArray) this.values).set(index, values);
		
		return true;
	}
	
	@Override
	protected final KeyFrameTransform keys_subRange(final int index1, final int index2) {
		// index1 and index2 are both inclusive: 2..4 gives 3 keys.
		KeyFrameTransform subRange = new KeyFrameTransform(index2-index1+1);
		
		for (int k = index1; k <= index2; ++k) {
			final KeyData<Transform> data = this.getIndex(k);

			subRange.insert(
				new KeyData<Transform>(
					data.time,
					data.value
				)
			);
		}
		
		return subRange;
	}
	
	@Override
	protected final void keys_trimToSize() {
		final int oldSize = this.times.length;
		// Shrinks only when spare capacity exists; with size 0 both arrays become empty.
		if (this.size < oldSize) {
			float[] keys = new float[this.size];
			TransformArray values = new TransformArray(this.size);
			// Copy content.
			System.arraycopy(this.times, 0, keys, 0, this.size);
			values.set((TransformArray) this.values, 0, 0, this.size);
			// Synch object.
			this.times = keys;
			this.values = values;
		}
		
		return;
	}
	
}
