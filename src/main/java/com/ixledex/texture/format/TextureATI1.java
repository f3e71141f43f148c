/*
 * Wraps ATI1 block data in CompressedTexture, always without swizzling, and reports its DDS
 * format; copies are made through clone.
 */
package com.ixledex.texture.format;

import com.ixledex.texture.Dds;

import collada.CompressedTexture;

/**  Texture stored in ATI1 (3Dc+, BC4) format. <p>

Each 4x4 pixel block is stored with 8 bytes holding one channel: two 8-bit end values followed
by 16 3-bit indices, the same layout as a DXT5 alpha block. */
public final class TextureATI1 extends CompressedTexture {

	public TextureATI1 (int width, int height, int numTextures, int numLevels, byte[] pixels) {
		// Format 1: one channel in 8-byte blocks.
		super(width, height, 1, numTextures, numLevels, pixels, Dds.DdsSwizzling.NoSwizzling);
	}  // TextureATI1()



	/**
	 * Copies the pixel array so the clone owns its own data, and carries over the channel modes,
	 * which the constructor does not take.
	 */
	@Override  public final TextureATI1 clone () {
		final byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		final var tex = new TextureATI1(width, height, numTextures, numLevels, pixelsCopy);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}  // clone()



	/**
	 * The format is fixed, whatever the data holds.
	 */
	@Override  public final Dds.DdsFormat getDdsFormat () {
		return Dds.DdsFormat.ATI1;
	}  // getDdsFormat()

}  // class TextureATI1
