/*
 * Each thread gets its own counter set, so draws on one thread never touch another's. nextFrame
 * must be called once per frame, or the counts of several frames add up into one.
 */
package com.ixledex.renderer;

/**
 * Counts the draw calls, indices and vertices of the current frame on this thread, and keeps the
 * counts of the previous frame for display.
 */
public final class BatchProfile {

	/**
	 * Created on the first get of each thread.
	 */
	private static final ThreadLocal<BatchProfile> profiles = ThreadLocal.withInitial(BatchProfile::new);

	private int numBatches;
	private int numIndices;
	private int numVertices;

	private int prevNumBatches;
	private int prevNumIndices;
	private int prevNumVertices;

	private BatchProfile() {
	}

	/** @return the profile of the calling thread */
	public static BatchProfile get() {
		return profiles.get();
	}

	/** Counts one draw call. */
	public void newBatch(int indices, int vertices) {
		++numBatches;
		numIndices += indices;
		numVertices += vertices;
	}

	/** Counts one draw call; blended ones count the same. */
	public void newBatch(int indices, int vertices, boolean blended) {
		newBatch(indices, vertices);
	}

	/** Ends the frame: its counts become the previous ones and counting starts again. */
	public void nextFrame() {
		prevNumBatches = numBatches;
		prevNumIndices = numIndices;
		prevNumVertices = numVertices;
		// Example: two draws of 6 indices and 4 vertices give 2, 12 and 8 as the previous counts,
		// and the current counts restart at 0.
		numBatches = numIndices = numVertices = 0;
	}

	public int getPrevNumBatches() {
		return prevNumBatches;
	}

	public int getPrevNumIndices() {
		return prevNumIndices;
	}

	public int getPrevNumVertices() {
		return prevNumVertices;
	}
}
