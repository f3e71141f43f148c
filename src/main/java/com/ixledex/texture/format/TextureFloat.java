/*
 * Stores one or more floating-point textures, each with a chain of mip levels, in a single byte
 * array of 16-bit half or 32-bit float values, read and written as little-endian by getChannelF
 * and setChannel. Textures follow one another in the array, and each holds its levels from largest
 * to smallest; a level is stored row by row with channel values interleaved per pixel. Every
 * accessor finds its bytes through getByteOffset, which builds on getOffsetInBytes and
 * getLevelWidth. Channel reads and writes convert between floats and the stored form, and the byte
 * and int color methods clamp through 0..255. Static helpers copy, halve or box-resize one texture
 * level into another.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TextureFloat implements ITexture {
	public TextureFloat(int precision, int channels, int width, int height, boolean hasAlpha, int numTextures,
			int numLevels) {
		// The array is sized with the same size formula the delegated constructor checks against,
		// so the length check always passes here.
		this(precision, channels, width, height, hasAlpha, numTextures, numLevels, new byte[size(precision,
				channels, width, height, numTextures, numLevels)]);
	}

	public TextureFloat(int precision, int channels, int width, int height, boolean hasAlpha, int numTextures,
			int numLevels, byte[] bytes) {
		if (precision != 16 && precision != 32) {
			throw new IllegalArgumentException("Unsupported floating point precision: " + precision);
		}
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
		}
		if (channels <= 0 || channels > 4) {
			throw new IllegalArgumentException("Invalid channels: " + channels);
		}
		if (numLevels <= 0) {
			throw new IllegalArgumentException("Invalid levels: " + numLevels);
		}
		int expected = size(precision, channels, width, height, numTextures, numLevels);
		if (bytes.length != expected) {
			throw new IllegalArgumentException("Invalid length: " + bytes.length + " != " + expected);
		}
		this.precision = precision;
		this.channels = channels;
		this.width = width;
		this.height = height;
		// Alpha sits in the last channel: 2 and 4 channels always have it, 1 channel only when the
		// flag asks for it, and 3 channels never.
		this.hasAlphaChannel = channels == 4 || channels == 2 || channels == 1 && hasAlpha;
		this.numTextures = numTextures;
		this.numLevels = numLevels;
		this.bytes = bytes;
	}

	private static final float byteToFloat(byte b) {
		// Maps 0..255 to 0.0..1.0; the mask stops a byte such as 0x80 from reading as -128.
		return (b & 0xFF) / 255.0f;
	}

	/**
	 * Decodes a half-float by hand, for example 0x3C00 gives sign 0, exponent 15-15=0 and mantissa
	 * 0, so 1.0, while 0xC000 gives -2.0.
	 */
	private static final float halfToFloat(int hbits) {
		int sign = hbits >> 15 & 1;
		int exp = hbits >> 10 & 0x1F; // 5 bits exponent
		int mant = hbits & 0x3FF; // 10 bits mantissa
		// Exponent 0 gives 0.0 whatever the mantissa, so a half with exponent 0 reads back as
		// zero.
		if (exp == 0) { // zero and subnormal values
			return 0.0f;
		}
		exp -= 15; // remove bias
		return (sign == 1 ? -1 : 1) * MathFunc.pow(2.0f, exp) * (mant / 1024.0f + 1.0f);
	}

	private static final int floatToByte(float f) {
		// Clamps to 0..1 and truncates, so 0.5 becomes 127 and anything above 1.0 becomes 255.
		int i = (int) (MathFunc.clamp(f, 0.0f, 1.0f) * 255.0f);
		return i & 0xFF;
	}

	private int getByteOffset(int t, int l, int c, int x, int y) {
		// Adds the level's start to the value index times bytes per value: with 3 channels, 32-bit
		// values and level width 8, channel 1 of pixel (2, 1) lies at (1 + 3 * (2 + 1 * 8)) * 4 =
		// 124 bytes into the level.
		return getOffsetInBytes(t, l) + (c + channels * (x + y * getLevelWidth(l))) * (precision / 8);
	}

	/**
	 * Expects a color array of length 4; when alpha exists, the last channel is first written from
	 * its slot in color and then overwritten with color[3].
	 */
	private final void setPixel(int t, int l, int x, int y, float[] color) {
		int c;
		for (c = 0; c < channels; c++) {
			setChannel(t, l, c, x, y, color[c]);
		}
		if (hasAlphaChannel) {
			setChannel(t, l, c - 1, x, y, color[3]);
		}
	}

	private final void readRow(int t, int l, int y, byte[] rowData, int length) {
		// A row is contiguous, so one copy from the offset of pixel (0, y) moves the whole row;
		// length must not exceed the level's row size.
		int i = getByteOffset(t, l, 0, 0, y);
		System.arraycopy(bytes, i, rowData, 0, length);
	}

	/**
	 * Missing color slots repeat the last channel read, so a 1-channel value v gives (v, v, v);
	 * alpha is 1.0 when the texture has none.
	 */
	private final void getPixel(float[] color, int t, int l, int x, int y) {
		float c = 0;
		int i = 0;
		for (; i < channels; i++) {
			color[i] = c = getChannelF(t, l, i, x, y);
		}
		for (; i < 3; i++) {
			color[i] = c;
		}
		color[3] = hasAlphaChannel ? getChannelF(t, l, channels - 1, x, y) : 1.0f;
	}

	private final void writeRow(int t, int l, int y, byte[] rowData, int length) {
		int i = getByteOffset(t, l, 0, 0, y);
		System.arraycopy(rowData, 0, bytes, i, length);
	}

	/**
	 * Walks the destination level's size and reads the source at the same coordinates, so the
	 * source level must be at least as wide and high.
	 */
	public final static void copyUnsafe(TextureFloat dst, int dstT, int dstL, TextureFloat src, int srcT, int srcL) {
		int dstW = dst.getLevelWidth(dstL);
		int dstH = dst.getLevelHeight(dstL);
		// Counts of color channels before alpha; a 2-channel texture has one color channel, a
		// 3-channel texture has three.
		int srcAlphaOff = src.hasAlphaChannel ? src.channels - 1 : src.channels;
		int dstAlphaOff = dst.hasAlphaChannel ? dst.channels - 1 : dst.channels;
		float[] color = new float[4];
		// Set once outside the loop: when the source has no alpha it stays 1.0 for every pixel,
		// otherwise it is overwritten per pixel.
		color[3] = 1.0f;
		for (int y = 0; y < dstH; y++) {
			for (int x = 0; x < dstW; x++) {
				float c = 0;
				int c2 = 0;
				for (; c2 < srcAlphaOff; c2++) {
					c = src.getChannelF(srcT, srcL, c2, x, y);
					color[c2] = c;
				}
				for (; c2 < 3; c2++) {
					color[c2] = c;
				}
				if (src.hasAlphaChannel) {
					color[3] = src.getChannelF(srcT, srcL, src.channels - 1, x, y);
				}
				for (c2 = 0; c2 < dstAlphaOff; c2++) {
					dst.setChannel(dstT, dstL, c2, x, y, color[c2]);
				}
				if (dst.hasAlphaChannel) {
					dst.setChannel(dstT, dstL, dst.channels - 1, x, y, color[3]);
				}
			}
		}
	}

	/**
	 * Averages each 2x2 source block into one destination pixel. It takes the channel count from
	 * dst and the value size from src and uses twice the destination width as the source row
	 * length, so both textures must share channel count and the source level must be exactly twice
	 * as wide.
	 */
	public static final void divideByTwoUnsafe(TextureFloat dst, int dstT, int dstL, TextureFloat src, int srcT, int srcL) {
		int dstW = dst.getLevelWidth(dstL);
		int dstH = dst.getLevelHeight(dstL);
		int srcW = dstW * 2;
		int channels = dst.channels;
		int s = src.precision / 8;
		int o = channels * s; // inkrement (byte-offset pro pixel)
		int y2 = srcW * o; // byte-offset einer quellzeile
		int x2 = 2 * o; // spaltenumbruch um ZWEI spalten
		byte[] bytes = src.bytes;
		int i0 = src.getByteOffset(srcT, srcL, 0, 0, 0);
		for (int y = 0; y < dstH; y++) {
			for (int x = 0; x < dstW; x++) {
				// The block's other three pixels sit one pixel right, one row down, and one row
				// down plus one pixel right of i0.
				int i1 = i0 + o;
				int i2 = i0 + y2;
				int i3 = i0 + y2 + o;
				for (int c2 = 0, i0C = i0, i1C = i1, i2C = i2, i3C = i3; c2 < channels; c2++) {
					float avg;
					if (src.precision == 32) {
						int bits0 = (bytes[i0C] & 0xFF) | (bytes[i0C + 1] & 0xFF) << 8 | (bytes[i0C + 2] & 0xFF) << 16
								| (bytes[i0C + 3] & 0xFF) << 24;
						int bits1 = (bytes[i1C] & 0xFF) | (bytes[i1C + 1] & 0xFF) << 8 | (bytes[i1C + 2] & 0xFF) << 16
								| (bytes[i1C + 3] & 0xFF) << 24;
						int bits2 = (bytes[i2C] & 0xFF) | (bytes[i2C + 1] & 0xFF) << 8 | (bytes[i2C + 2] & 0xFF) << 16
								| (bytes[i2C + 3] & 0xFF) << 24;
						int bits3 = (bytes[i3C] & 0xFF) | (bytes[i3C + 1] & 0xFF) << 8 | (bytes[i3C + 2] & 0xFF) << 16
								| (bytes[i3C + 3] & 0xFF) << 24;
						avg = (Float.intBitsToFloat(bits0) + Float.intBitsToFloat(bits1) + Float.intBitsToFloat(bits2) + Float
								.intBitsToFloat(bits3)) / 4.0f;
					} else {
						int bits0 = (bytes[i0C] & 0xFF) | (bytes[i0C + 1] & 0xFF) << 8;
						int bits1 = (bytes[i1C] & 0xFF) | (bytes[i1C + 1] & 0xFF) << 8;
						int bits2 = (bytes[i2C] & 0xFF) | (bytes[i2C + 1] & 0xFF) << 8;
						int bits3 = (bytes[i3C] & 0xFF) | (bytes[i3C + 1] & 0xFF) << 8;
						avg = (halfToFloat(bits0) + halfToFloat(bits1) + halfToFloat(bits2) + halfToFloat(bits3)) / 4.0f;
					}

					dst.setChannel(dstT, dstL, c2, x, y, avg);

					i0C += s;
					i1C += s;
					i2C += s;
					i3C += s;
				}
				// Two source pixels are consumed per destination pixel, so a finished destination
				// row has passed exactly one source row of y2 bytes.
				i0 += x2;
			}
			// the columns already passed the first source row, skip the second one
			i0 += y2;
		}
	}

	/**
	 * Box-filters the source level into the destination level, averaging every source pixel whose
	 * coordinates fall in the scaled block of each destination pixel.
	 */
	public final static void resizeUnsafe(TextureFloat dst, int dstT, int dstL, TextureFloat src, int srcT, int srcL) {
		int srcW = src.getLevelWidth(srcL);
		int srcH = src.getLevelHeight(srcL);
		int dstW = dst.getLevelWidth(dstL);
		int dstH = dst.getLevelHeight(dstL);
		int srcAlphaOff = src.hasAlphaChannel ? src.channels - 1 : src.channels;
		int dstAlphaOff = dst.hasAlphaChannel ? dst.channels - 1 : dst.channels;
		// Scale factors, for example a 5-wide source into a 2-wide destination gives kw = 2.5, so
		// x = 0 covers source columns 0..1 and x = 1 covers 2..4.
		float kw = (float) srcW / (float) dstW;
		float kh = (float) srcH / (float) dstH;
		// When either side lacks alpha, each sample counts as alpha 1.0.
		boolean hasAlpha = src.hasAlphaChannel && dst.hasAlphaChannel; // dst must have alpha too!
		float[] d = new float[4];
		for (int y = 0; y < dstH; y++) {
			for (int x = 0; x < dstW; x++) {
				int minX = (int) (x * kw);
				int maxX = (int) ((x + 1) * kw);
				int minY = (int) (y * kh);
				int maxY = (int) ((y + 1) * kh);
				int counter = 0;
				for (int i = 0; i < 4; i++) {
					d[i] = 0.0f;
				}
				for (int yTemp = minY; yTemp < maxY; yTemp++) {
					for (int xTemp = minX; xTemp < maxX; xTemp++) {
						float c = 0.0f;
						float a;
						int c2 = 0;
						for (; c2 < srcAlphaOff; c2++) {
							c = src.getChannelF(srcT, srcL, c2, xTemp, yTemp);
							d[c2] += c;
						}
						for (; c2 < 3; c2++) {
							d[c2] += c;
						}
						if (hasAlpha) {
							a = src.getChannelF(srcT, srcL, src.channels - 1, xTemp, yTemp);
						} else {
							a = 1.0f;
						}
						d[3] += a;
						counter++;
					}
				}
				// Happens when enlarging: a 2-wide source into 4 columns gives kw = 0.5, and x = 0
				// has minX = maxX = 0, so the pixel at (minX, minY) is copied unaveraged.
				if (counter == 0) { // no source pixel in the block (image enlarged in a dimension)
					float c = 0.0f;
					float a;
					int c2 = 0;
					for (; c2 < srcAlphaOff; c2++) {
						c = src.getChannelF(srcT, srcL, c2, minX, minY);
						d[c2] = c;
					}
					for (; c2 < 3; c2++) {
						d[c2] = c;
					}
					if (hasAlpha) {
						a = src.getChannelF(srcT, srcL, src.channels - 1, minX, minY);
					} else {
						a = 1.0f;
					}
					d[3] = a;
				} else { // average
					for (int i = 0; i < 4; i++) {
						d[i] /= (float) counter;
					}
				}
				for (int c2 = 0; c2 < dstAlphaOff; c2++) {
					dst.setChannel(dstT, dstL, c2, x, y, d[c2]);
				}
				if (dst.hasAlphaChannel) {
					dst.setChannel(dstT, dstL, dst.channels - 1, x, y, d[3]);
				}
			}
		}
	}

	/**
	 * Sums every level, halving each side and keeping it at least 1: 16-bit, 4 channels, 4x2, 1
	 * texture and 3 levels gives (8 + 2 + 1) * 4 = 44 values, so 88 bytes.
	 */
	public static final int size(int precision, int channels, int width, int height, int textures, int levels) {
		int size = 0;
		for (int l = 0; l < levels; l++, width = MathFunc.max(width / 2, 1), height = MathFunc.max(height / 2, 1)) {
			size += width * height * channels * textures;
		}
		return size * (precision / 8);
	}

	@Override
	public final TextureFloat clone() {
		// The copy owns a separate byte array, and the cached channel modes are carried over so
		// they are not computed again.
		int n = bytes.length;
		byte[] bytesCopy = new byte[n];
		System.arraycopy(bytes, 0, bytesCopy, 0, n);
		TextureFloat t = new TextureFloat(precision, channels, width, height, hasAlphaChannel, numTextures, numLevels,
				bytesCopy);
		t.rgbMode = rgbMode;
		t.alphaMode = alphaMode;
		return t;
	}

	@Override
	public final void flip(boolean x, boolean y) {
		if (!x && !y) {
			return;
		}
		// Rows are sized for level 0, the widest level, so the buffers fit every smaller level.
		int length = width * channels * (precision / 8);
		byte[] rowData1 = new byte[length];
		byte[] rowData2 = new byte[length];

		float[] color1 = new float[4];
		float[] color2 = new float[4];

		for (int t = 0; t < numTextures; t++) {
			int w = width;
			int h = height;

			for (int l = 0; l < numLevels; l++, w = MathFunc.max(w / 2, 1), h = MathFunc.max(h / 2, 1)) {
				// A horizontal flip swaps pixel pairs through float colors, and the middle column
				// of an odd width stays in place.
				if (x) {
					for (int y1 = 0; y1 < h; y1++) {
						for (int x1 = 0; x1 < w / 2; x1++) {
							int x2 = (w - 1) - x1;
							getPixel(color1, t, l, x1, y1);
							getPixel(color2, t, l, x2, y1);
							setPixel(t, l, x1, y1, color2);
							setPixel(t, l, x2, y1, color1);
						}
					}
				}
				// A vertical flip swaps whole rows as raw bytes, so no float conversion takes
				// place.
				if (y) {
					int rowDataLength = w * channels * (precision / 8);
					for (int y1 = 0; y1 < h / 2; y1++) {
						readRow(t, l, y1, rowData1, rowDataLength);
						int y2 = (h - 1) - y1;
						readRow(t, l, y2, rowData2, rowDataLength);
						writeRow(t, l, y2, rowData1, rowDataLength);
						writeRow(t, l, y1, rowData2, rowDataLength);
					}
				}
			}
		}
	}

	@Override
	public final TextureID.AlphaMode getAlphaMode(int level) {
		// The first computed mode is cached whatever level was asked for, and later calls return
		// it for any level until setChannelMode replaces it.
		if (alphaMode == null) {
			alphaMode = TextureByte.getAlphaChannelMode(this, level);
		}
		return alphaMode;
	}

	@Override
	public byte getChannel(int t, int l, int c, int x, int y, int z) {
		// z is ignored because the texture is flat; the float is clamped to 0..1 and scaled to a
		// byte.
		return (byte) floatToByte(getChannelF(t, l, c, x, y));
	}

	public float getChannelF(int t, int l, int c, int x, int y) {
		int i = getByteOffset(t, l, c, x, y);
		float channel;
		if (precision == 32) { // 32-bit floating point
			int bits = (bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8 | (bytes[i + 2] & 0xFF) << 16
					| (bytes[i + 3] & 0xFF) << 24;
			channel = Float.intBitsToFloat(bits);
		} else { // 16-bit floating point
			channel = halfToFloat((bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8);
		}
		return channel;
	}

	@Override
	public int getColor(int t, int l, int x, int y, int z) {
		// When there is no alpha, the top byte is set to 0xFF so the color reads as opaque.
		int rgba = hasAlphaChannel ? 0x0 : 0xFF000000;
		int colorChannels = hasAlphaChannel ? channels - 1 : channels;
		int cByte = 0;
		for (int c = 0; c < colorChannels; c++) {
			float cFloat = getChannelF(t, l, c, x, y);
			cByte = floatToByte(cFloat);
			// Channel c goes to bits c*8, so channel 0 lands in the lowest byte and alpha in the
			// highest.
			int channelShift = c << 3;
			rgba |= cByte << channelShift;
		}
		// Empty color bytes repeat the last channel's byte: a 1-channel value of 0.5 gives
		// 0xFF7F7F7F. For an alpha-only texture no color channel is read, so cByte stays 0.
		for (; colorChannels < 3; colorChannels++) {
			int channelShift = colorChannels << 3;
			rgba |= cByte << channelShift;
		}
		if (hasAlphaChannel) {
			float cFloat = getChannelF(t, l, channels - 1, x, y);
			int aShift = 24;
			int aByte = floatToByte(cFloat);
			rgba |= aByte << aShift;
		}
		return rgba;
	}

	@Override
	public int getDataType() {
		return precision == 32 ? 5126 /* GL_FLOAT */ : 5131 /* GL_HALF_FLOAT */;
	}

	@Override
	public final int getDepth() {
		return 1;
	}

	public final int getFloatPrecisionInBits() {
		return precision;
	}

	@Override
	public int getFormat() {
		switch (channels) {
			case 1:
				return hasAlphaChannel ? 6406 /* GL_ALPHA */ : 6409 /* GL_LUMINANCE */;
			case 2:
				return 6410; // GL_LUMINANCE_ALPHA
			case 3:
				return 6407; // GL_RGB
			case 4:
				return 6408; // GL_RGBA
		}
		return 0;
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public int getInternalFormat(IGL GL, int l) {
		if (precision == 32) {
			if (channels == 1) {
				if (hasAlphaChannel) {
					return 34838; // GL_ALPHA32F_ARB
				} else {
					return 34840; // GL_LUMINANCE32F_ARB
				}
			} else if (channels == 2) {
				return 34841; // GL_LUMINANCE_ALPHA32F_ARB
			} else if (channels == 3) {
				return 34837; // GL_RGB32F_ARB
			} else if (channels == 4) {
				return 34836; // GL_RGBA32F_ARB
			}
		} else {
			if (channels == 1) {
				if (hasAlphaChannel) {
					return 34844; // GL_ALPHA16F_ARB
				} else {
					return 34846; // GL_LUMINANCE16F_ARB
				}
			} else if (channels == 2) {
				return 34847; // GL_LUMINANCE_ALPHA16F_ARB
			} else if (channels == 3) {
				return 34843; // GL_RGB16F_ARB
			} else if (channels == 4) {
				return 34842; // GL_RGBA16F_ARB
			}
		}
		return 0;
	}

	@Override
	public final int getLevelDepth(int level) {
		return 1;
	}

	@Override
	public final int getLevelHeight(int level) {
		// Halves with a floor of 1 per level, so a 5-high texture gives 5, 2, 1, 1 for levels 0 to
		// 3.
		int h = height;
		for (int i = 0; i < level; i++) {
			h = MathFunc.max(h / 2, 1);
		}
		return h;
	}

	@Override
	public final int getLevelWidth(int level) {
		int w = width;
		for (int i = 0; i < level; i++) {
			w = MathFunc.max(w / 2, 1);
		}
		return w;
	}

	@Override
	public final int getNumChannels() {
		return channels;
	}

	@Override
	public final int getNumLevels() {
		return numLevels;
	}

	@Override
	public final int getNumTextures() {
		return numTextures;
	}

	@Override
	public final int getOffsetInBytes(int textureIndex, int levelIndex) {
		int offset = 0;
		for (int t = 0; t < numTextures; t++) {
			int w = width;
			int h = height;
			for (int l = 0; l < numLevels; l++, w = MathFunc.max(w / 2, 1), h = MathFunc.max(h / 2, 1)) {
				if (textureIndex == t && l == levelIndex) {
					return offset *= (precision / 8);
				}
				offset += w * h * channels;
			}
		}
		throw new IllegalArgumentException();
	}

	@Override
	public final void getRaw(int t, int l, ByteBuffer out) {
		int size = getSizeInBytes(l);
		int off = getOffsetInBytes(t, l);
		// The buffer's position is put back after the put, so the caller reads the level from
		// where it started.
		int pos = out.position();
		out.put(bytes, off, size);
		((Buffer) out).position(pos);
	}

	@Override
	public final void getRaw(int t, int l, byte[] out) {
		int size = getSizeInBytes(l);
		int off = getOffsetInBytes(t, l);
		System.arraycopy(bytes, off, out, 0, size);
	}

	@Override
	public final byte[] getRaw() {
		// Hands out the backing array itself, so writes to it change this texture.
		return bytes;
	}

	@Override
	public final TextureID.RgbMode getRgbMode(int level) {
		if (rgbMode == null) {
			rgbMode = TextureByte.getRgbChannelMode(this, level);
		}
		return rgbMode;
	}

	@Override
	public final int getSizeInBytes(int level) {
		int w = width;
		int h = height;
		// The empty-bodied loop only halves w and h level times; the result is one texture's
		// level, not all textures.
		for (int i = 0; i < level; i++, w = MathFunc.max(w / 2, 1), h = MathFunc.max(h / 2, 1))
			;
		return w * h * channels * (precision / 8);
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final boolean hasAlpha() {
		return hasAlphaChannel;
	}

	public void set(float[] data) {
		// data holds one float per channel value; the length check scales by precision. 32-bit
		// data is copied in the allocator's byte order, 16-bit data is converted value by value.
		if (bytes.length != (data.length * precision) / 8) {
			throw new IllegalArgumentException();
		}
		if (precision == 16) {
			// Offset of channel i at texture 0, level 0, pixel (0, 0) is i * 2, the i-th value.
			for (int i = 0; i < data.length; i++) {
				setChannel(0, 0, i, 0, 0, data[i]);
			}
			return;
		}
		ByteBuffer bb = BufferAllocator.newByteBuffer(bytes.length);
		// The length check above makes the buffer exactly as long as bytes, so the get after
		// rewind fills the whole array.
		bb.asFloatBuffer().put(data);
		((Buffer) bb).rewind();
		bb.get(bytes);
	}

	public final void setChannel(int t, int l, int c, int x, int y, float color) {
		int i = getByteOffset(t, l, c, x, y);
		if (precision == 32) { // 32-bit floating point
			int bits = Float.floatToIntBits(color);
			bytes[i] = (byte) bits;
			bytes[i + 1] = (byte) (bits >> 8);
			bytes[i + 2] = (byte) (bits >> 16);
			bytes[i + 3] = (byte) (bits >>> 24);
		} else { // 16-bit floating point
			// Converts by hand: 1.0f has unbiased exponent 0, so he = 15 and the result is 15 <<
			// 10 = 0x3C00.
			int bits, s, e, m, hs, he, hm, hr;

			bits = Float.floatToIntBits(color);
			s = (bits >>> 31) & 0x01;
			e = ((bits >>> 23) & 0xFF) - 127; // unbiased exponent
			m = ((bits >>> 0) & 0x7FFFFF);

			// FLOAT16
			hs = s;
			he = e + 15;
			// cap & clamp exponent bits
			if (he > 0x1F) // FLOAT exp > FLOAT16 max exp
			{
				he = 0x1F;
			} else if (he <= 0) // FLOAT16 denormalized
			{
				he = 0;
			}
			hm = m;
			// The low 13 mantissa bits are dropped without rounding.
			hr = he << 10 | hm >>> 13 & 0x3FF | hs << 15; // assemble parts

			bytes[i] = (byte) hr;
			bytes[i + 1] = (byte) (hr >> 8);
		}
	}

	@Override
	public void setChannel(int t, int l, int c, int x, int y, int z, byte color) {
		float cFloat = byteToFloat(color);
		setChannel(t, l, c, x, y, cFloat);
	}

	@Override
	public final void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode) {
		this.rgbMode = rgbMode;
		this.alphaMode = alphaMode;
	}

	@Override
	public void setColor(int t, int l, int x, int y, int z, int rgba) {
		// Channel c takes bits c*8 of rgba and alpha takes the top byte, mirroring getColor; the
		// cast keeps only the low 8 bits.
		int colorChannels = hasAlphaChannel ? channels - 1 : channels;
		for (int c = 0; c < colorChannels; c++) {
			int channelShift = c << 3;
			int cByte = rgba >> channelShift;
			float cFloat = byteToFloat((byte) cByte);
			setChannel(t, l, c, x, y, cFloat);
		}
		if (hasAlphaChannel) {
			int aShift = 24;
			int aByte = rgba >>> aShift;
			float aFloat = byteToFloat((byte) aByte);
			setChannel(t, l, channels - 1, x, y, aFloat);
		}
	}
	
	/**
	 * Cached channel modes, null until first requested or set through setChannelMode.
	 */
	private TextureID.AlphaMode alphaMode;
	private TextureID.RgbMode rgbMode;

	/**
	 * Holds every texture and level in the layout getOffsetInBytes walks; its length always equals
	 * size for the stored dimensions.
	 */
	private final byte[] bytes;

	private final int precision, channels, width, height, numTextures, numLevels;
	/**
	 * When true, the alpha value is in channel channels - 1.
	 */
	private final boolean hasAlphaChannel;
}
