/*
 * Reads typed values from a byte channel through one direct buffer kept in the caller's byte
 * order. Each read first calls fill, which tops up the buffer from the channel when too few bytes
 * are left. Bulk reads copy as many whole values as are buffered, then loop. The position field
 * counts bytes handed out since open or close, and subclasses use it to seek.
 */
package collada;

import com.ixledex.io.ByteArray;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.MathFunc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class BufferedByteInputStream implements IByteInputStream {

	/**
	 * Byte order for the buffer and for every multi-byte read; it is set once.
	 */
	private final ByteOrder order;

	/**
	 * Protected so that a subclass can put in a new channel after close.
	 */
	protected ReadableByteChannel channel;

	/**
	 * Kept in read mode between calls, with position as the next unread byte and limit as the end
	 * of valid data.
	 */
	private final ByteBuffer buffer;

	/**
	 * Counts bytes consumed by callers, not bytes read from the channel.
	 */
	private long position;

	public BufferedByteInputStream(ReadableByteChannel channel, ByteOrder order, int bufferSize) {
		this.channel = channel;
		this.order = order;
		this.buffer = ByteBuffer.allocateDirect(bufferSize);
		this.buffer.order(order);
		((Buffer) this.buffer).flip();
	}

	/** Holds the leftover bytes while the buffer is refilled. */
	private final byte[] scratch = new byte[8];

	/**
	 * Refills only when fewer than len bytes remain and at most 8 are left, which is enough for
	 * any single primitive. The unread tail is carried to the front of the buffer. For example,
	 * with 1 byte left, fill(2) saves that byte, clears the buffer, puts the byte back and reads
	 * after it. When more than 8 bytes remain, nothing is read, even if len is larger.
	 */
	private void fill(int len) throws IOException {
		int rem = this.buffer.remaining();
		if (rem < len && rem <= 8) {
			if (rem > 0){
				this.buffer.get(scratch, 0, rem);
				((Buffer) this.buffer).clear();
				this.buffer.put(scratch, 0, rem);
			} else {
				((Buffer) this.buffer).clear();
			}
			// A single read may return fewer bytes than requested, so reading goes on until len
			// bytes are buffered, the buffer is full or the stream ends.
			while (channel.read(this.buffer) > 0 && this.buffer.position() < len && this.buffer.hasRemaining()) {
			}
			((Buffer) this.buffer).flip();
		}
	}

	public final long getPosition() {
		return this.position;
	}

	@Override
	public int available() throws IOException {
		// Refills only when the buffer is empty. The result is just what is buffered, not what is
		// left in the whole channel.
		if (this.buffer.remaining() == 0) {
			fill(1);
		}
		return this.buffer.remaining();
	}

	@Override
	public void close() throws IOException {
		// Setting position to 0 and then flipping leaves limit 0, so the buffer is empty. Nulling
		// the channel makes a second close leave the channel alone.
		this.position = 0;
		((Buffer) this.buffer).position(0);
		((Buffer) this.buffer).flip();
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	@Override
	public ByteOrder getOrder() {
		return this.order;
	}

	@Override
	public int readByte() throws IOException {
		fill(1);
		int res = this.buffer.get() & 0xff;
		this.position += 1;
		return res;
	}

	@Override
	public void readBytes(byte[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			// Each pass tops up the buffer and copies whatever is there. An EOFException is thrown
			// only when a refill brings no bytes at all.
			fill(1);
			count = MathFunc.min(len, this.buffer.remaining());
			if (count <= 0) {
				throw new EOFException();
			}
			this.buffer.get(dst, offset, count);
			this.position += count;
			len -= count;
			offset += count;
		}
	}

	@Override
	public char readChar() throws IOException {
		fill(2);
		char res = this.buffer.getChar();
		this.position += 2;
		return res;
	}

	@Override
	public void readChars(char[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			fill(2);
			// Only whole chars are counted. An odd trailing byte stays buffered, and the next
			// fill(2) moves it to the front.
			count = MathFunc.min(len, this.buffer.remaining() / 2);
			if (count <= 0) {
				throw new EOFException();
			}
			// The char view starts at the current byte position and uses the buffer's byte order.
			// It does not move the byte buffer, so the next line advances it by 2 bytes per char;
			// for example, 3 chars move it 6 bytes.
			this.buffer.asCharBuffer().get(dst, offset, count);
			((Buffer) this.buffer).position(this.buffer.position() + (count << 1));
			this.position += count << 1;
			len -= count;
			offset += count;
		}
	}

	@Override
	public double readDouble() throws IOException {
		fill(8);
		double res = this.buffer.getDouble();
		this.position += 8;
		return res;
	}

	@Override
	public void readDoubles(double[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			fill(8);
			// Each double is 8 bytes, so 20 buffered bytes give count 2, and 4 bytes wait for the
			// next fill.
			count = MathFunc.min(len, this.buffer.remaining() / 8);
			if (count <= 0) {
				throw new EOFException();
			}
			this.buffer.asDoubleBuffer().get(dst, offset, count);
			((Buffer) this.buffer).position(this.buffer.position() + (count << 3));
			this.position += count << 3;
			len -= count;
			offset += count;
		}
	}

	@Override
	public float readFloat() throws IOException {
		fill(4);
		float res = this.buffer.getFloat();
		this.position += 4;
		return res;

	}

	@Override
	public void readFloats(float[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			fill(4);
			count = MathFunc.min(len, this.buffer.remaining() / 4);
			if (count <= 0) {
				throw new EOFException();
			}
			this.buffer.asFloatBuffer().get(dst, offset, count);
			((Buffer) this.buffer).position(this.buffer.position() + (count << 2));
			this.position += count << 2;
			len -= count;
			offset += count;
		}
	}

	@Override
	public byte[] readFully() throws IOException {
		// Bytes already buffered are handed over first, so they come before the rest of the
		// channel in the result.
		ByteArray byteFetch = new ByteArray(Channels.newInputStream(channel));
		if (this.buffer.remaining() > 0) {
			byte[] toFix = new byte[this.buffer.remaining()];
			this.buffer.get(toFix);
			byteFetch.onFetch(toFix);
		}
		byteFetch.fetchFully();
		byte[] result = byteFetch.toArray();
		// Adds every returned byte, buffered ones included, to the consumed count.
		this.position += result.length;
		return result;
	}

	@Override
	public int readInt() throws IOException {
		fill(4);
		int res = this.buffer.getInt();
		this.position += 4;
		return res;

	}

	@Override
	public void readInts(int[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			fill(4);
			count = MathFunc.min(len, this.buffer.remaining() / 4);
			if (count <= 0) {
				throw new EOFException();
			}
			this.buffer.asIntBuffer().get(dst, offset, count);
			((Buffer) this.buffer).position(this.buffer.position() + (count << 2));
			this.position += count << 2;
			len -= count;
			offset += count;
		}
	}

	@Override
	public long readLong() throws IOException {
		fill(8);
		long res = this.buffer.getLong();
		this.position += 8;
		return res;

	}

	@Override
	public void readLongs(long[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			fill(8);
			count = MathFunc.min(len, this.buffer.remaining() / 8);
			if (count <= 0) {
				throw new EOFException();
			}
			this.buffer.asLongBuffer().get(dst, offset, count);
			((Buffer) this.buffer).position(this.buffer.position() + (count << 3));
			this.position += count << 3;
			len -= count;
			offset += count;
		}
	}

	@Override
	public short readShort() throws IOException {
		fill(2);
		short res = this.buffer.getShort();
		this.position += 2;
		return res;
	}

	@Override
	public void readShorts(short[] dst, int offset, int len) throws IOException {
		int count;
		while (len > 0) {
			fill(2);
			count = MathFunc.min(len, this.buffer.remaining() / 2);
			if (count <= 0) {
				throw new EOFException();
			}
			this.buffer.asShortBuffer().get(dst, offset, count);
			((Buffer) this.buffer).position(this.buffer.position() + (count << 1));
			this.position += count << 1;
			len -= count;
			offset += count;
		}
	}

	/**
	 * Skips by consuming buffered bytes and refilling. For example, skipping 100 bytes with 20
	 * buffered takes no refill at first, because more than 8 remain. The first pass consumes 20,
	 * and the next pass refills for the remaining 80.
	 */
	@Override
	public void skip(long bytesToSkip) throws IOException {
		int count = 0;
		while (bytesToSkip > 0) {
			// fill takes an int, so requests above Integer.MAX_VALUE are split across passes.
			if (bytesToSkip > Integer.MAX_VALUE) {
				fill(count = Integer.MAX_VALUE);
			} else {
				fill(count = (int) bytesToSkip);
			}
			count = MathFunc.min(count, this.buffer.remaining());
			// Nothing buffered after a refill means the channel has ended before the skip
			// finished.
			if (count == 0) {
				throw new EOFException();
			}
			((Buffer) this.buffer).position(this.buffer.position() + count);
			this.position += count;
			bytesToSkip -= count;
		}
	}

}
