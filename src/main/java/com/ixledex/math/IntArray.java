/*
 * Holds only the nested Builder, which keeps ints in an array plus a count of the slots in use.
 * Slots at or past count are spare. Growth always goes through ensureCapacity, and index checks
 * compare against count, not the array length.
 */
package com.ixledex.math;

import java.util.Arrays;

/**
 * Holds the {@link Builder}, a growable list of ints.
 */
public final class IntArray {
	/**
	 * A growable list of ints.
	 */
	public static class Builder {
		private static final int INCREMENT = 1_000;
		
		private int[] data;
		private int count;
		
		
		public Builder() {
			this(0);
		}
		
		public Builder(int capacity) {
			data = new int[capacity];
		}
		
		
		private void ensureCapacity(int minCapacity) {
			if (minCapacity > data.length) {
				// Grows by at least INCREMENT slots so that repeated adds copy rarely: with 10
				// slots and a need of 11 the array becomes 1010, and with a need of 5000 it
				// becomes 5000.
				data = Arrays.copyOf(data, MathFunc.max(data.length + INCREMENT, minCapacity));
			}
		}
		
		private void checkIndex(int index) {
			if (index < 0 || index >= count) {
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
			}
		}
		
		public void add(int value) {
			ensureCapacity(count + 1);
			data[count++] = value;
		}
		
		public int get(int index) {
			checkIndex(index);
			return data[index];
		}
		
		/**
		 * Removes the int at an index; the following ones move down by one.
		 * 
		 * @return the int removed
		 */
		public int remove(int index) {
			checkIndex(index);
			int value = data[index];
			// Moves the count - index - 1 ints after index down one slot. The old last slot keeps
			// a stale value beyond count.
			System.arraycopy(data, index + 1, data, index, count - index - 1);
			count--;
			return value;
		}
		
		/**
		 * Sets the number of ints; new ones are 0.
		 */
		public void resize(int count) {
			// Shrinking keeps the array and only lowers count.
			ensureCapacity(count);
			if (count > this.count) {
				// Only slots between the old and the new count are zeroed, since slots past count
				// may keep values left by remove or an earlier shrink.
				Arrays.fill(data, this.count, count, 0);
			}
			this.count = count;
		}
		
		public void set(int index, int value) {
			checkIndex(index);
			data[index] = value;
		}
		
		public int size() {
			return count;
		}
	}
}
