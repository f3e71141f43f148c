/*
 * Holds a color as four signed Java bytes whose bit patterns are read unsigned, so a stored -1
 * means 255. Every setter ends in set(byte, byte, byte, byte) and returns this for chaining; the
 * float and Color4 setters convert each channel with Color4.floatToByte first. get converts back
 * into a Color4 the caller passes in, so nothing is allocated. Equality and hashing compare the
 * four raw bytes.
 */
package com.ixledex.math;

/**
 * A color of byte channels red, green, blue and alpha, each read unsigned from 0 to 255.
 */
public class Color4b implements Cloneable {
	/**
	 * Each constant is built through the float setter, so its bytes come from Color4.floatToByte;
	 * the objects are shared and their public channel fields stay writable.
	 */
	public static final Color4b BLUE = new Color4b().set(0f, 0f, 1f, 1f);
	public static final Color4b CYAN = new Color4b().set(0f, 1f, 1f, 1f);
	public static final Color4b DARK_GREY = new Color4b().set(0.25f, 0.25f, 0.25f, 1f);
	public static final Color4b DARK_LIGHT_GREY = new Color4b().set(0.375f, 0.375f, 0.375f, 1f);
	public static final Color4b GREEN = new Color4b().set(0f, 1f, 0f, 1f);
	public static final Color4b GREY = new Color4b().set(0.5f, 0.5f, 0.5f, 1f);
	public static final Color4b LIGHT_DARK_GREY = new Color4b().set(0.625f, 0.625f, 0.625f, 1f);
	public static final Color4b MAGENTA = new Color4b().set(1f, 0f, 1f, 1f);
	public static final Color4b RED = new Color4b().set(1f, 0f, 0f, 1f);
	public static final Color4b TRANSPARENT = new Color4b().set(0f, 0f, 0f, 0f);
	public static final Color4b WHITE = new Color4b().set(1f, 1f, 1f, 1f);
	public static final Color4b YELLOW = new Color4b().set(1f, 1f, 0f, 1f);
	
	public byte r;
	public byte g;
	public byte b;
	public byte a;
	
	
	/**
	 * Creates opaque black.
	 */
	public Color4b() {
		// The cast wraps 255 to the byte -1; r, g and b keep their default 0, which gives opaque
		// black.
		a = (byte) 255;
	}
	
	
	@Override
	public Color4b clone() {
		Color4b c = new Color4b();
		// set(Color4b) copies the four raw bytes, so the clone equals this color.
		return c.set(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Color4b other = (Color4b) obj;
		return r == other.r && g == other.g && b == other.b && a == other.a;
	}
	
	/**
	 * Writes the channels as floats from 0 to 1 into a color.
	 * 
	 * @return out
	 */
	public final Color4 get(Color4 out) {
		return out.set(Color4.byteToFloat(r), Color4.byteToFloat(g), Color4.byteToFloat(b), Color4.byteToFloat(a));
	}
	
	@Override
	public int hashCode() {
		// The 0xff masks stop sign extension, since a byte -1 would otherwise fill the upper bits.
		// The bytes pack as RRGGBBAA, so (255, 0, 0, 255) hashes to 0xFF0000FF, and distinct
		// colors always get distinct hashes.
		return ((r & 0xff) << 24) | ((g & 0xff) << 16) | ((b & 0xff) << 8) | (a & 0xff);
	}
	
	public final Color4b set(byte r, byte g, byte b, byte a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}
	
	/**
	 * Sets the channels from a color packed in an int as 0xAARRGGBB.
	 */
	public final Color4b set(int argb) {
		// Color4.intToByte picks one byte of argb for each index from 0 to 3; the order of the
		// indices here decides which byte goes to which channel.
		return set(Color4.intToByte(argb, 0), Color4.intToByte(argb, 1), Color4.intToByte(argb, 2),
				Color4.intToByte(argb, 3));
	}
	
	/**
	 * Sets the channels from floats from 0 to 1.
	 */
	public final Color4b set(float r, float g, float b, float a) {
		return set(Color4.floatToByte(r), Color4.floatToByte(g), Color4.floatToByte(b), Color4.floatToByte(a));
	}
	
	/**
	 * Sets the channels from a color of floats from 0 to 1.
	 */
	public final Color4b set(Color4 color) {
		return set(color.r, color.g, color.b, color.a);
	}
	
	public final Color4b set(Color4b color) {
		return set(color.r, color.g, color.b, color.a);
	}
	
	public final Color4b setA(byte a) {
		this.a = a;
		return this;
	}
	
	@Override
	public String toString() {
		// Masking prints channels unsigned, so a byte -1 shows as 255.
		return "Color4b(" + (r & 0xff) + ", " + (g & 0xff) + ", " + (b & 0xff) + ", " + (a & 0xff) + ")";
	}
}
