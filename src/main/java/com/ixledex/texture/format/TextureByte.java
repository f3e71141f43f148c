/*
 * Stores uncompressed textures at one byte per channel and maps texture, level and x, y, z
 * coordinates to array offsets. Level sizes and offsets are recomputed from the level 0 size on
 * each call rather than stored. Pixels are read and written as single channels or packed colors,
 * flipped in place, and box-filtered to half size by divideByTwoUnsafe. The static helpers scan
 * level 0 to pick the alpha and RGB modes, which the instance caches until setChannelMode replaces
 * them.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Texture whose pixels are one unsigned byte per channel, stored in one byte array: all levels of
 * texture 0, then all levels of texture 1, and so on, each level slice by slice, row-major, with
 * channels interleaved. The alpha channel, when there is one, is the last channel.
 */
public class TextureByte implements ITexture {

	/** Creates a single level texture; 2 and 4 channels have alpha. */
	public TextureByte(int channels, int width, int height, int depth) {
		// Allocates a zeroed array sized by size for one texture and one level; for example, 4
		// channels at 8x8x1 gives 256 bytes.
		this(channels, width, height, depth, channels == 2 || channels == 4, 1, 1);
	}

	/** Wraps single level pixels; 2 and 4 channels have alpha. */
	public TextureByte(int channels, int width, int height, int depth, byte[] pixels) {
		// The given array becomes the storage itself, not a copy.
		this(channels, width, height, depth, channels == 2 || channels == 4, 1, 1, pixels);
	}

	public TextureByte(int channels, int width, int height, int depth, boolean hasAlpha, int numTextures, int numLevels) {
		this(channels, width, height, depth, hasAlpha, numTextures, numLevels,
				new byte[size(channels, width, height, depth, numTextures, numLevels)]);
	}

	/**
	 * @param hasAlpha whether the last channel is alpha; three channels never have alpha.
	 */
	public TextureByte(int channels, int width, int height, int depth, boolean hasAlpha, int numTextures, int numLevels,
			byte[] pixels) {
		if (width <= 0 || height <= 0 || depth <= 0) {
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height + "x" + depth);
		}
		if (channels <= 0 || channels > 4) {
			throw new IllegalArgumentException("Invalid channels: " + channels);
		}
		if (numTextures <= 0 || numLevels <= 0) {
			throw new IllegalArgumentException("Invalid textures/levels: " + numTextures + "/" + numLevels);
		}
		int expected = size(channels, width, height, depth, numTextures, numLevels);
		// Only a too-short array is rejected, so every offset the texture computes lies inside it;
		// bytes past the expected length are never addressed.
		if (pixels.length < expected) {
			throw new IllegalArgumentException("Invalid length: " + pixels.length + " < " + expected);
		}
		this.channels = channels;
		this.width = width;
		this.height = height;
		this.depth = depth;
		// A 3-channel texture is forced to have no alpha even when asked, so getColor and setColor
		// treat all three channels as color.
		this.hasAlphaChannel = hasAlpha && channels != 3;
		this.numTextures = numTextures;
		this.numLevels = numLevels;
		this.pixels = pixels;
	}

	/**
	 * Sums all mip levels of all textures, halving each dimension per level but never below 1.
	 */
	public static final int size(int channels, int width, int height, int depth, int textures, int levels) {
		// Example: 4 channels, 4x4x1, 3 levels and 2 textures give 64 + 16 + 4 = 84 bytes per
		// texture and 168 in all.
		int size = 0;
		for (int l = 0; l < levels; l++) {
			size += width * height * depth * channels;
			// Integer halving with a floor of 1 matches getLevelSize: a width of 5 gives 2, then
			// 1.
			width = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
			depth = MathFunc.max(depth / 2, 1);
		}
		return size * textures;
	}

	/**
	 * Finds how the alpha channel of level 0 of every texture must be rendered: {@link TextureID.AlphaMode#No}
	 * when there is no alpha channel or every pixel is opaque, {@link TextureID.AlphaMode#AlphaTest}
	 * when at most threshold pixels are half transparent (neither 0 nor 255), else
	 * {@link TextureID.AlphaMode#AlphaBlend}.
	 */
	public static final TextureID.AlphaMode getAlphaChannelMode(ITexture texture, int threshold) {
		if (!texture.hasAlpha()) {
			return TextureID.AlphaMode.No;
		}
		boolean transparent = false;
		int halfTransparent = 0;
		final int numTextures = texture.getNumTextures();
		final int w = texture.getWidth(), h = texture.getHeight(), d = texture.getDepth();
		for (int t = 0; t < numTextures; t++) {
			for (int z = 0; z < d; z++) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// getColor puts alpha in the top byte, and the unsigned shift keeps it in
						// 0..255 rather than negative. Only level 0 is scanned.
						int a = texture.getColor(t, 0, x, y, z) >>> 24;
						if (a != 255) {
							transparent = true;
							// Fully transparent pixels (alpha 0) only set transparent and are not
							// counted. The scan stops at the first pixel over the threshold: with
							// threshold 0, a single pixel of alpha 128 already gives AlphaBlend.
							if (a != 0 && ++halfTransparent > threshold) {
								return TextureID.AlphaMode.AlphaBlend;
							}
						}
					}
				}
			}
		}
		return transparent ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.No;
	}

	/**
	 * Finds what the color channels of level 0 of every texture hold: {@link TextureID.RgbMode#No}
	 * when there is no color channel, {@link TextureID.RgbMode#Rgb} when a pixel is not grey,
	 * {@link TextureID.RgbMode#BlackWhite} when at most threshold grey pixels are neither black nor
	 * white, else {@link TextureID.RgbMode#Grey}.
	 */
	public static final TextureID.RgbMode getRgbChannelMode(ITexture texture, int threshold) {
		// Only a lone alpha channel lacks color. A lone luminance channel goes on to the scan,
		// where getColor makes it grey, so it ends as Grey or BlackWhite and never as Rgb.
		if (texture.getNumChannels() == 1 && texture.hasAlpha()) {
			return TextureID.RgbMode.No;
		}
		int midGrey = 0;
		final int numTextures = texture.getNumTextures();
		final int w = texture.getWidth(), h = texture.getHeight(), d = texture.getDepth();
		for (int t = 0; t < numTextures; t++) {
			for (int z = 0; z < d; z++) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int color = texture.getColor(t, 0, x, y, z);
						int r = color & 0xFF, g = (color >> 8) & 0xFF, b = (color >> 16) & 0xFF;
						if (r != g || r != b) {
							return TextureID.RgbMode.Rgb;
						}
						if (r != 0 && r != 255) {
							midGrey++;
						}
					}
				}
			}
		}
		// With threshold 0, one grey pixel of value 128 is enough for Grey, while an image of only
		// 0 and 255 stays BlackWhite.
		return midGrey > threshold ? TextureID.RgbMode.Grey : TextureID.RgbMode.BlackWhite;
	}

	/**
	 * Box-filters 2x2 source pixels into one destination pixel; src must have the same channel
	 * count and depth as dst and a level exactly twice the destination width and height.
	 */
	public static final void divideByTwoUnsafe(TextureByte dst, int dstT, int dstL, TextureByte src, int srcT, int srcL) {
		final int dstW = dst.getLevelWidth(dstL);
		final int dstH = dst.getLevelHeight(dstL);
		final int dstD = dst.getLevelDepth(dstL);
		final int channels = dst.channels;
		final int srcRow = src.getLevelWidth(srcL) * channels;
		final int srcSlice = srcRow * src.getLevelHeight(srcL);
		final byte[] in = src.pixels;
		final byte[] out = dst.pixels;
		int o = dst.getOffsetInBytes(dstT, dstL);
		final int srcOffset = src.getOffsetInBytes(srcT, srcL);
		for (int z = 0; z < dstD; z++) {
			for (int y = 0; y < dstH; y++) {
				// i0 is the top-left of the 2x2 block, the other three follow to the right and below.
				int i0 = srcOffset + z * srcSlice + (y << 1) * srcRow;
				for (int x = 0; x < dstW; x++) {
					for (int c = 0; c < channels; c++, i0++) {
						// Example: values 10, 11, 11 and 11 sum to 43, and (43 + 2) >> 2 gives 11,
						// where plain division would give 10.
						int sum = (in[i0] & 0xFF) + (in[i0 + channels] & 0xFF)
								+ (in[i0 + srcRow] & 0xFF) + (in[i0 + srcRow + channels] & 0xFF);
						// Rounded to nearest.
						out[o++] = (byte) ((sum + 2) >> 2);
					}
					// The channel loop moved i0 across one pixel; this step skips the second pixel
					// of the pair, so each destination pixel advances two source pixels.
					i0 += channels;
				}
			}
		}
	}

	/**
	 * The offset is the start of level l plus slices of the level's height, rows of w pixels and
	 * pixels of channels bytes. For example, channel 2 of pixel (1, 2, 0) in a 4-wide, 3-channel
	 * level 0 is at ((0 + 2) * 4 + 1) * 3 + 2 = 29. Only t and l are checked, by getOffsetInBytes.
	 */
	private int getByteOffset(int t, int l, int c, int x, int y, int z) {
		final int w = getLevelWidth(l);
		return getOffsetInBytes(t, l) + ((z * getLevelHeight(l) + y) * w + x) * channels + c;
	}

	@Override
	public TextureByte clone() {
		// The copy owns its pixels, so changes to either texture do not reach the other; the
		// cached modes are carried over instead of recomputed.
		byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		TextureByte t = new TextureByte(channels, width, height, depth, hasAlphaChannel, numTextures, numLevels, pixelsCopy);
		t.rgbMode = rgbMode;
		t.alphaMode = alphaMode;
		return t;
	}

	@Override
	public final void flip(boolean x, boolean y) {
		// With both flags false nothing happens; otherwise every level of every texture is flipped
		// in place.
		if (!x && !y) {
			return;
		}
		// Sized for level 0 rows, the widest, so the same buffers serve every smaller level.
		final int rowLength = width * channels;
		final byte[] row1 = new byte[rowLength];
		final byte[] row2 = new byte[rowLength];
		for (int t = 0; t < numTextures; t++) {
			for (int l = 0; l < numLevels; l++) {
				final int w = getLevelWidth(l);
				final int h = getLevelHeight(l);
				final int d = getLevelDepth(l);
				final int length = w * channels;
				for (int z = 0; z < d; z++) {
					// A horizontal flip swaps pixels pairwise across each row, channel by channel;
					// with an odd width, the middle pixel stays put.
					if (x) {
						for (int y1 = 0; y1 < h; y1++) {
							int i = getByteOffset(t, l, 0, 0, y1, z);
							for (int x1 = 0; x1 < w / 2; x1++) {
								int i1 = i + x1 * channels;
								int i2 = i + (w - 1 - x1) * channels;
								for (int c = 0; c < channels; c++) {
									byte tmp = pixels[i1 + c];
									pixels[i1 + c] = pixels[i2 + c];
									pixels[i2 + c] = tmp;
								}
							}
						}
					}
					// A vertical flip swaps whole rows through the two buffers. Depth slices keep
					// their order, because z is never mirrored.
					if (y) {
						for (int y1 = 0; y1 < h / 2; y1++) {
							int i1 = getByteOffset(t, l, 0, 0, y1, z);
							int i2 = getByteOffset(t, l, 0, 0, h - 1 - y1, z);
							System.arraycopy(pixels, i1, row1, 0, length);
							System.arraycopy(pixels, i2, row2, 0, length);
							System.arraycopy(row1, 0, pixels, i2, length);
							System.arraycopy(row2, 0, pixels, i1, length);
						}
					}
				}
			}
		}
	}

	/**
	 * A later call with a different threshold returns the first result. setChannelMode with a null
	 * alpha mode makes the next call scan again.
	 */
	@Override
	public final TextureID.AlphaMode getAlphaMode(int threshold) {
		// Computed on the first call only; later calls return the cached mode.
		if (alphaMode == null) {
			alphaMode = getAlphaChannelMode(this, threshold);
		}
		return alphaMode;
	}

	@Override
	public final byte getChannel(int t, int l, int c, int x, int y, int z) {
		return pixels[getByteOffset(t, l, c, x, y, z)];
	}

	/**
	 * Packs as 0xAABBGGRR with red in the low byte; missing color channels repeat the last one,
	 * so one luminance channel gives grey, and alpha is 0xFF when there is no alpha channel.
	 */
	@Override
	public final int getColor(int t, int l, int x, int y, int z) {
		// Example with one channel and no alpha: a byte of 0x80 fills red, then the second loop
		// repeats it into green and blue, giving 0xFF808080. With a lone alpha channel no color
		// byte is read, so value stays 0 and the color is black under that alpha.
		final int i = getByteOffset(t, l, 0, x, y, z);
		// Capped at 3 so that a 4-channel texture built without alpha reads only three color bytes
		// and ignores the fourth.
		final int colorChannels = MathFunc.min(hasAlphaChannel ? channels - 1 : channels, 3);
		int rgba = hasAlphaChannel ? (pixels[i + channels - 1] & 0xFF) << 24 : 0xFF000000;
		int c = 0;
		int value = 0;
		for (; c < colorChannels; c++) {
			value = pixels[i + c] & 0xFF;
			rgba |= value << (c << 3);
		}
		for (; c < 3; c++) {
			rgba |= value << (c << 3);
		}
		return rgba;
	}

	@Override
	public final int getDataType() {
		return 5121; // GL_UNSIGNED_BYTE
	}

	@Override
	public final int getDepth() {
		return depth;
	}

	@Override
	public final int getFormat() {
		// Chosen by channel count. Only the one-channel case depends on hasAlpha; two and four
		// channels always map to LUMINANCE_ALPHA and RGBA.
		switch (channels) {
			case 1:
				return hasAlphaChannel ? 6406 /* GL_ALPHA */ : 6409 /* GL_LUMINANCE */;
			case 2:
				return 6410; // GL_LUMINANCE_ALPHA
			case 3:
				return 6407; // GL_RGB
			default:
				return 6408; // GL_RGBA
		}
	}

	@Override
	public final int getHeight() {
		return height;
	}

	/**
	 * Sized formats for 2, 4, 5 and 8 bits per channel where GL has one, else the unsized format.
	 */
	@Override
	public final int getInternalFormat(IGL gl, int numChannelBits) {
		// Any other bit count falls through to getFormat, including -1 (the TextureParam default)
		// and 5 for one or two channels.
		switch (channels) {
			case 1:
				if (hasAlphaChannel) {
					if (numChannelBits == 4) return 32827; // GL_ALPHA4
					if (numChannelBits == 8) return 32828; // GL_ALPHA8
				} else {
					if (numChannelBits == 4) return 32831; // GL_LUMINANCE4
					if (numChannelBits == 8) return 32832; // GL_LUMINANCE8
				}
				break;
			case 2:
				if (numChannelBits == 4) return 32835; // GL_LUMINANCE4_ALPHA4
				if (numChannelBits == 8) return 32837; // GL_LUMINANCE8_ALPHA8
				break;
			case 3:
				if (numChannelBits == 2) return 10768; // GL_R3_G3_B2
				if (numChannelBits == 4) return 32847; // GL_RGB4
				if (numChannelBits == 5) return 32848; // GL_RGB5
				if (numChannelBits == 8) return 32849; // GL_RGB8
				break;
			case 4:
				if (numChannelBits == 2) return 32853; // GL_RGBA2
				if (numChannelBits == 4) return 32854; // GL_RGBA4
				if (numChannelBits == 5) return 32855; // GL_RGB5_A1
				if (numChannelBits == 8) return 32856; // GL_RGBA8
				break;
		}
		return getFormat();
	}

	/**
	 * Halves a level 0 size once per level, never below 1.
	 */
	private static int getLevelSize(int size, int level) {
		// Example: 5 at level 2 gives 2, then 1; any level beyond the chain stays at 1.
		for (int i = 0; i < level; i++) {
			size = MathFunc.max(size / 2, 1);
		}
		return size;
	}

	@Override
	public final int getLevelDepth(int level) {
		return getLevelSize(depth, level);
	}

	@Override
	public final int getLevelHeight(int level) {
		return getLevelSize(height, level);
	}

	@Override
	public final int getLevelWidth(int level) {
		return getLevelSize(width, level);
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

	/**
	 * Example with 4 channels, 4x4x1 and 3 levels: texture 1, level 2 starts at 84 + (64 + 16) =
	 * 164, and its 4 bytes end the 168-byte array.
	 */
	@Override
	public final int getOffsetInBytes(int textureIndex, int levelIndex) {
		if (textureIndex < 0 || textureIndex >= numTextures || levelIndex < 0 || levelIndex >= numLevels) {
			throw new IllegalArgumentException();
		}
		// The levels before levelIndex make a mip chain of levelIndex levels.
		return textureIndex * size(channels, width, height, depth, 1, numLevels)
				+ size(channels, width, height, depth, 1, levelIndex);
	}

	@Override
	public final void getRaw(int t, int l, ByteBuffer out) {
		// The size bytes must fit in the remaining space of out; otherwise ByteBuffer.put throws
		// BufferOverflowException before transferring anything.
		int size = getSizeInBytes(l);
		int off = getOffsetInBytes(t, l);
		// Restores the buffer position after put so the caller sees the data starting at the
		// position it passed in.
		int pos = out.position();
		out.put(pixels, off, size);
		((Buffer) out).position(pos);
	}

	@Override
	public final void getRaw(int t, int l, byte[] out) {
		// Writes from index 0 of out, which must hold at least getSizeInBytes(l) bytes.
		System.arraycopy(pixels, getOffsetInBytes(t, l), out, 0, getSizeInBytes(l));
	}

	@Override
	public final byte[] getRaw() {
		// Returns the backing array itself, so writes through it change this texture without
		// updating the cached channel modes.
		return pixels;
	}

	@Override
	public final TextureID.RgbMode getRgbMode(int threshold) {
		if (rgbMode == null) {
			rgbMode = getRgbChannelMode(this, threshold);
		}
		return rgbMode;
	}

	@Override
	public final int getSizeInBytes(int level) {
		// Covers one level of one texture; for example, level 1 of a 5x3x1 RGB texture is 2 * 1 *
		// 1 * 3 = 6 bytes.
		return getLevelWidth(level) * getLevelHeight(level) * getLevelDepth(level) * channels;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final boolean hasAlpha() {
		return hasAlphaChannel;
	}

	@Override
	public final void setChannel(int t, int l, int c, int x, int y, int z, byte value) {
		// Writes a raw byte and leaves the cached modes as they are; setChannelMode with nulls
		// makes them be computed again.
		pixels[getByteOffset(t, l, c, x, y, z)] = value;
	}

	@Override
	public final void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode) {
		// Null for either mode clears its cache, so the next getRgbMode or getAlphaMode call scans
		// again with its own threshold.
		this.rgbMode = rgbMode;
		this.alphaMode = alphaMode;
	}

	/**
	 * Channel c takes the byte of the color at bit 8*c, so red goes to channel 0; the alpha
	 * channel takes the top byte.
	 */
	@Override
	public final void setColor(int t, int l, int x, int y, int z, int rgba) {
		final int i = getByteOffset(t, l, 0, x, y, z);
		// Not capped at 3 as in getColor: a 4-channel texture without alpha takes the alpha byte
		// into its fourth channel, and a one-channel alpha texture writes alpha only.
		final int colorChannels = hasAlphaChannel ? channels - 1 : channels;
		for (int c = 0; c < colorChannels; c++) {
			// Example: 0x80FF0000 on three channels writes 0x00, 0x00 and 0xFF; the cast keeps the
			// low byte of each shift.
			pixels[i + c] = (byte) (rgba >> (c << 3));
		}
		if (hasAlphaChannel) {
			pixels[i + channels - 1] = (byte) (rgba >>> 24);
		}
	}

	/**
	 * Cached modes, null until computed by getAlphaMode or getRgbMode or given by setChannelMode.
	 */
	private TextureID.AlphaMode alphaMode;
	private TextureID.RgbMode rgbMode;
	private final byte[] pixels;
	private final int channels, width, height, depth, numTextures, numLevels;
	private final boolean hasAlphaChannel;
}
