/*
 * Decodes little-endian base-128 variable-length ints from a byte array, with an optional zigzag
 * step that maps the results to signed values.
 */
package collada;

final class VarIntDecoder {
    /** Reads one 7-bit variable-length int into result[elemIndex] and returns the offset after it. */
    private static int readVarInt(byte[] data, int offset, int[] result, int elemIndex) {
        int value = 0;
        // At most five bytes are read, at shifts 0, 7, 14, 21 and 28. For example, the bytes 0xAC
        // 0x02 give 44 | (2 << 7) = 300.
        for (int i = 0; i < 32; i += 7) {
            byte payload = data[offset++];
            value |= (payload & 0x7f) << i;
            if ((payload & 0x80) == 0) {
                result[elemIndex] = value;
                return offset;
            }
        }
        // Reached when five bytes all carry the continuation bit.
        throw new IndexOutOfBoundsException();
    }

    public static int[] readZigZagVarInts(byte[] data, int offset, int length) {
        int[] ints = new int[length];
        for (int i = 0; i < ints.length; ++i) {
            offset = readVarInt(data, offset, ints, i);
            // The zigzag step maps 0, 1, 2 and 3 to 0, -1, 1 and -2.
            ints[i] = (ints[i] >> 1) ^ (-(ints[i] & 1));
        }
        return ints;
    }

    public static int[] readVarInts(byte[] data, int offset, int length) {
        int[] ints = new int[length];
        for (int i = 0; i < ints.length; ++i) offset = readVarInt(data, offset, ints, i);
        return ints;
    }
}
