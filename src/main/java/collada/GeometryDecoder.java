/*
 * Turns varint-encoded geometry data back into usable arrays. decodeVertices can first undo
 * parallelogram prediction along the first triangle strip. It then scales the quantized integers
 * into floats, using per-attribute bounds read from the geometry node. decodeIndices can undo
 * zigzag deltas, expand a strip from bit flags, and apply high-watermark decoding. The watermark's
 * running value lives in a caller-owned one-element array, so successive primitive sets must be
 * decoded in order, sharing that array.
 */
package collada;

import com.ixledex.model.reader.osgjs.OsgjsStruct;

import java.util.Iterator;

final class GeometryDecoder {
    public static Object decodeVertices(OsgjsStruct.GeometryNode geometryNode, OsgjsStruct.Element attribute,
                                        final Object result) {
        // Any other encoding is returned untouched, without the float conversion.
        if (!"varint".equals(attribute.slot.encoding)) return result;

        int[] primitiveIndex = null;

        Iterator<OsgjsStruct.PrimitiveSet> primitives = geometryNode.primitiveSets.iterator();
        while (primitives.hasNext()) {
            OsgjsStruct.PrimitiveSet primitive = primitives.next();
            if ("TRIANGLE_STRIP".equals(primitive.mode)) {
                primitiveIndex = primitive.indices;
                break;
            }
        }

        int[] attributeArrayResult = (int[]) result;
        int attributeItemSize = attribute.itemSize;

        // Bit 2 of vertex_mode turns on prediction: each strip vertex first reached as the fourth
        // of a window gets v1 + v2 - v0 added, which turns stored residuals into values. tmpResult
        // marks vertices already resolved, and the first three strip vertices are taken as stored.
        if ((geometryNode.getInt("vertex_mode") & 2) != 0) {
            final int[] tmpResult = new int[attributeArrayResult.length / attributeItemSize];

            final int i2 = primitiveIndex.length - 1;
            tmpResult[primitiveIndex[0]] = 1;
            tmpResult[primitiveIndex[1]] = 1;
            tmpResult[primitiveIndex[2]] = 1;

            for (int i = 2; i < i2; i++) {
                final int i1 = i - 2;
                final int index0 = primitiveIndex[i1];
                final int index1 = primitiveIndex[i1 + 1];
                final int index2 = primitiveIndex[i1 + 2];
                final int index3 = primitiveIndex[i1 + 3];
                if (1 != tmpResult[index3]) {
                    tmpResult[index3] = 1;
                    final int offset0 = index0 * attributeItemSize;
                    final int offset1 = index1 * attributeItemSize;
                    final int offset2 = index2 * attributeItemSize;
                    final int offset3 = index3 * attributeItemSize;
                    for (int j = 0; j < attributeItemSize; j++) {
                        attributeArrayResult[offset3 + j] = attributeArrayResult[offset3 + j] +
                                attributeArrayResult[offset1 + j] +
                                attributeArrayResult[offset2 + j] -
                                attributeArrayResult[offset0 + j];
                    }
                }
            }
        }

        double[] bbl, h;
        final float[] decodedValues = new float[attributeArrayResult.length];

        // Attribute id 2 picks the vertex position bounds and id 3 the first UV set; any other id
        // throws.
        switch (ComponentMap.ordinals[attribute.id - 1]) {
            case 1:
                bbl = new double[]{geometryNode.getDouble("vtx_bbl_x"), geometryNode.getDouble("vtx_bbl_y"), geometryNode.getDouble("vtx_bbl_z")};
                h = new double[]{geometryNode.getDouble("vtx_h_x"), geometryNode.getDouble("vtx_h_y"), geometryNode.getDouble("vtx_h_z")};
                break;
            case 2:
                bbl = new double[]{geometryNode.getDouble("uv_0_bbl_x"), geometryNode.getDouble("uv_0_bbl_y")};
                h = new double[]{geometryNode.getDouble("uv_0_h_x"), geometryNode.getDouble("uv_0_h_y")};
                break;
            default:
                throw new UnsupportedOperationException();
        }

        dequantize(attributeArrayResult, decodedValues, bbl, h, attributeItemSize);
        return decodedValues;
    }

    /**
     * Each component a of item j becomes bbl[a] + q * h[a]; for example, bbl 1.0, h 0.5 and a
     * stored 4 give 3.0.
     */
    private static void dequantize(final int[] array, final float[] result, final double[] bbl, final double[] h, final int size) {
        final int attributeDataLength = array.length / size;
        for (int j = 0; j < attributeDataLength; j++) {
            final int offset = j * size;
            for (int a = 0; a < size; a++) {
                final int index = offset + a;
                result[index] = (float) (bbl[a] + array[index] * h[a]);
            }
        }
    }

    public static int[] decodeIndices(OsgjsStruct.GeometryNode geometryNode, int[] indiceArray,
                                      int[] indiceLastDecoded, OsgjsStruct.PrimitiveSet primitive) {
        int[] decoded = indiceArray;
        // For other encodings the input array is returned as-is; otherwise it is rewritten in
        // place.
        if (!"varint".equals(primitive.element.slot.encoding)) return indiceArray;

        int triangle_mode = geometryNode.getInt("triangle_mode");

        // With bit 4 the array holds the output count, the number of 32-bit flag words, the first
        // index, the flag words, and then the compressed indices.
        final boolean usestripLength = "TRIANGLE_STRIP".equals(primitive.mode) && (triangle_mode & 4) != 0;
        int offsetCompressed = 0;
        if (usestripLength) {
            if (indiceArray.length < 3 || indiceArray[1] < 0 || indiceArray[1] > indiceArray.length - 3
                    || indiceArray[0] < 0 || indiceArray[0] > ((long) indiceArray[1] << 5)) {
                throw new IllegalArgumentException("Invalid strip length data");
            }
            offsetCompressed = 3 + indiceArray[1];
            decoded = new int[indiceArray[0]];
        }

        if ((triangle_mode & 1) != 0) {
            //zigzag decoding
            final int t = indiceArray.length;
            int v = indiceArray[offsetCompressed];
            for (int i = offsetCompressed + 1; i < t; i++) {
                final int pre = indiceArray[i];
                final int mask = -(pre & 1);
                v += mask ^ (pre >> 1);
                indiceArray[i] = v;
            }
        }

        if (usestripLength) {
            final boolean bcw = (triangle_mode & 2) != 0;
            int degreeI = indiceArray[2];
            int degreeJ = indiceArray[1];
            // Leading bits of the last flag word are skipped so that exactly the output count is
            // written; 40 indices over 2 words give overIndex 24, so the second word yields 8.
            final int overIndex = (degreeJ << 5) - decoded.length;

            for (int j = 0; j < degreeJ; j++) {
                long degree = 0xFFFFFFFFL & indiceArray[j + 3];
                int offsetResult = j << 5;
                int t = j == degreeJ - 1 ? overIndex : 0;
                for (; t < 32; t++) {
                    long mask = Integer.MIN_VALUE >>> t;
                    int i;
                    // A set bit emits the next compressed value while keeping the current index; a
                    // clear bit emits the current index and then advances it by one, or keeps it
                    // when bit 2 is set.
                    if ((degree & mask) != 0L) {
                        //swap
                        i = degreeI;
                        degreeI = indiceArray[offsetCompressed++];
                    } else {
                        i = bcw ? degreeI : degreeI + 1;
                    }
                    decoded[offsetResult++] = degreeI;
                    degreeI = i;
                }
            }
        }
        // Each value d becomes f - d, and a result that reaches f raises f past it; with f at 5, a
        // 0 gives 5 and f becomes 6, then a 2 gives 4.
        if ((2 & triangle_mode) != 0) {
            final int r = decoded.length;
            int f = indiceLastDecoded[0];
            for (int i = 0; i < r; i++) {
                int f2 = f - (decoded[i]);
                decoded[i] = f2;
                if (f <= f2) f = ++f2;
            }
            // Stored back so the next primitive set continues from this watermark.
            indiceLastDecoded[0] = f;
        }

        return decoded;
    }
}
