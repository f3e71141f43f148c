/*
 * Declares a reader of primitive values and arrays in a chosen ByteOrder, plus factories that pick
 * an implementation by access pattern. A buffered channel reader serves forward reading, an
 * in-memory reader allows seeks over a whole input, and a reader over a Stream reopens it when
 * needed. Default methods build fixed-length and zero-terminated text on top of readByte and
 * readBytes.
 */
package com.ixledex.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import collada.BufferedByteInputStream;
import collada.MemoryByteInputStream;
import collada.StreamByteInputStream;

/**
 * Reads typed binary values in a fixed byte order.
 */
public interface IByteInputStream extends Closeable {
	/**
	 * A stream that can move its read position.
	 */
	interface Seekable extends IByteInputStream {
		/**
		 * Moves the read position to an offset from the start.
		 */
		void seek(long offset) throws IOException;
		
		/**
		 * Returns the read position, as an offset from the start.
		 */
		long tell() throws IOException;
	}
	
	
	/** The size of the read buffer of {@link #of(InputStream, ByteOrder)}. */
	int DEFAULT_BUFFER_SIZE = 64 * 1024;
	
	
	/**
	 * Reads an input stream through a buffer.
	 */
	static IByteInputStream of(InputStream input, ByteOrder order) {
		// Delegates with a buffer of 65536 bytes.
		return of(input, order, DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * Reads an input stream through a buffer of the given size. The stream never reads ahead more
	 * than that many bytes of the input.
	 */
	static IByteInputStream of(InputStream input, ByteOrder order, int bufferSize) {
		// The InputStream is adapted to a readable channel, which BufferedByteInputStream reads in
		// blocks of bufferSize.
		return new BufferedByteInputStream(Channels.newChannel(input), order, bufferSize);
	}
	
	/**
	 * Reads the whole input stream into memory first.
	 */
	static IByteInputStream.Seekable ofBuffered(InputStream input, ByteOrder order) {
		// This factory and ofSeekable are the only ones that return a Seekable; of returns a
		// reader without seek.
		return new MemoryByteInputStream(input, order);
	}
	
	/**
	 * Opens a stream for reading with seeks; seeking backwards reopens it.
	 */
	static IByteInputStream.Seekable ofSeekable(Stream stream, ByteOrder order) throws IOException {
		// Takes a Stream rather than an InputStream so the reader can open it again; opening it
		// can throw an IOException.
		return new StreamByteInputStream(stream, order);
	}
	
	
	/**
	 * Returns the number of bytes that can be read without blocking.
	 */
	int available() throws IOException;
	
	ByteOrder getOrder();
	
	/**
	 * Reads one byte, as a value from 0 to 255.
	 */
	int readByte() throws IOException;
	
	void readBytes(byte[] dst, int offset, int len) throws IOException;
	
	char readChar() throws IOException;
	
	void readChars(char[] dst, int offset, int len) throws IOException;
	
	double readDouble() throws IOException;
	
	void readDoubles(double[] dst, int offset, int len) throws IOException;
	
	float readFloat() throws IOException;
	
	void readFloats(float[] dst, int offset, int len) throws IOException;
	
	/**
	 * Reads all bytes left.
	 */
	byte[] readFully() throws IOException;
	
	int readInt() throws IOException;
	
	void readInts(int[] dst, int offset, int len) throws IOException;
	
	long readLong() throws IOException;
	
	void readLongs(long[] dst, int offset, int len) throws IOException;
	
	short readShort() throws IOException;
	
	void readShorts(short[] dst, int offset, int len) throws IOException;
	
	void skip(long bytesToSkip) throws IOException;
	
	/**
	 * Reads a text of a fixed number of bytes, one character per byte (ISO-8859-1), zeros
	 * included.
	 */
	default String readString(int length) throws IOException {
		// A negative length fails when the array is allocated, with NegativeArraySizeException,
		// before anything is read.
		byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		// ISO-8859-1 maps each byte to one char of the same value, so the result has exactly
		// length characters and zero bytes become zero chars.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Reads a text of a fixed number of bytes, one character per byte (ISO-8859-1), that ends at
	 * its first zero byte.
	 */
	default String readStringNullTerminatedFixedLength(int length) throws IOException {
		byte[] bytes = new byte[length];
		// All length bytes are consumed even when the text ends early, so the stream stays aligned
		// to the end of the field. Example: for length 8 and bytes A, B, 0, C and four zeros, the
		// result is AB.
		readBytes(bytes, 0, length);
		int end = 0;
		while (end < length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Reads a text up to and including its terminating zero byte, or up to the maximum length.
	 */
	default String readStringNullTerminatedVarLength(int maxLength, Charset charset) throws IOException {
		// Unlike the fixed form, only bytes up to the terminator are consumed, and the zero byte
		// is read but not kept. If maxLength bytes pass with no zero, reading stops there and any
		// later terminator is left unread.
		byte[] bytes = new byte[maxLength];
		int length = 0;
		while (length < maxLength) {
			int b = readByte();
			if (b == 0) {
				break;
			}
			bytes[length++] = (byte) b;
		}
		// Decoding happens once, after the loop, over the collected bytes only.
		return new String(bytes, 0, length, charset);
	}
}
