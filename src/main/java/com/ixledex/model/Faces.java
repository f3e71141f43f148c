package com.ixledex.model;

import com.ixledex.io.IByteInputStream;

import java.io.IOException;

/**
 * Defines triangles using vertex indices.
 */
public final class Faces
{
	/** The number of vertices a face must point to, must always be 3. */
	public static final int NUM_VERTICES = 3;

	final int[] indices;
	final int numFaces;

	public Faces(int numFaces)
	{
		this.numFaces = numFaces;
		indices = new int[numFaces * NUM_VERTICES];
	}

	/**
	 * The array is kept, not copied, so later changes to it show in this instance; its length must
	 * be a multiple of 3.
	 */
	public Faces(int[] indices)
	{
		if (indices.length % NUM_VERTICES != 0) {
			throw new IllegalArgumentException();
		}

		this.numFaces = indices.length / NUM_VERTICES;
		this.indices = indices;
	}

	static Faces read(IByteInputStream s) throws IOException {
		s.readByte(); // file format version

		final int numFaces = s.readInt();

		// The upper bound keeps numFaces * 3 from overflowing int in the constructor; for example
		// 800,000,000 faces would pass 2^31.
		if (numFaces < 0 || numFaces > Integer.MAX_VALUE / NUM_VERTICES) {
			throw new IOException("Invalid face count: " + numFaces);
		}

		final Faces faces = new Faces(numFaces);
		// A short stream makes this read fail before the faces are returned.
		s.readInts(faces.indices, 0, faces.indices.length);
		return faces;
	}

	/**
	 * Returns the face at the given index.
	 * @param faceIndex Index of the face.
	 * @param dest Preallocated {@link Face} object.
	 * @return The given face instance.
	 */
	public Face get(int faceIndex, Face dest)
	{
		final int offset = faceIndex * NUM_VERTICES;
		final int[] src = indices;
		dest.set(src[offset], src[offset+1], src[offset+2]);
		return dest;
	}

	/**
	 * Returns the face at the given index.
	 * @param faceIndex Index of the face.
	 * @param dest Preallocated int[3] array.
	 * @return The given array containing three vertex indices.
	 */
	public int[] get(int faceIndex, int[] dest)
	{
		final int offset = faceIndex * NUM_VERTICES;
		final int[] src = indices;
		dest[0] = src[offset];
		dest[1] = src[offset+1];
		dest[2] = src[offset+2];
		return dest;
	}

	public int getNumFaces() {
		return numFaces;
	}

	public int getNumIndices() {
		return indices.length;
	}

	/**
	 * Returns the backing array itself; writes change this instance.
	 */
	public int[] raw() {
		return indices;
	}

	/**
	 * Sets the face at the given index.
	 * @param faceIndex Index of the face.
	 * @param src Source face object.
	 * @return {@code this} instance.
	 */
	public Faces set(int faceIndex, Face src) {
		return set(faceIndex, src.indices);
	}

	/**
	 * Sets the face at the given index.
	 * @param faceIndex Index of the face.
	 * @param indices Three vertex indices.
	 * @return {@code this} instance.
	 */
	public Faces set(int faceIndex, int[] indices)
	{
		final int faceOffset = faceIndex * NUM_VERTICES;
		final int[] dest = this.indices;
		// Writing index 2 first means a too short destination fails before any entry changes.
		dest[faceOffset+2] = indices[2];
		dest[faceOffset+1] = indices[1];
		dest[faceOffset]   = indices[0];
		return this;
	}

	/**
	 * Despite the name, this copies this instance's indices into dest; dest needs at least as many
	 * faces, and this is returned.
	 */
	public Faces set(Faces dest)
	{
		final int[] src = indices;
		System.arraycopy(src, 0, dest.indices, 0, src.length);
		return this;
	}

	/**
	 * offset and numFaces count faces, not indices; faces 2 to 4 are subRegion(2, 3) and copy
	 * indices 6 to 14.
	 */
	public Faces subRegion(int offset, int numFaces)
	{
		final Faces dest = new Faces(numFaces);
		System.arraycopy(indices, offset * NUM_VERTICES, dest.indices, 0, numFaces * NUM_VERTICES);
		return dest;
	}
}
