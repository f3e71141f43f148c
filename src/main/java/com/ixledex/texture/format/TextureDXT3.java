package com.ixledex.texture.format;

import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import collada.DdsBlockTextureFormat;

/**  Texture stored in DXT3 format. <p>

Each 4x4 pixel block is stored with 16 bytes: 8 bytes of explicit 4-bit alpha values
(2 bytes per pixel row), followed by 8 bytes of color data. */
public final class TextureDXT3 extends DdsBlockTextureFormat {

	public TextureDXT3 (int width, int height, int numTextures, int numLevels, byte[] pixels) {
		// Going by the class comment, 4 and 4*4 are the channel count and the 16 bytes of one 4x4
		// block.
		super(width, height, 4, numTextures, numLevels, 4*4, pixels);
	}  // TextureDXT3()



	/**
	 * The pixel array is copied so the clone never shares data with this texture; the channel
	 * modes are not constructor arguments and are copied by hand.
	 */
	@Override  public final TextureDXT3 clone () {
		final byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		final var tex = new TextureDXT3(width, height, numTextures, numLevels, pixelsCopy);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}  // clone()



	@Override  public final Dds.DdsFormat getDdsFormat () {
		return Dds.DdsFormat.DXT3;
	}  // getDdsFormat()



	@Override  public final int getInternalFormat (IGL igl, int level) {
		return 33778;  // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
	}  // getInternalFormat()



	@Override  public final int getTileTexelA (byte[] tile, int x, int y, int tileWidth) {
		return Dds.getTileTexelA_DXT3(tile, x, y, tileWidth);
	}  // getTileTexelA()



	/** The alpha half first: the alpha holds 16 bits per row. */
	@Override  protected final void shiftTileRows (byte[] tile, int count) {
		shiftRows(tile, 0, 0, 16, count);
		super.shiftTileRows(tile, count);
	}  // shiftTileRows()



	@Override  public final boolean hasAlpha () {
		return true;
	}  // hasAlpha()



	/* Swaps the 2-byte alpha rows of a block: row 0 with row 3, row 1 with row 2. */
	@Override  public final void swapTileA (byte[] tile, int startIdx) {
		// i takes 0 and 2 only: bytes 0-1 trade with 6-7, then bytes 2-3 with 4-5.
		for (int i=0; i < 4; i+=2) {
			// Bytes widen to int with sign extension, and the (byte) casts below restore them
			// unchanged.
			int
				tmpA = tile[startIdx + i],
				tmpB = tile[startIdx + i + 1],
				idx2 = startIdx + (7 - i);
			tile[startIdx + i]       = tile[idx2 - 1];
			tile[startIdx + i + 1]   = tile[idx2];
			tile[idx2 - 1] = (byte)tmpA;
			tile[idx2] = (byte)tmpB;
		}
	}  // swapTileA()

}  // class TextureDXT3
