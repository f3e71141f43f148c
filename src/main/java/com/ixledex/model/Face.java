/*
 * Holds one triangle as three vertex indices in a mutable array. One instance can be refilled
 * through set and reused as scratch output, for example by Faces.get.
 */
package com.ixledex.model;

public final class Face
{
	final int[] indices;

	public Face() {
		this(0, 0, 0);
	}

	public Face(int indA, int indB, int indC) {
		indices = new int[]{indA, indB, indC};
	}

	/**
	 * `at` must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public int getIndice(int at) {
		return indices[at];
	}

	public Face set(int indA, int indB, int indC)
	{
		final int[] dest = indices;
		dest[0] = indA;
		dest[1] = indB;
		dest[2] = indC;
		return this;
	}

	public void setIndice(int at, int index) {
		indices[at] = index;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+"@" +hashCode()
			+"("+ indices[0] +","+ indices[1] +","+ indices[2]+")";
	}
}
