/*
 * Stores the skinning weights of a whole mesh in two flat byte arrays with four slots per vertex:
 * slot k of vertex v sits at index v*4+k in both arrays. Each slot holds the joint id as an
 * unsigned byte and the weight scaled to 0..255. Active weights fill the leading slots and a zero
 * weight byte ends them, which getNumWeights relies on. The arrays can be read from a stream,
 * copied between instances, or put straight into ByteBuffers.
 */
package com.ixledex.model;

import com.ixledex.io.IByteInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SkinVertices implements Cloneable {
    public static final int MAX_NUM_WEIGHTS = 4;

    public final int length;

    final byte[] matrixIds;

    final byte[] weightBytes;

    public SkinVertices(final int numVertices) {
        length = numVertices;

        int arraySize = (MAX_NUM_WEIGHTS * length);
        matrixIds = new byte[arraySize];
        weightBytes = new byte[arraySize];
    }

    static final SkinVertices read(final IByteInputStream stream) throws IOException {
        // Skip serialization options.
        stream.readByte();
        int numSkinVertices = stream.readInt();
        // Rejects negative counts, and counts whose four slots per vertex would overflow an int
        // array size.
        if ((numSkinVertices < 0) || (numSkinVertices > (Integer.MAX_VALUE / MAX_NUM_WEIGHTS)))
            throw new IOException("Invalid number of skin vertices: " + numSkinVertices);

        SkinVertices result = new SkinVertices(numSkinVertices);

        // Ids come before weights, matching SkinData.write.
        stream.readBytes(result.matrixIds, 0, result.matrixIds.length);
        stream.readBytes(result.weightBytes, 0, result.weightBytes.length);
        return result;
    }

    @Override
    public final SkinVertices clone() {
        final SkinVertices result = new SkinVertices(length);

        System.arraycopy(matrixIds, 0, result.matrixIds, 0, matrixIds.length);
        System.arraycopy(weightBytes, 0, result.weightBytes, 0, weightBytes.length);
        return result;
    }

    public final SkinVertex get(final int vertexIdx) {
        final int numWeights = getNumWeights(vertexIdx);
        SkinVertex result = new SkinVertex(numWeights);
        for (int j = 0; j < numWeights; ++j) {
            result.ids[j] = getMatrixID(vertexIdx, j);
            result.weights[j] = getWeight(vertexIdx, j);
        }
        return result;
    }

    public final int getMatrixID(final int vertexIdx, final int weightIdx) {
        // Masking with 0xFF reads the byte as unsigned, so ids run from 0 to 255.
        return matrixIds[(vertexIdx * MAX_NUM_WEIGHTS) + weightIdx] & 0xFF;
    }

    /**
     * Copies an array of byte integers (one byte per joint ID) into a ByteBuffer.
     *
     * @param matrixIDs The buffer to copy to.
     * @see #getMatrixID
     */
    public final void getMatrixIDs(ByteBuffer matrixIDs) {
        // Puts all 4*length id bytes at the buffer's position and advances it; ByteBuffer.put
        // throws BufferOverflowException if too few bytes remain.
        matrixIDs.put(this.matrixIds);
    }

    public final int getNumWeights(final int vertexIdx) {
        int numWeights = 0;
        for (int i = 0; (i < MAX_NUM_WEIGHTS) && (weightBytes[(vertexIdx * MAX_NUM_WEIGHTS) + i] != 0); ++i)
            ++numWeights;
        return numWeights;
    }

    public final float getWeight(final int vertexIdx, final int weightIdx) {
        byte weightByte = weightBytes[(vertexIdx * MAX_NUM_WEIGHTS) + weightIdx];
        // Example: a stored byte of -128 reads as 128/255, about 0.502.
        return (weightByte & 0xFF) / 255.0f;
    }

    /**
     * Copies an array of byte integers (one byte per joint weight) into a ByteBuffer.
     *
     * @param weights The buffer to copy to.
     * @see #getWeight
     */
    public final void getWeights(ByteBuffer weights) {
        weights.put(this.weightBytes);
    }

    public final void set(final int vertexIdx, final int weightIdx, final int id, final float weight) {
        int idx = (vertexIdx * MAX_NUM_WEIGHTS) + weightIdx;
        matrixIds[idx] = (byte) (id);
        // The weight is scaled by 255 and truncated toward zero before the byte cast, so 0.5
        // stores 127 and 1.0 stores 255, which getWeight maps back to 1.0. Ids keep only their low
        // 8 bits.
        weightBytes[idx] = (byte) (weight * 255.0f);
    }

    public final void set(final int vertexIdx, final SkinVertex skinVertex) {
        final int offset = (vertexIdx << 2); // == vertexIdx * MAX_NUM_WEIGHTS
        byte[] matrixIds = this.matrixIds;
        // Slots past the vertex's active count are cleared, so bytes left from an earlier value
        // cannot extend the weight run.
        int nonZeroWeights = skinVertex.countActiveWeights();
        for (int i = 0; i < MAX_NUM_WEIGHTS; ++i)
            matrixIds[offset + i] = (i < nonZeroWeights) ? ((byte) (skinVertex.ids[i])) : ((byte) 0);

        byte[] weightBytes = this.weightBytes;
        nonZeroWeights = skinVertex.countActiveWeights();
        for (int i = 0; i < MAX_NUM_WEIGHTS; ++i)
            weightBytes[offset + i] = (i < nonZeroWeights) ? ((byte) (skinVertex.weights[i] * 255.0f)) : (byte) 0;
    }

    /**
     * Copies one vertex's four id slots and four weight slots from index fromIdx of the source to
     * index toIdx here.
     */
    public final void set(final SkinVertices skinVertices, final int fromIdx, final int toIdx) {
        final int fromIdxS = fromIdx << 2; // == fromIdx * MAX_NUM_WEIGHTS
        final int toIdxS = toIdx << 2; // == toIdx * MAX_NUM_WEIGHTS
        this.matrixIds[toIdxS] = skinVertices.matrixIds[fromIdxS];
        this.matrixIds[toIdxS + 1] = skinVertices.matrixIds[fromIdxS + 1];
        this.matrixIds[toIdxS + 2] = skinVertices.matrixIds[fromIdxS + 2];
        this.matrixIds[toIdxS + 3] = skinVertices.matrixIds[fromIdxS + 3];
        this.weightBytes[toIdxS] = skinVertices.weightBytes[fromIdxS];
        this.weightBytes[toIdxS + 1] = skinVertices.weightBytes[fromIdxS + 1];
        this.weightBytes[toIdxS + 2] = skinVertices.weightBytes[fromIdxS + 2];
        this.weightBytes[toIdxS + 3] = skinVertices.weightBytes[fromIdxS + 3];
    }

    /**
     * Copies source.length vertices' worth of slots, starting at fromIdx in the source, to toIdx
     * here. System.arraycopy throws IndexOutOfBoundsException if either range runs past its array.
     */
    public final void setElements(final SkinVertices skinVertices, final int fromIdx, final int toIdx) {
        final int fromIdxS = fromIdx << 2; // == fromIdx * MAX_NUM_WEIGHTS
        final int toIdxS = toIdx << 2; // == toIdx * MAX_NUM_WEIGHTS
        final int size = (skinVertices.length << 2); // == skinVertices.length * MAX_NUM_WEIGHTS
        System.arraycopy(skinVertices.matrixIds, fromIdxS, matrixIds, toIdxS, size);
        System.arraycopy(skinVertices.weightBytes, fromIdxS, weightBytes, toIdxS, size);
    }

    public final void setMatrixID(final int vertexIdx, final int weightIdx, final int id) {
        int idx = (vertexIdx * MAX_NUM_WEIGHTS) + weightIdx;
        matrixIds[idx] = (byte) (id);
    }

    public final void setWeight(final int vertexIdx, final int weightIdx, final float weight) {
        int idx = (vertexIdx * MAX_NUM_WEIGHTS) + weightIdx;
        weightBytes[idx] = (byte) (weight * 255.0f);
    }
}
