/*
 * Wraps two-channel ATI2 block data in CompressedTexture, with a swizzling that TextureUtils must
 * accept for ATI2, and reports its DDS format. clone copies the pixels and keeps the swizzling.
 */
package com.ixledex.texture.format;

import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureUtils;

import collada.CompressedTexture;

/**  Texture stored in ATI2 (3Dc, BC5) format. <p>

Each 4x4 pixel block is stored with 16 bytes: two DXT5-style alpha blocks, each holding one
channel. Used for normal maps, whose third component is rebuilt from the two stored ones. */
public final class TextureATI2 extends CompressedTexture {

	public TextureATI2 (int width, int height, int numTextures, int numLevels, byte[] pixels, Dds.DdsSwizzling swizzling) {
		// Format 2: two channels in 16-byte blocks.
		super(width, height, 2, numTextures, numLevels, pixels, swizzling);
		// The check comes after super because Java requires the super call first, so a rejected
		// swizzling still runs the parent constructor before the exception.
		if (!TextureUtils.isValidSwizzling(Dds.DdsFormat.ATI2, swizzling))
			throw new IllegalArgumentException("Invalid swizzling: "+ swizzling);
	}  // TextureATI2()



	/**
	 * The clone gets its own copy of the pixels, the same channel modes and the same swizzling,
	 * which passes the check again.
	 */
	@Override  public final TextureATI2 clone () {
		final byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		final var tex = new TextureATI2(width, height, numTextures, numLevels, pixelsCopy, swizzling);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}  // clone()



	@Override  public final Dds.DdsFormat getDdsFormat () {
		return Dds.DdsFormat.ATI2;
	}  // getDdsFormat()

}  // class TextureATI2
