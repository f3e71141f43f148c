/*
 * Defines a sink for primitive values and arrays of them, each written in one byte order chosen
 * when the stream is made. The static of methods chain down to the three-argument one. It wraps
 * the OutputStream in a channel and hands that channel to BufferedChannelWriter with the order and
 * buffer size. Callers then write values and must flush or close so the buffered bytes reach the
 * output.
 */
package com.ixledex.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.channels.Channels;

import collada.BufferedChannelWriter;

/**
 * Writes typed binary values in a fixed byte order.
 */
public interface IByteOutputStream extends Closeable, Flushable {
	/** The size of the write buffer of {@link #of(OutputStream, ByteOrder)}. */
	int DEFAULT_BUFFER_SIZE = 64 * 1024;
	
	
	/**
	 * Writes to an output stream in the platform's byte order.
	 */
	static IByteOutputStream of(OutputStream output) {
		// The native order differs between machines, so bytes written this way may read back
		// wrongly on another platform; pass an explicit order for data meant to be shared.
		return of(output, ByteOrder.nativeOrder());
	}
	
	/**
	 * Writes to an output stream through a buffer.
	 */
	static IByteOutputStream of(OutputStream output, ByteOrder order) {
		return of(output, order, DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * Writes to an output stream through a buffer of the given size, at least 8 bytes.
	 */
	static IByteOutputStream of(OutputStream output, ByteOrder order, int bufferSize) {
		return new BufferedChannelWriter(Channels.newChannel(output), order, bufferSize);
	}
	
	
	void writeByte(byte value) throws IOException;
	
	void writeBytes(byte[] values, int offset, int length) throws IOException;
	
	void writeChar(char value) throws IOException;
	
	void writeChars(char[] values, int offset, int length) throws IOException;
	
	void writeDouble(double value) throws IOException;
	
	void writeDoubles(double[] values, int offset, int length) throws IOException;
	
	void writeFloat(float value) throws IOException;
	
	void writeFloats(float[] values, int offset, int length) throws IOException;
	
	void writeInt(int value) throws IOException;
	
	void writeInts(int[] values, int offset, int length) throws IOException;
	
	void writeLong(long value) throws IOException;
	
	void writeLongs(long[] values, int offset, int length) throws IOException;
	
	void writeShort(short value) throws IOException;
	
	void writeShorts(short[] values, int offset, int length) throws IOException;
}
