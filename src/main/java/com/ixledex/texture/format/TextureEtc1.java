package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import collada.BaseTexture;

/**  ETC1 texture compression support. */
public final class TextureEtc1 extends BaseTexture {


	public TextureEtc1 (int width, int height, int numTextures, int numLevels, byte[] pixels) {
		// 3 channels and 8 bytes per 4x4 block.
		super(width, height, 3, numTextures, numLevels, 8, pixels);
	}  // TextureEtc1()





	/** Modifier combinations for the supported colors, as defined in the ETC1 specs. */
	private static final int[] modifierTable = {
		  2,   8,  -2,   -8,
		  5,  17,  -5,  -17,
		  9,  29,  -9,  -29,
		 13,  42, -13,  -42,
		 18,  60, -18,  -60,
		 24,  80, -24,  -80,
		 33, 106, -33, -106,
		 47, 183, -47, -183
	};




	/** Replicates a 4-bit nibble value into a 8-bit byte.  The input is supposed to have the nibble
	in the lower 4 bits. */
	private static final int replicateNibble (int color4) {
		color4 &= 0xF;
		// 0xA becomes 0xAA, so 0 maps to 0 and 15 to 255.
		return color4 | color4<<4;
	}  // replicateNibble()




	/** Applies a signed 3-bit difference to a 5-bit base channel and expands the result to 8 bits. */
	private static final int computeChannel (int baseColor5, int table3bits) {
		// Only the low 3 bits count, so callers may pass an unmasked shifted word. Codes 4-7 mean
		// -4..-1; for example, 6 gives 2-4 = -2.
		final boolean negative = (table3bits & 0x4) != 0;
		table3bits &= 0x3;
		baseColor5 &= 0x1F;
		if (negative) {
			baseColor5 += table3bits-4;
		} else {
			baseColor5 += table3bits;
		}
		return expand5To8(baseColor5);
	}  // computeChannel()




	/** Decodes one texel from its base color, its modifier table and its two index bits in the low word. */
	private static final int pixelColor (int shiftX, int shiftY, int r, int g, int b, int table3bits, int lowData) {
		// The index bit position is x*4 + y. Bit 0 of the 2-bit index comes from pixelIdx and bit
		// 1 from pixelIdx+16; for x=1, y=2 that is bits 6 and 22. table3bits must be 0..7.
		final int pixelIdx = (shiftX << 2) + shiftY;
		final int m = modifierTable[(table3bits << 2) + ( ((lowData >> pixelIdx) & 0x0001) | ((lowData >> (pixelIdx + 15)) & 0x0002) )];

		r = MathFunc.clamp(r + m, 0, 255);
		g = MathFunc.clamp(g + m, 0, 255);
		b = MathFunc.clamp(b + m, 0, 255);
		// Red goes in the low byte, the same order averageColors reads.
		return 0xFF000000 | (b << 16) | (g << 8) | r;
	}  // pixelColor()




	/** Encodes both halves of a block with the given orientation. */
	private static final void encodeBothHalves (Candidate candidate, int[] srcColors4x4, byte[] baseColors, boolean flipped) {
		// Modifiers are chosen against the quantized base colors the decoder will rebuild, not
		// against the raw averages.
		byte[] quantizedBaseColors = new byte[6];
		encodeBaseColors(quantizedBaseColors, candidate, baseColors);

		final Candidate firstSubblock = new Candidate();
		encodeSubblocks(
			firstSubblock, srcColors4x4, quantizedBaseColors, flipped, false
		);
		final Candidate secondSubblock = new Candidate();
		encodeSubblocks(
			secondSubblock, srcColors4x4, quantizedBaseColors, flipped, true
		);

		// The base colors, the two table fields, the flip bit and the index bits sit in disjoint
		// bit ranges, so OR merges them. 'candidate' must start at zero.
		candidate.lowBits  |= firstSubblock.lowBits | secondSubblock.lowBits;
		candidate.highBits |= (flipped?1:0) | firstSubblock.highBits | secondSubblock.highBits;
		candidate.error    += firstSubblock.error + secondSubblock.error;
	}  // encodeBothHalves()




	/** Picks the modifier of the given table that best reproduces one texel and stores its index bits. */
	private static final void chooseModifier (
		Candidate candidate,  final int[] srcColors4x4,
		final byte[] baseColors, final boolean decodeSecond,
		final int modifier, final int texel, final int shiftBits
	) {
		final int color = srcColors4x4[texel];
		final int blue = color & 0xFF;
		final int green = (color>>8) & 0xFF;
		final int red = (color>>16) & 0xFF;

		// Index 0 of baseColors pairs with the low byte of the source color, and index 2 with bits
		// 16-23, as in averageColors.
		final int indexOffset = decodeSecond ? 3 : 0;
		final int baseBlue  = baseColors[indexOffset+0] & 0xFF;
		final int baseGreen = baseColors[indexOffset+1] & 0xFF;
		final int baseRed   = baseColors[indexOffset+2] & 0xFF;

		// there are 4 possible candidates.
		int
			bestError = Integer.MAX_VALUE,
			bestCandidate = 0;
		// The comparison is strict, so on a tie the lower index wins.
		for (int i=0; i < 4; ++i) {
			final int modifierValue = modifierTable[(modifier << 2) + i];
			final int gReconstr = MathFunc.clamp(baseGreen + modifierValue, 0, 255);
			final int rReconstr = MathFunc.clamp(baseRed + modifierValue, 0, 255);
			final int bReconstr = MathFunc.clamp(baseBlue + modifierValue, 0, 255);

			final int
				rDiff = rReconstr - red,
				gDiff = gReconstr - green,
				bDiff = bReconstr - blue,
				colorError = rDiff*rDiff  +  gDiff*gDiff  +  bDiff*bDiff;

			if (colorError < bestError) {
				bestError = colorError;
				bestCandidate = i;
			}
		}

		// This uses the same split as pixelColor. For example, index 3 at bit 6 sets bits 6 and
		// 22.
		candidate.lowBits |= ((bestCandidate & 0x2) << 15 | bestCandidate & 0x1) << shiftBits;
		candidate.error += bestError;
	}  // chooseModifier()






	/** Encodes one half of the block, trying all 8 modifier tables and keeping the one with the smallest error.
	@param flipped Whether the halves are the top and bottom instead of the left and right part.
	@param second Whether the second half is encoded. */
	private static final void encodeSubblocks (
		Candidate candidate,  final int[] srcColors4x4,
		final byte[] baseColors, final boolean flipped,
		final boolean second
	) {
		// Bit 5 for the first half and bit 2 for the second, where decodeBlock reads idx1 and
		// idx2_5.
		final int startBit = 5 - (second?3:0);  // start bit = 2 or 5
		final Candidate tmpSubblock = new Candidate();
		for (int modifierTable=0; modifierTable < 8; ++modifierTable) {
			tmpSubblock.lowBits = 0;
			tmpSubblock.highBits = modifierTable << startBit;
			tmpSubblock.error = 0;
			encodeSubblock(tmpSubblock, srcColors4x4, baseColors, flipped, second, modifierTable);

			// On equal error the earlier table is kept.
			if (modifierTable == 0) candidate.copyFrom(tmpSubblock);
			else candidate.keepLower(candidate, tmpSubblock);
		}
	}  // encodeSubblocks()




	/** Encodes the 8 texels of one half with the given modifier table. */
	private static final void encodeSubblock (
		Candidate candidate,
		final int[] srcColors4x4, final byte[] baseColors,
		final boolean flipped, final boolean second,
		final int modifierTable
	) {
		final int offset = second ? 2 : 0;

		for (int shiftX=0; shiftX < 4; ++shiftX) {
			for (int shiftY=0; shiftY < 2; ++shiftY) {
				// 'row' is the coordinate across the split: y when flipped, x otherwise.
				final int row = offset + shiftY;
				final int
					pixelIdx,  // index into srcColors4x4
					tableIdx;  // bit position in the low word
				// In both orientations pixelIdx is y*4 + x and tableIdx is x*4 + y, matching
				// decodeBlock.
				if (flipped) {
					pixelIdx = row * 4 + shiftX;
					tableIdx = row + (shiftX << 2);
				}
				else {
					pixelIdx = shiftX * 4 + row;
					tableIdx = (row << 2) + shiftX;
				}

				chooseModifier(candidate, srcColors4x4, baseColors, second, modifierTable, pixelIdx, tableIdx);
			}
		}
	}  // encodeSubblock()





	/** Quantizes the two average colors into the codeword's base colors, using differential mode where
	the differences fit into 3 bits, and writes the decoded base colors to 'baseColors'. */
	private static final void encodeBaseColors (
		final byte[] baseColors, Candidate candidate,
		final byte[] origColors
	) {
		final int
			a = quantize5(origColors[0]),
			b = quantize5(origColors[1]),
			c = quantize5(origColors[2]),
			d = quantize5(origColors[3]),
			e = quantize5(origColors[4]),
			f = quantize5(origColors[5]);

		final int d2 = d - a;
		final int e2 = e - b;
		final int f2 = f - c;

		// 3 signed bits hold only -4..3. For example, a=10 with d=13 stays differential, but d=14
		// falls back to 4-bit colors.
		final boolean differential = isSigned3Bit(d2) && isSigned3Bit(e2) && isSigned3Bit(f2);
		final int enc1, enc2, enc3, enc4, enc5, enc6;
		if (differential) {
			// Bit 1 marks differential mode. The bases go at bits 27/19/11 and the deltas as 3-bit
			// two's complement at 24/16/8, so -2 is stored as 6.
			candidate.highBits |= (a << 27) | ((d2 & 7) << 24) | (b << 19) | ((e2 & 7) << 16) | (c << 11)
				| ((f2 & 7) << 8) | 2;

			enc1 = expand5To8(a);
			enc2 = expand5To8(b);
			enc3 = expand5To8(c);
			enc4 = expand5To8(a + d2);
			enc5 = expand5To8(b + e2);
			enc6 = expand5To8(c + f2);
		} else {
			final int
				a4 = quantize4(origColors[0]),
				b4 = quantize4(origColors[1]),
				c4 = quantize4(origColors[2]),
				d4 = quantize4(origColors[3]),
				e4 = quantize4(origColors[4]),
				f4 = quantize4(origColors[5]);

			// The first half goes at bits 28/20/12 and the second at 24/16/8, the positions
			// decodeBlock reads.
			candidate.highBits |= (a4 << 28) | (b4 << 20) | (c4 << 12) | (d4 << 24) | (e4 << 16) | (f4 << 8);
			enc1 = replicateNibble(a4);
			enc2 = replicateNibble(b4);
			enc3 = replicateNibble(c4);
			enc4 = replicateNibble(d4);
			enc5 = replicateNibble(e4);
			enc6 = replicateNibble(f4);
		}

		baseColors[0] = (byte)enc1;
		baseColors[1] = (byte)enc2;
		baseColors[2] = (byte)enc3;
		baseColors[3] = (byte)enc4;
		baseColors[4] = (byte)enc5;
		baseColors[5] = (byte)enc6;
	}  // encodeBaseColors()




	private static final boolean isSigned3Bit (int n) {
		// The range of a 3-bit two's-complement value.
		return n >= -4  &&  n <= 3;
	}  // isSigned3Bit()





	/** Decodes an ETC1 block into 16 colors. */
	private static final void decodeBlock (int[] argbColors, byte[] block) {
		// The block is read big-endian from index 0, so it needs at least 8 bytes. Sign extension
		// from the shifts below is harmless because the helpers mask their input.
		int high =
			(block[0] & 0xFF) << 24
		  | (block[1] & 0xFF) << 16
		  | (block[2] & 0xFF) << 8
		  | (block[3] & 0xFF);
		int low  =
			(block[4] & 0xFF) << 24
		  | (block[5] & 0xFF) << 16
		  | (block[6] & 0xFF) << 8
		  | (block[7] & 0xFF);

		final boolean
			differential = (high & 2) != 0,
			flipBit = (high & 1) != 0;

		final int a, b, c;  // base color of the first half
		final int d, e, f;  // base color of the second half

		if (differential) {
			final int
				r5 = high >> 27,
				g5 = high >> 19,
				b5 = high >> 11;
			a = expand5To8(r5);
			b = expand5To8(g5);
			c = expand5To8(b5);
			d = computeChannel(r5, high >> 24);
			e = computeChannel(g5, high >> 16);
			f = computeChannel(b5, high >> 8);
		}
		else {
			a = replicateNibble((high >> 28));
			b = replicateNibble((high >> 20));
			c = replicateNibble((high >> 12));
			d = replicateNibble((high >> 24));
			e = replicateNibble((high >> 16));
			f = replicateNibble((high >> 8));
		}

		final int idx1 = ((high >> 5) & 7);
		final int idx2_5 = ((high >> 2) & 7);

		// The output is row-major (y*4 + x). With the flip bit the halves are rows 0-1 and 2-3,
		// otherwise columns 0-1 and 2-3.
		for (int i=0; i < 4; ++i) {
			if (flipBit) {
				argbColors[0+i] = pixelColor(i, 0, a, b, c, idx1, low);
				argbColors[4+i] = pixelColor(i, 1, a, b, c, idx1, low);
				argbColors[8+i] = pixelColor(i, 2, d, e, f, idx2_5, low);
				argbColors[12+i] = pixelColor(i, 3, d, e, f, idx2_5, low);
			} else {
				argbColors[i*4+0] = pixelColor(0, i, a, b, c, idx1, low);
				argbColors[i*4+1] = pixelColor(1, i, a, b, c, idx1, low);
				argbColors[i*4+2] = pixelColor(2, i, d, e, f, idx2_5, low);
				argbColors[i*4+3] = pixelColor(3, i, d, e, f, idx2_5, low);
			}
		}
	}  // decodeBlock()




	/** Computes base colors (uncompressed).  This is used by the compressor.  The resulting
	colors may not be representable with 4 bits per color channel. */
	private static void computeBaseColors (int[] srcColors4x4, byte[] baseColors, boolean flipBit) {
		averageColors(srcColors4x4, baseColors, flipBit, false);
		averageColors(srcColors4x4, baseColors, flipBit, true);
	}  // computeBaseColors()




	/** Averages the 8 texels of one half and stores the result at index 0 or 3 of 'baseColors'. */
	private static final void averageColors (
		final int[] srcColors4x4, final byte[] baseColors,
		final boolean flipBit, final boolean second
	) {
		final int shiftY = second ? 2 : 0;
		int
			idx = (second ? 3 : 0),
			r = 0, g = 0, b = 0, total = 0;

		for (int x=0; x < 4; ++x) {
			for (int y=0; y < 2; ++y) {
				final int
					pixelIdx = flipBit ? ((y + shiftY) * 4) + x : ((x * 4) + y + shiftY),
					color = srcColors4x4[pixelIdx];

				r += color & 0xFF;
				g += (color >> 8) & 0xFF;
				b += (color >> 16) & 0xFF;
				++total;
			}
		}

		// There are always 8 texels, so this is (sum + 4) / 8; a sum of 1021 gives 128.
		r = (r + total/2) / total;
		g = (g + total/2) / total;
		b = (b + total/2) / total;

		baseColors[idx++] = (byte)r;
		baseColors[idx++] = (byte)g;
		baseColors[idx++] = (byte)b;
	}  // averageColors()






	private static final int expand5To8 (int n) {
		n &= 31;
		// The top bits are repeated in the low bits: 31 becomes 255 and 16 becomes 132.
		return (n << 3) | (n >> 2);
	}  // expand5To8()



	/** Quantizes an 8-bit channel to 4 bits with rounding. */
	private static final int quantize4 (int n) {
		n &= 0xFF;
		// For example, 255 gives 15.
		return roundDiv255(n * 15);
	}  // quantize4()



	/** Quantizes an 8-bit channel to 5 bits with rounding. */
	private static final int quantize5 (int n) {
		n &= 0xFF;
		// For example, 255 gives 31 and 128 gives 16.
		return roundDiv255(n * 31);
	}  // quantize5()



	private static final int roundDiv255 (int n) {
		return (n + n/255 + 255/2)/255;  // rounded division by 255
	}  // roundDiv255()





	/** Encodes a block using ETC1. */
	public static void encodeBlock (byte[] outBlock, int texel, int[] srcColors4x4) {
		// Both orientations are encoded in full; on equal error the unflipped one is kept.
		final byte[] baseColors = new byte[6];
		computeBaseColors(srcColors4x4, baseColors, false);
		final byte[] baseColorsFlip = new byte[6];
		computeBaseColors(srcColors4x4, baseColorsFlip, true);

		final Candidate candidate12 = new Candidate();
		encodeBothHalves(candidate12, srcColors4x4, baseColors, false);
		final Candidate candidateFlip = new Candidate();
		encodeBothHalves(candidateFlip, srcColors4x4, baseColorsFlip, true);
		candidate12.keepLower(candidate12, candidateFlip);

		// The result is written big-endian; outBlock needs 8 bytes from 'texel' on.
		outBlock[texel++] = (byte)(candidate12.highBits >>> 24);
		outBlock[texel++] = (byte)(candidate12.highBits >> 16);
		outBlock[texel++] = (byte)(candidate12.highBits >> 8);
		outBlock[texel++] = (byte)candidate12.highBits;
		outBlock[texel++] = (byte)(candidate12.lowBits >>> 24);
		outBlock[texel++] = (byte)(candidate12.lowBits >> 16);
		outBlock[texel++] = (byte)(candidate12.lowBits >> 8);
		outBlock[texel++] = (byte)candidate12.lowBits;
	}  // encodeBlock()





	@Override  public final TextureEtc1 clone () {
		final byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		final var tex = new TextureEtc1(width, height, numTextures, numLevels, pixelsCopy);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}  // clone()






	@Override  public final void decodeTile (int[] dstArgbColor, byte[] tileData, int tileX, int tileY, int tileWidth, int tileHeight) {
		decodeBlock(dstArgbColor, tileData);
	}  // decodeTile



	/** Flipping is not supported for ETC1 textures. */
	@Override  public final void flip (boolean isHorizontal, boolean isVerticalFlipped) {
		// This passes only when both flags are false.
		if (isHorizontal || isVerticalFlipped) throw new UnsupportedOperationException();
	}  // flip()





	@Override  public final int getColor (byte[] tileData, int tileX, int tileY) {
		final int
			tileModX = tileX % 4,
			tileModY = tileY % 4;
		// The whole block is decoded to read one texel.
		final var decoded = new int[4*4];
		decodeBlock(decoded, tileData);
		return decoded[(tileModY << 2) + tileModX] & 0x00FF_FFFF | 0xFF00_0000;  // alpha always 0xFF
	}  // getColor()




	@Override  public final Dds.DdsFormat getDdsFormat () {
		return Dds.DdsFormat.ETC1;
	}  // getDdsFormat()




	@Override  public final Dds.DdsSwizzling getDdsSwizzling () {
		return Dds.DdsSwizzling.NoSwizzling;
	}  // getDdsSwizzling()




	@Override  public final int getInternalFormat (IGL igl, int mipmapLevel) {
		return 36196;  // GL_ETC1_RGB8_OES
	}  // getInternalFormat()







	/**
	 * ETC1 has no alpha, so there is nothing to swap.
	 */
	@Override  public final void swapTileA (byte[] tile, int startIndex) {
		/* nop */
	}  // swapTileA()



	@Override  public final void swapTileRGB (byte[] tile, int startIndex) {
		throw new UnsupportedOperationException();
	}  // swapTileRGB()




	/** Encoding candidate: the two 32-bit words of a block and its squared error. */
	static final class Candidate {
		public int highBits;
		public int lowBits;
		public int error;

		private Candidate () {}

		public final void copyFrom (Candidate other) {
			highBits = other.highBits;
			lowBits = other.lowBits;
			error = other.error;
		}  // copyFrom()

		/** Takes whichever of the two candidates has the smaller error (the first one on a tie). */
		public final void keepLower (Candidate first, Candidate second) {
			// 'first' may be this object itself; copying from itself leaves it unchanged.
			if (first.error > second.error) {
				copyFrom(second);
				return;
			}
			copyFrom(first);
		}  // keepLower()
	}  // class Candidate

}  // class TextureEtc1
