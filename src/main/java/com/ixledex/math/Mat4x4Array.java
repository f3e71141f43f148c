/*
 * Stores a fixed number of 4x4 matrices packed back to back in one float array, 16 floats per
 * matrix, so matrix i starts at offset i << 4. Single matrices are copied in and out of Mat4x4.m,
 * and whole arrays or ranges are copied between instances. The array passed to the float[]
 * constructor becomes the backing store itself, and raw() hands it out, so writes through either
 * are seen by every method.
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

public class Mat4x4Array implements IValueCopy<Mat4x4Array> {
	public final int length;

	private final float[] elements;

	public Mat4x4Array(int length) {
		this.length = length;
		// Each slot takes 16 floats, so length 3 allocates 48 zeroed floats.
		elements = new float[length << 4];
	}

	public Mat4x4Array(float[] elements) {
		// The length must be a whole number of matrices; 32 floats give length 2.
		if ((elements.length % 16) != 0) throw new IllegalArgumentException();
		this.length = elements.length >> 4;
		this.elements = elements;
	}

	@Override
	public final Mat4x4Array clone() {
		Mat4x4Array clone = new Mat4x4Array(this.length);
		System.arraycopy(this.elements, 0, clone.elements, 0, this.elements.length);
		return clone;
	}

	public Mat4x4 get(int i, Mat4x4 result) {
		// Matrix i occupies offsets i*16 to i*16+15; for i = 2 that is elements 32..47.
		System.arraycopy(this.elements, i << 4, result.m, 0, 16);
		return result;
	}

	public final float[] raw() {
		return this.elements;
	}

	@Override
	public Mat4x4Array set(Mat4x4Array array) {
		if (this.length != array.length) throw new IllegalArgumentException();
		System.arraycopy(array.elements, 0, this.elements, 0, this.elements.length);
		return this;
	}

	public void set(int i, Mat4x4 matrix) {
		System.arraycopy(matrix.m, 0, this.elements, i << 4, 16);
	}

	public void set(Mat4x4Array array, int i, int j) {
		System.arraycopy(array.elements, i << 4, this.elements, j << 4, 16);
	}

	public void setElements(Mat4x4Array array, int i, int j) {
		// Copies array.length matrices, starting at source slot i, into this array starting at
		// slot j.
		System.arraycopy(array.elements, i << 4, this.elements, j << 4, array.length << 4);
	}

	public void setElements(Iterable<Mat4x4> source) {
		int index = 0;
		for (Mat4x4 mat : source) {
			// Matrices fill the slots in the order the Iterable yields them, starting at slot 0.
			System.arraycopy(mat.m, 0, this.elements, index << 4, 16);
			index++;
		}
	}

	public void setElements(float[] elements) {
		System.arraycopy(elements, 0, this.elements, 0, this.length << 4);
	}

}
