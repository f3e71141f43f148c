/*
 * Decodes a byte array into doubles, floats, ints or longs by wrapping it in a ByteBuffer with the
 * given byte order and bulk-reading a typed view of it. Each result's length is the byte count
 * divided by the element size, rounded down.
 */
package com.ixledex.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Conversions of raw bytes into arrays of numbers.
 */
public final class Bits {
	private Bits() {}
	
	
	/**
	 * Wraps without copying; the order is set on the returned buffer, and typed views made from it
	 * take that order.
	 */
	private static ByteBuffer wrap(byte[] bytes, ByteOrder order) {
		return ByteBuffer.wrap(bytes).order(order);
	}
	
	/**
	 * Reads the bytes as doubles of 8 bytes each; trailing bytes that make no whole value are left.
	 */
	public static double[] toDoubles(byte[] bytes, ByteOrder order) {
		// Example: 20 bytes give 2 doubles from the first 16 bytes and ignore the last 4; the view
		// holds exactly the whole values, so get fills the result exactly.
		double[] result = new double[bytes.length / 8];
		wrap(bytes, order).asDoubleBuffer().get(result);
		return result;
	}
	
	/**
	 * Reads the bytes as floats of 4 bytes each; trailing bytes that make no whole value are left.
	 */
	public static float[] toFloats(byte[] bytes, ByteOrder order) {
		float[] result = new float[bytes.length / 4];
		wrap(bytes, order).asFloatBuffer().get(result);
		return result;
	}
	
	/**
	 * Reads the bytes as ints of 4 bytes each; trailing bytes that make no whole value are left.
	 */
	public static int[] toInts(byte[] bytes, ByteOrder order) {
		int[] result = new int[bytes.length / 4];
		wrap(bytes, order).asIntBuffer().get(result);
		return result;
	}
	
	/**
	 * Reads the bytes as longs of 8 bytes each; trailing bytes that make no whole value are left.
	 */
	public static long[] toLongs(byte[] bytes, ByteOrder order) {
		long[] result = new long[bytes.length / 8];
		wrap(bytes, order).asLongBuffer().get(result);
		return result;
	}
}
