/*
 * A mutable RGBA color of floats, with shared named constants and conversions between floats from
 * 0 to 1 and unsigned bytes. Its setters and interpolate change it in place and return this for
 * chaining. The byte helpers back get and set(byte[]), so a color round-trips through four bytes,
 * rounded to steps of 1/255.
 */
package com.ixledex.math;

/**
 * A color of float channels red, green, blue and alpha, from 0 to 1.
 */
public class Color4 implements IInterpolable<Color4>, Cloneable {
	public static final Color4 BLACK = new Color4(0f, 0f, 0f, 1f);
	public static final Color4 BLUE = new Color4(0f, 0f, 1f, 1f);
	public static final Color4 CYAN = new Color4(0f, 1f, 1f, 1f);
	public static final Color4 DARK_GREY = new Color4(0.25f, 0.25f, 0.25f, 1f);
	public static final Color4 GREEN = new Color4(0f, 1f, 0f, 1f);
	public static final Color4 GREY = new Color4(0.5f, 0.5f, 0.5f, 1f);
	public static final Color4 LIGHT_GREY = new Color4(0.75f, 0.75f, 0.75f, 1f);
	public static final Color4 MAGENTA = new Color4(1f, 0f, 1f, 1f);
	public static final Color4 RED = new Color4(1f, 0f, 0f, 1f);
	public static final Color4 TRANSPARENT = new Color4(0f, 0f, 0f, 0f);
	public static final Color4 WHITE = new Color4(1f, 1f, 1f, 1f);
	public static final Color4 YELLOW = new Color4(1f, 1f, 0f, 1f);
	
	public float r;
	public float g;
	public float b;
	public float a;
	
	
	/**
	 * Creates opaque black.
	 */
	public Color4() {
		this(0f, 0f, 0f, 1f);
	}
	
	public Color4(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	
	/**
	 * Converts a channel stored in a byte, read unsigned from 0 to 255, into a float from 0 to 1.
	 */
	public static float byteToFloat(byte value) {
		// Masking reads the byte unsigned: (byte) -1 becomes 255 and so 1f, and (byte) 0x80
		// becomes 128 and about 0.502f.
		return (value & 0xff) / 255f;
	}
	
	/**
	 * Converts a channel from 0 to 1 into a byte from 0 to 255 (read unsigned), clamped and rounded.
	 */
	public static byte floatToByte(float value) {
		// 0.5f gives 127.5, rounded to 128 and stored as (byte) -128, which byteToFloat reads back
		// as 128; values below 0 or above 1 give 0 or 255.
		return (byte) Math.round(MathFunc.clamp(value, 0f, 1f) * 255f);
	}
	
	/**
	 * Returns one channel of a color packed in an int as 0xAARRGGBB.
	 * 
	 * @param channel
	 * 		0 red, 1 green, 2 blue, 3 alpha
	 */
	public static byte intToByte(int argb, int channel) {
		// Red sits at bit 16, green at 8, blue at 0 and alpha at 24: for 0x80FF4020, channel 1
		// shifts by 8 and gives 0x40. The cast keeps the low 8 bits.
		int shift = channel == 3 ? 24 : 16 - 8 * channel;
		return (byte) (argb >>> shift);
	}
	
	
	@Override
	public Color4 clone() {
		return new Color4(r, g, b, a);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Color4 other = (Color4) obj;
		// Compares the channels exactly, with no tolerance.
		return r == other.r && g == other.g && b == other.b && a == other.a;
	}
	
	/**
	 * Writes the channels into 4 bytes, in the order red, green, blue, alpha.
	 * 
	 * @return the bytes
	 */
	public final byte[] get(byte[] rgba) {
		// The array must hold at least 4 bytes; it is filled and returned, so a caller can reuse
		// one buffer.
		rgba[0] = floatToByte(r);
		rgba[1] = floatToByte(g);
		rgba[2] = floatToByte(b);
		rgba[3] = floatToByte(a);
		return rgba;
	}
	
	@Override
	public int hashCode() {
		// Combines the bit patterns of the channels in order, with 31 as the multiplier.
		int h = Float.floatToIntBits(r);
		h = 31 * h + Float.floatToIntBits(g);
		h = 31 * h + Float.floatToIntBits(b);
		return 31 * h + Float.floatToIntBits(a);
	}
	
	@Override
	public final Color4 interpolate(Color4 from, Color4 to, float t) {
		// t of 0 gives from and 1 gives to; 0.5 between black and white gives 0.5 in r, g and b. A
		// t outside 0 to 1 extrapolates, as nothing clamps it. This may be from or to, since each
		// channel reads its own pair before it is written.
		r = from.r + (to.r - from.r) * t;
		g = from.g + (to.g - from.g) * t;
		b = from.b + (to.b - from.b) * t;
		a = from.a + (to.a - from.a) * t;
		return this;
	}
	
	public final Color4 set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}
	
	public final Color4 set(Color4 color) {
		return set(color.r, color.g, color.b, color.a);
	}
	
	/**
	 * Takes the channels from 4 bytes read unsigned, in the order red, green, blue, alpha.
	 */
	public final Color4 set(byte[] rgba) {
		// Reads four bytes unsigned, so the bytes written by get give back the color within 1/255.
		return set(byteToFloat(rgba[0]), byteToFloat(rgba[1]), byteToFloat(rgba[2]), byteToFloat(rgba[3]));
	}
	
	/**
	 * Takes the channels of a color and an alpha.
	 */
	public final Color4 set(Color3 rgb, float alpha) {
		return set(rgb.r, rgb.g, rgb.b, alpha);
	}
	
	@Override
	public String toString() {
		return "Color4(" + r + ", " + g + ", " + b + ", " + a + ")";
	}
}
