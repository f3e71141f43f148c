/*
 * Buffers an InputStream lazily so bytes can be read at any position: read and readAt fetch blocks
 * only until the wanted position is covered, and the growing data array keeps everything fetched.
 * onFetch appends bytes obtained elsewhere, and toArray and toByteBuffer return copies of what is
 * held so far. Positions are ints, so the held data is bounded by the int range.
 */
package com.ixledex.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The bytes of an input stream, fetched into memory as far as they are needed.
 */
public final class ByteArray {
	private static final int FETCH_SIZE = 8192;
	
	private final InputStream source;
	/**
	 * Bytes 0 to size-1 are valid; the rest is spare room for the next fetch.
	 */
	private byte[] data = new byte[FETCH_SIZE];
	private int size;
	/**
	 * Set once the source reports its end; after that, fetch returns false without reading the
	 * source again.
	 */
	private boolean end;
	
	
	public ByteArray(InputStream source) {
		this.source = source;
	}
	
	
	private void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			// Capacity at least doubles when it grows. Example: with 8192 bytes held, a fetch
			// needs 16384 and gets exactly that; with 16384 held, it needs 24576 and gets 32768.
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}
	
	/**
	 * Fetches one more block from the source.
	 * 
	 * @return {@code false} at the end of the source
	 */
	private boolean fetch() throws IOException {
		if (end) {
			return false;
		}
		ensureCapacity(size + FETCH_SIZE);
		// Asks for all spare room, at least FETCH_SIZE bytes, though the source may return fewer.
		int n = source.read(data, size, data.length - size);
		if (n < 0) {
			end = true;
			return false;
		}
		size += n;
		return true;
	}
	
	/**
	 * Fetches the source up to its end.
	 */
	public void fetchFully() throws IOException {
		while (fetch()) {
			// keep fetching
		}
	}
	
	/**
	 * Appends bytes taken from the source elsewhere, ahead of those still to be fetched.
	 */
	public void onFetch(byte[] bytes) {
		// The bytes go right after those already held, so later fetches continue after them.
		ensureCapacity(size + bytes.length);
		System.arraycopy(bytes, 0, data, size, bytes.length);
		size += bytes.length;
	}
	
	/**
	 * Copies bytes from a position into a target, fetching them as needed.
	 * 
	 * @return the number of bytes copied; -1 if the position is at or past the end of the source
	 */
	public int read(byte[] target, int offset, int position, int count) throws IOException {
		if (count == 0) {
			return 0;
		}
		// Loops because one fetch may return fewer bytes than are needed to reach the position.
		while (position >= size) {
			if (!fetch()) {
				return -1;
			}
		}
		// Copies only bytes already held, so the count may be less than asked before the source
		// ends. Example: with 10000 bytes held, position 9000 and count 2000 copy 1000.
		int n = Math.min(count, size - position);
		System.arraycopy(data, position, target, offset, n);
		return n;
	}
	
	/**
	 * Returns the byte at a position, fetching it as needed.
	 * 
	 * @return the byte, from 0 to 255; -1 if the position is at or past the end of the source
	 */
	public int readAt(int position) throws IOException {
		while (position >= size) {
			if (!fetch()) {
				return -1;
			}
		}
		// Masking with 0xff turns a signed byte of -1 into 255, which keeps -1 free to mean the
		// end.
		return data[position] & 0xff;
	}
	
	/**
	 * Returns the number of bytes fetched so far.
	 */
	public int size() {
		return size;
	}
	
	/**
	 * Returns a copy of the bytes fetched so far.
	 */
	public byte[] toArray() {
		return Arrays.copyOf(data, size);
	}
	
	/**
	 * Returns a buffer over a copy of the bytes fetched so far, in the given order.
	 */
	public ByteBuffer toByteBuffer(ByteOrder order) {
		return ByteBuffer.wrap(toArray()).order(order);
	}
}
