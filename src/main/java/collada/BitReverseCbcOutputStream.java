package collada;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IO stream that applies the bit reverse encryption in CBC mode.
 */
public final class BitReverseCbcOutputStream extends OutputStream {

	private final OutputStream out;
	private final byte[] key;
	private final byte[] buffer;
	private final byte[] chain;
	private int bufferCount;
	private int blockCount;

	/**
	 * Creates a new stream for specified key and target stream.
	 *
	 * @param out The downstream stream.
	 * @param key The key of this stream.
	 */
	public BitReverseCbcOutputStream(OutputStream out, byte[] key) {
		this.out = out;
		this.key = key;
		// The block size equals the key length, and a final block may be shorter.
		buffer = new byte[key.length];
		chain = new byte[key.length];
		bufferCount = 0;
		blockCount = 0;
	}

	/**
	 * Mirrors the bit order, e.g. 0x01 becomes 0x80. The bit masks keep each step inside the low 8
	 * bits, so sign extension of b does not matter.
	 */
	private static final byte reverseBits(byte b) {
		byte ret = 0;
		ret |= (b & (1 << 0)) << 7;
		ret |= (b & (1 << 1)) << 5;
		ret |= (b & (1 << 2)) << 3;
		ret |= (b & (1 << 3)) << 1;
		ret |= (b & (1 << 4)) >> 1;
		ret |= (b & (1 << 5)) >> 3;
		ret |= (b & (1 << 6)) >> 5;
		ret |= (b & (1 << 7)) >> 7;
		return ret;
	}

	private final void flushIfFull() throws IOException {
		if (bufferCount < buffer.length) return;
		encryptBlock();
	}

	private static final void reverseBlock(byte dst[], byte src[], int len) {
		final int max = len / 2;
		int i = 0;
		for (; i < max; i++) {
			// Cache the values, so we don't overwrite them.
			final int c = len - 1 - i;
			// Both bytes are read before either is written, so dst may be the same array as src.
			byte data0 = src[i], data1 = src[c];
			// Do the swap.
			dst[i] = reverseBits(data1);
			dst[c] = reverseBits(data0);
		}
		// For an odd length, the middle byte is only bit-reversed and stays in place.
		if (len % 2 == 1) {
			dst[i] = reverseBits(src[i]);
		}
	}

	private static final void xorBlock(byte dst[], byte blk0[], byte blk1[], int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = (byte) (blk0[i] ^ blk1[i]);
		}
	}

	private final void encryptBlock() throws IOException {
		final int count = bufferCount;
		// Xor already existing data with previous block, if we're not the first.
		if (blockCount != 0 && count >= buffer.length) {
			// chain still holds the previous ciphertext block here. It is overwritten just below.
			xorBlock(buffer, chain, buffer, count);
		}

		// Reverse bit order of buffer into chain.
		reverseBlock(chain, buffer, count);

		// Then xor with the key.
		xorBlock(chain, chain, key, count);

		// The chain is now the encrypted block, so we write it and clear the buffer.
		out.write(chain, 0, count);
		bufferCount = 0;

		// Increase the block count, this is used to detect the first block.
		blockCount++;
	}

	@Override
	public final void close() throws IOException {
		flush();
		out.close();
	}

	@Override
	public final void flush() throws IOException {
		// Flushing mid-stream emits a short block and restarts buffering. The output therefore
		// depends on when flush is called.
		if (bufferCount > 0) {
			encryptBlock();
		}
		out.flush();
	}

	@Override
	public final void write(int i) throws IOException {
		buffer[bufferCount++] = (byte) i;
		flushIfFull();
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// Get the length to write to the end of the current buffer.
			int maxLen = buffer.length - bufferCount;
			int writeLen = len > maxLen ? maxLen : len;
			// Copy data from source and increase buffer count.
			System.arraycopy(b, off, buffer, bufferCount, writeLen);
			bufferCount += writeLen;
			// Flush it if full.
			flushIfFull();
			// Keep states.
			len -= writeLen;
			off += writeLen;
		}
	}
}
