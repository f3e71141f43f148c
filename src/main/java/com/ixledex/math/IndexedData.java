package com.ixledex.math;

/**
 * Elements stored by index, read into objects given by the caller.
 */
public interface IndexedData<T> {
	/**
	 * Copies the element at an index into out.
	 * 
	 * @return out
	 */
	T get(int index, T out);
}
