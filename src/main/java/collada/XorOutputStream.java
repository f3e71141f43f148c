package collada;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IO stream that applies the simple xor encryption using the specified key.
 */
public final class XorOutputStream extends OutputStream {

	private final OutputStream out;
	private final byte[] key;
	private final byte[] buffer;
	private int keyPos;

	/**
	 * Creates a new stream for specified key and target stream.
	 *
	 * @param out The downstream stream.
	 * @param key The key of this stream.
	 */
	public XorOutputStream(OutputStream out, byte[] key) {
		this.out = out;
		this.key = key;
		keyPos = 0;
		buffer = new byte[1024];
	}

	private final byte xorByte(byte b) {
		byte ret = (byte) (b ^ key[keyPos]);
		// Cycles through the key, e.g. with a key of length 3, the positions go 0,1,2,0. The
		// position is kept across calls, so byte-at-a-time writes and array writes give the same
		// output.
		keyPos = ++keyPos % key.length;
		return ret;
	}

	@Override
	public final void close() throws IOException {
		flush();
		out.close();
	}

	@Override
	public final void flush() throws IOException {
		out.flush();
	}

	@Override
	public final void write(int i) throws IOException {
		out.write(xorByte((byte) i) & 0xFF);
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// Get the length to write to the end of the current buffer.
			int maxLen = 1024;
			int writeLen = len > maxLen ? maxLen : len;
			// Copy data from source and increase buffer count.
			for (int i = 0; i < writeLen; i++) {
				buffer[i] = xorByte(b[i + off]);
			}
			out.write(buffer, 0, writeLen);
			// Keep states.
			len -= writeLen;
			off += writeLen;
		}
	}
}
