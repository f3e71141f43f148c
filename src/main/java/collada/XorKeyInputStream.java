/*
 * Decodes a stream by xoring each byte with a repeating key, keeping the key position in step with
 * every byte read or skipped.
 */
package collada;

import java.io.IOException;
import java.io.InputStream;

public final class XorKeyInputStream extends InputStream {
    private final InputStream source;
    private final byte[] key;
    private int keyIndex;

    public XorKeyInputStream(final InputStream source, final byte[] key) {
        this.source = source;
        this.key = key;
        keyIndex = 0;
    }

    /**
     * @param b the byte to xor with the current key
     * @return the decoded byte
     */
    private final byte xorByte(byte b) {
        int index;
        b ^= key[index = keyIndex];
        // Wraps around, so with a 4-byte key the positions run 0, 1, 2, 3, 0 and so on.
        keyIndex = (index + 1) % key.length;
        return b;
    }

    @Override
    public final int available() throws IOException {
        return source.available();
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final int read() throws IOException {
        int b = source.read();
        // End of stream (-1) passes through without advancing the key, and decoded bytes are
        // masked to 0..255.
        return b >= 0 ? xorByte((byte) b) & 0xff : b;
    }

    @Override
    public final int read(final byte[] buffer, final int offset, final int length) throws IOException {
        final int read;
        // Only the bytes actually read are decoded, so a short read keeps the key aligned.
        if ((read = source.read(buffer, offset, length)) > 0) {
            for (int i = 0, j = offset; i < read; i++, j++)
                buffer[j] = xorByte(buffer[j]);
        }
        return read;
    }

    @Override
    public final long skip(final long n) throws IOException {
        final long skip;
        if ((skip = source.skip(n)) > 0)
            keyIndex = (int) ((keyIndex + skip) % key.length);
        return skip;
    }
}
