/*
 * Decodes a stream that was encoded in blocks as long as the key. Each block is xored with the key
 * and its whole bit sequence is reversed. Every full block after the first is also xored with the
 * previous raw block read from the source. fillBuffer pulls one block from the source, and
 * decodeBlock writes the decoded bytes into output; read and skip then consume output and refill
 * when it runs dry. blockLen is shared by both halves: it counts block bytes while filling and
 * unconsumed output bytes afterwards, so a new block is read only once it reaches zero.
 */
package collada;

import java.io.IOException;
import java.io.InputStream;

public final class ChainedKeyInputStream extends InputStream {
    /**
     * the source input stream
     */
    private final InputStream source;
    /**
     * the key for the chain mode
     */
    private final byte[] key;
    /**
     * the encoded block buffer
     */
    private final byte[] block;
    /**
     * the previous encoded block
     */
    private final byte[] prevBlock;
    /**
     * the output buffer
     */
    private final byte[] output;
    /**
     * output read position
     */
    private int outPos;
    /**
     * current block valid buffer length
     */
    private int blockLen;
    /**
     * number of read blocks
     */
    private int blockCount;

    /**
     * All three buffers share the key length, so each block, the key and the previous block line
     * up byte for byte; a zero-length key makes every read report end of stream.
     */
    public ChainedKeyInputStream(final InputStream source, final byte[] key) {
        this.source = source;
        this.key = key;
        block = new byte[key.length];
        prevBlock = new byte[key.length];
        output = new byte[key.length];
        outPos = blockLen = blockCount = 0;
    }

    /**
     * Reverses the bits of a byte
     *
     * @param b byte to reverse
     * @return reversed byte
     */
    private static final byte reverseBits(final byte b) {
        // Moves bit k to bit 7-k, so 0x01 becomes 0x80 and 0x03 becomes 0xC0; masking each bit
        // before shifting keeps the sign extension of b out of the result.
        byte out = 0;
        out |= (b & 0x80) >> 7;
        out |= (b & 0x01) << 7;
        out |= (b & 0x02) << 5;
        out |= (b & 0x04) << 3;
        out |= (b & 0x08) << 1;
        out |= (b & 0x10) >> 1;
        out |= (b & 0x20) >> 3;
        out |= (b & 0x40) >> 5;
        return out;
    }

    /**
     * Fill the buffer with the next block
     *
     * @throws IOException
     */
    private final void fillBuffer() throws IOException {
        // Decoded bytes of the current block are still unconsumed, so no new block is read yet.
        if (blockLen > 0)
            return;
        // Loops because the source may return fewer bytes than asked for; a short block is
        // accepted only when the input ends.
        while (blockLen < block.length) {
            final int read = source.read(block, blockLen, block.length - blockLen);
            if (read < 0)
                break;
            blockLen += read;
        }
        // Runs even when nothing was read, which leaves blockLen at zero so callers see end of
        // stream.
        decodeBlock();
    }

    /**
     * Reverts the bit order of a byte buffer.
     */
    private static final void reverseBitOrder(final byte[] dest, final byte[] source, final int length) {
        // Swaps mirrored positions while reversing each byte, so the bit string of the whole block
        // is reversed. Both bytes are read before either is written, which lets dest and source be
        // the same array. For length 3, bytes 0 and 2 swap, and byte 1 is reversed alone below.
        for (int i = 0, m = length / 2; i < m; i++) {
            final int j = length - 1 - i;
            final byte prev = reverseBits(source[i]);
            dest[i] = reverseBits(source[j]);
            dest[j] = prev;
        }
        if (length % 2 == 1)
            dest[length / 2] = reverseBits(source[length / 2]);
    }

    /**
     * Binary xor with 2 arrays into a single array
     *
     * @param dest   array to write to
     * @param input0 source array 0
     * @param input1 source array 1
     * @param len    length of filling
     */
    private static final void xorInto(final byte[] dest, final byte[] input0, final byte[] input1, final int len) {
        for (int i = 0; i < len; i++) {
            dest[i] = (byte) (input0[i] ^ input1[i]);
        }
    }

    /**
     * decodes the next data block
     */
    private final void decodeBlock() {
        // The first block and a short final block skip the chaining step; only full blocks after
        // the first are xored with the previous block.
        if (blockCount == 0) {
            xorInto(output, block, key, blockLen);
            reverseBitOrder(output, output, blockLen);
        } else if (blockLen < block.length) {
            xorInto(output, block, key, blockLen);
            reverseBitOrder(output, output, blockLen);
        } else {
            xorInto(output, block, key, blockLen);
            reverseBitOrder(output, output, blockLen);
            xorInto(output, output, prevBlock, blockLen);
        }
        // Keeps the raw encoded block, not the decoded output, as the chaining input for the next
        // block.
        System.arraycopy(block, 0, prevBlock, 0, blockLen);
        // Output restarts at its first byte, and blockLen now counts the decoded bytes left to
        // hand out.
        outPos = 0;
        blockCount++;
    }

    @Override
    public final int available() throws IOException {
        // Adds the decoded bytes still waiting in output to what the source reports.
        final int buf = blockLen, src = source.available();
        if (src > 0 || buf > 0)
            return (src > 0 ? src : 0) + (buf > 0 ? buf : 0);
        return src;
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final int read() throws IOException {
        fillBuffer();
        if (blockLen == 0)
            return -1;
        // Masks to 0..255 so that a byte such as 0xFF is not returned as -1.
        final int val = output[outPos++] & 0xff;
        blockLen--;
        return val;
    }

    @Override
    public final int read(final byte[] buffer, final int offset, int remain) throws IOException {
        if (remain == 0)
            return 0;
        int readSum = 0;
        int index = offset;
        while (remain > 0) {
            fillBuffer();
            if (blockLen == 0)
                break;

            // Copies at most what remains of the current decoded block; the next pass refills when
            // it is used up.
            int rd = remain > blockLen ? blockLen : remain;
            System.arraycopy(output, outPos, buffer, index, rd);
            readSum += rd;
            index += rd;
            remain -= rd;
            blockLen -= rd;
            outPos += rd;
        }
        // Returns -1 only when nothing could be copied because the input had ended.
        return readSum == 0 ? -1 : readSum;
    }

    @Override
    public final long skip(long remain) throws IOException {
        if (remain == 0)
            return 0;
        int readSum = 0;
        while (remain > 0) {
            fillBuffer();
            if (blockLen == 0)
                break;
            // The cast is reached only when remain is at most blockLen, so the value fits in an
            // int.
            int rd = remain > blockLen ? blockLen : (int) remain;
            readSum += rd;
            remain -= rd;
            blockLen -= rd;
            outPos += rd;
        }
        // Like read, reports -1 instead of 0 when the stream was already exhausted.
        return readSum == 0 ? -1 : readSum;
    }
}
