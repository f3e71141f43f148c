/*
 * Growable float array holding count elements of stride floats each; build copies only the used
 * prefix and hands it to the converter. Capacity and count are measured in elements, while the
 * backing array is sized in floats.
 */
package com.ixledex.math;

import java.util.Arrays;
import java.util.function.Function;

public abstract class AbstractFloatBuilder<T> {
	protected final static int INCREMENT = 1_000;
	float[] data;
	int count;
	private int stride;
	private final Function<float[], T> converter;

	AbstractFloatBuilder(int elementStride, Function<float[], T> converter,
		int expectedSize)
	{
		stride = elementStride;
		this.converter = converter;

		data = new float[expectedSize * elementStride];
	}

	final void ensureCapacity(int minCapacity) {
		int s = stride;
		float[] aTab = data;
		// Growth adds at least INCREMENT elements. For example, stride 3, length 30 and
		// minCapacity 11 need 33 floats and get max(3030, 33) = 3030.
		if ((minCapacity * s) > aTab.length) {
			data = Arrays.copyOf(aTab, MathFunc.max(
				aTab.length + (s * INCREMENT), (minCapacity * s)));
		}
	}

	public void allocate(int sizeToAdd) {
		ensureCapacity(count + sizeToAdd);
		count += sizeToAdd;
	}

	public T build() {
		// An empty builder returns null without calling the converter.
		if (count == 0)
			return null;
		return converter.apply(Arrays.copyOfRange(data, 0, count * stride));
	}

	public void clear() {
		count = 0;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	/**
	 * The argument is an element count; shrinking only lowers count and leaves the stored floats
	 * in place.
	 */
	public void resize(int count) {
		ensureCapacity(count);
		this.count = count;
	}

	public int size() {
		return count;
	}
}
