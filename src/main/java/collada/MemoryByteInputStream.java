/*
 * Loads an entire input stream into memory when constructed, then serves typed reads and seeks
 * from that buffer in the given byte order. The position field mirrors the buffer's offset. Bulk
 * reads go through view buffers that do not advance the byte buffer, so they write the tracked
 * position back afterwards.
 */
package collada;

import com.ixledex.io.ByteArray;
import com.ixledex.io.IByteInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MemoryByteInputStream implements IByteInputStream.Seekable {
	private final ByteOrder order;
	private final InputStream input;
	/**
	 * Set to null by close, so available reports 0 afterwards.
	 */
	private ByteBuffer buffer;;

	/**
	 * Bytes consumed so far. Bulk reads, seek and skip write this value back as the buffer
	 * position, so it has to match that index.
	 */
	private long position;

	public MemoryByteInputStream(InputStream input, ByteOrder order) {
		this.input = input;
		this.order = order;
		// Any failure while reading the input is rethrown unchecked, because the constructor
		// declares no exceptions.
		try {
			ByteArray byteArray = new ByteArray(input);
			byteArray.fetchFully();
			buffer = byteArray.toByteBuffer(order);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}

	}

	@Override
	public final int available(){
		return buffer == null ? 0 : buffer.remaining();
	}

	@Override
	public final void close() throws IOException {
		buffer = null;
		position = 0;
		input.close();
	}

	@Override
	public final ByteOrder getOrder() {
		return order;
	}

	@Override
	public final int readByte() {
		int res = buffer.get() & 0xff;
		position++;
		return res;
	}

	@Override
	public final void readBytes(byte[] dst, int offset1, int len) {
		buffer.get(dst, offset1, len);
		position += len;
	}

	@Override
	public final char readChar() {
		char res = buffer.getChar();
		position += 2;
		return res;
	}

	@Override
	public final void readChars(char[] dst, int offset1, int len) {
		buffer.asCharBuffer().get(dst, offset1, len);
		position += len << 1;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final double readDouble() {
		double res = buffer.getDouble();
		position += 8;
		return res;
	}

	@Override
	public final void readDoubles(double[] dst, int offset1, int len) {
		buffer.asDoubleBuffer().get(dst, offset1, len);
		position += len << 3;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final float readFloat() {
		position +=4;
		return buffer.getFloat();
	}

	@Override
	public final void readFloats(float[] dst, int offset1, int len) {
		buffer.asFloatBuffer().get(dst, offset1, len);
		position += len << 2;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final byte[] readFully() {
		// Takes all unread bytes. After close this is an empty array.
		int len = available();
		byte[] dst = new byte[len];
		readBytes(dst, 0, len);
		return dst;
	}

	@Override
	public final int readInt() {
		int res = buffer.getInt();
		position += 4;
		return res;
	}

	@Override
	public final void readInts(int[] dst, int offset1, int len) {
		buffer.asIntBuffer().get(dst, offset1, len);
		position += len << 2;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final long readLong() {
		long res = buffer.getLong();
		position += 8;
		return res;
	}

	@Override
	public final void readLongs(long[] dst, int offset1, int len) {
		buffer.asLongBuffer().get(dst, offset1, len);
		position += len << 3;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final short readShort() {
		short res = buffer.getShort();
		position += 2;
		return res;
	}

	@Override
	public final void readShorts(short[] dst, int offset1, int len) {
		buffer.asShortBuffer().get(dst, offset1, len);
		position += len << 1;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final void seek(long offset) {
		((Buffer) buffer).position((int) offset);
		position = offset;
	}

	@Override
	public final void skip(long bytesToSkip) {
		// The skip is relative to the tracked position. A negative count moves backwards.
		position += bytesToSkip;
		((Buffer) buffer).position((int) position);
	}

	@Override
	public final long tell() {
		return position;
	}

}
