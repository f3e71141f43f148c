/*
 * Tells the DDS and GL code how DXT1 data is laid out: 3 channels and 8 bytes per 4x4 block, so a
 * 64x64 level takes 256 blocks, 2048 bytes. The format queries return fixed values, and alpha
 * swapping does nothing.
 */
package com.ixledex.texture.format;

import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import collada.DdsBlockTextureFormat;

/**  Texture stored in DXT1 format. <p>

Each 4x4 pixel block is stored with 8 bytes of color data: two RGB 565 end colors followed by
16 2-bit indices (one byte per pixel row). DXT1 carries no alpha. */
public final class TextureDXT1 extends DdsBlockTextureFormat {

	public TextureDXT1 (int width, int height, int numTextures, int numLevels, byte[] pixels) {
		// 3 channels and 8 bytes per 4x4 block.
		super(width, height, 3, numTextures, numLevels, 8, pixels);
	}  // TextureDXT1()



	@Override  public final TextureDXT1 clone () {
		// The pixels are copied so that the clone and this texture can change apart; the channel
		// modes are set by hand because the constructor does not take them.
		final byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		final var tex = new TextureDXT1(width, height, numTextures, numLevels, pixelsCopy);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}  // clone()



	@Override  public final Dds.DdsFormat getDdsFormat () {
		return Dds.DdsFormat.DXT1;
	}  // getDdsFormat()



	@Override  public final int getInternalFormat (IGL igl, int level) {
		return 33776;  // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
	}  // getInternalFormat()



	/** DXT1 blocks hold no alpha, so there is nothing to swap. */
	@Override  public final void swapTileA (byte[] tile, int startIdx) {
		/* nop */
	}  // swapTileA()

}  // class TextureDXT1
