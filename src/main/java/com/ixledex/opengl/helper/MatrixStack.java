package com.ixledex.opengl.helper;

import com.ixledex.math.Mat4x4;

/**
 * A stack of matrices whose top is the current one. The matrices are kept and reused, so a pop
 * and push allocate nothing; a matrix returned by {@link #peek()} is only valid until it is popped.
 */
public final class MatrixStack {

	private Mat4x4[] matrices = new Mat4x4[8];
	private int size;

	/** Reserves the next slot and returns its matrix, whose content is undefined. */
	private Mat4x4 next() {
		if (size == matrices.length) {
			Mat4x4[] grown = new Mat4x4[size * 2];
			System.arraycopy(matrices, 0, grown, 0, size);
			matrices = grown;
		}
		Mat4x4 m = matrices[size];
		if (m == null) {
			m = matrices[size] = new Mat4x4();
		}
		++size;
		return m;
	}

	/** Removes every matrix. */
	public void clear() {
		size = 0;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** @return the current matrix; the stack must not be empty */
	public Mat4x4 peek() {
		if (size == 0)
			throw new IllegalStateException("MatrixStack is empty");
		return matrices[size - 1];
	}

	/** Removes the current matrix; the previous one becomes current. */
	public void pop() {
		if (size == 0)
			throw new IllegalStateException("MatrixStack is empty");
		--size;
	}

	/** Pushes a copy of the current matrix, or the identity on an empty stack. */
	public Mat4x4 push() {
		Mat4x4 m = next();
		if (size > 1) {
			m.set(matrices[size - 2]);
		} else {
			m.setIdentity();
		}
		return m;
	}

	/** Pushes a copy of the given matrix. */
	public Mat4x4 push(Mat4x4 matrix) {
		return next().set(matrix);
	}

	/** Replaces the current matrix by a copy of the given one; on an empty stack it is pushed. */
	public void set(Mat4x4 matrix) {
		if (size == 0) {
			push(matrix);
		} else {
			matrices[size - 1].set(matrix);
		}
	}

	/** Multiplies the current matrix by the given one from the right. */
	public void multiply(Mat4x4 matrix) {
		Mat4x4 top = peek();
		top.multiply(top, matrix);
	}

	/** Multiplies the current matrix by the given affine one from the right, see {@link Mat4x4#multiply3x4}. */
	public void multiply3x4(Mat4x4 matrix) {
		Mat4x4 top = peek();
		top.multiply3x4(top, matrix);
	}
}
