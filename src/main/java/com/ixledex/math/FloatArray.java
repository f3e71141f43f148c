/*
 * Pairs a float array with a Builder that grows it. AbstractFloatBuilder provides the storage, the
 * count and the growth, and builds the result through the FloatArray::new factory. The Builder
 * adds index-checked access, removal and zero-filled resizing on top.
 */
package com.ixledex.math;

import java.util.Arrays;

/**
 * A fixed array of floats, made by its {@link Builder}.
 */
public final class FloatArray {
	/**
	 * A growable list of floats.
	 */
	public static class Builder extends AbstractFloatBuilder<FloatArray> {
		public Builder() {
			this(0);
		}
		
		public Builder(int capacity) {
			super(1, FloatArray::new, capacity);
		}
		
		
		private void checkIndex(int index) {
			if (index < 0 || index >= count) {
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
			}
		}
		
		public float get(int index) {
			checkIndex(index);
			return data[index];
		}
		
		/**
		 * Removes the float at an index; the following ones move down by one.
		 * 
		 * @return the float removed
		 */
		public float remove(int index) {
			checkIndex(index);
			float value = data[index];
			// Shifts the count - index - 1 floats after index down one slot, so removing index 1
			// from 4 floats moves 2 of them. The old last slot keeps a stale value beyond count.
			System.arraycopy(data, index + 1, data, index, count - index - 1);
			count--;
			return value;
		}
		
		/**
		 * Sets the number of floats; new ones are 0.
		 */
		@Override
		public void resize(int count) {
			int old = this.count;
			super.resize(count);
			// Only the added slots are cleared, since storage past the old count may still hold
			// values left by remove or an earlier shrink.
			if (count > old) {
				Arrays.fill(data, old, count, 0f);
			}
		}
		
		public void set(int index, float value) {
			checkIndex(index);
			data[index] = value;
		}
	}
	
	
	public final float[] values;
	
	
	public FloatArray(float[] values) {
		this.values = values;
	}
}
