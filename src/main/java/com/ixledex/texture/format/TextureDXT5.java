package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureUtils;

import collada.DdsBlockTextureFormat;

public final class TextureDXT5 extends DdsBlockTextureFormat {

	protected final Dds.DdsSwizzling swizzling;



	public TextureDXT5 (int width, int height, int numTextures, int numLevels, byte[] pixels, Dds.DdsSwizzling swizzling_) {
		super(width, height, 4, numTextures, numLevels, 4*4, pixels);
		// Rejected before the field is set, so no instance holds an unsupported swizzling.
		if (!TextureUtils.isValidSwizzling(Dds.DdsFormat.DXT5, swizzling_))
			throw new IllegalArgumentException("Invalid swizzling: "+ swizzling_);
		swizzling = swizzling_;
	}  // TextureDXT5()



	/** Packs three channels into an opaque color, the first channel in the lowest byte. */
	private static int argb (int r, int g, int b) {
		// Alpha is always forced to 0xFF, so swizzled results are opaque even where the source
		// alpha held data.
		return r & 0xFF | ((g & 0xFF) << 8 | ((b & 0xFF) << 16 | 0xFF000000));
	}  // argb()



	/** Reconstructs the third component of a unit normal from two stored components. */
	public static final int genZ (int a, int g) {
		final float
			x = (a-127)/127f,
			y = (g-127)/127f;
		// Inputs 0..254 map x and y onto -1..1; a=g=127 gives z=254. If the square root yields
		// NaN, the int cast gives 0, which the next line turns into 128.
		final int z = (int)(127f + 127*MathFunc.sqrt(1 - x*x - y*y));
		return z != 0 ? z : 128;
	}  // genZ()



	@Override  public final TextureDXT5 clone () {
		final byte[] pixelsCopy = new byte[pixels.length];
		System.arraycopy(pixels, 0, pixelsCopy, 0, pixels.length);
		final var tex = new TextureDXT5(width, height, numTextures, numLevels, pixelsCopy, swizzling);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}  // clone()



	@Override  public final int getColor (int idx, int num, int x, int y, int width) {
		int color = super.getColor(idx, num, x, y, width);
		// Unswizzled colors pass through with their alpha intact.
		if (swizzling == Dds.DdsSwizzling.NoSwizzling) return color;

		final int
			r = color & 0xFF,
			a = color>>>24,
			g = (color>>>8) & 0xFF,
			b = (color>>>16) & 0xFF;
		// Each case moves the channel stored in alpha back into its named slot; xGxR and A2D5
		// rebuild the third channel from a and g. Any other value keeps the color unchanged.
		switch(swizzling) {
			case  RBxG:  color = argb(r, a,  g);   break;
			case  RGxB:  color = argb(r, g,  a);   break;
			case  RxBG:  color = argb(r, a,  b);   break;
			case  xGBR:  color = argb(a, g,  b);   break;
			case  xGxR:  color = argb(a, g,  genZ(a,g));  break;
			case  xRBG:  color = argb(g, a,  b);   break;
			case A2D5:  color = argb(a, g,  genZ(a,g));  break;
			default:
		}
		return color;
	}  // getColor()



	@Override  public final Dds.DdsFormat getDdsFormat () {
		return Dds.DdsFormat.DXT5;
	}  // getDdsFormat()



	@Override  public final int getInternalFormat (IGL igl, int level) {
		return 33779;  // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
	}  // getInternalFormat()



	public final Dds.DdsSwizzling getSwizzling () {
		return swizzling;
	}  // getSwizzling()



	@Override  public final int getTileTexelA (byte[] tile, int x, int y, int tileWidth) {
		return Dds.getTileTexelA_DXT5(tile, x, y, tileWidth);
	}  // getTileTexelA()



	/** The alpha half first: the two alpha end values are followed by 12 bits of indices per row. */
	@Override  protected final void shiftTileRows (byte[] tile, int count) {
		shiftRows(tile, 0, 2, 12, count);
		super.shiftTileRows(tile, count);
	}  // shiftTileRows()



	@Override  public final boolean hasAlpha () {
		return true;
	}  // hasAlpha()



	/* Swaps the rows of the 3-bit alpha indices (bytes 2-7, 12 bits per row):
	   row 0 with row 3, row 1 with row 2. */
	@Override  public final void swapTileA (byte[] tile, int startIdx) {
		// Bytes 0-1, the two alpha endpoints, are left alone. Each 12-bit row spans one and a half
		// bytes, so whole nibbles are moved rather than bytes. Masking avoids sign extension.
		int
			a0 = tile[startIdx+2] & 0xF,  a1 = (tile[startIdx+2] & 0xF0)>>4,
			b0 = tile[startIdx+3] & 0xF,  b1 = (tile[startIdx+3] & 0xF0)>>4,
			c0 = tile[startIdx+4] & 0xF,  c1 = (tile[startIdx+4] & 0xF0)>>4,
			d0 = tile[startIdx+5] & 0xF,  d1 = (tile[startIdx+5] & 0xF0)>>4,
			e0 = tile[startIdx+6] & 0xF,  e1 = (tile[startIdx+6] & 0xF0)>>4,
			f0 = tile[startIdx+7] & 0xF,  f1 = (tile[startIdx+7] & 0xF0)>>4;
		tile[startIdx+2] = (byte)(e1 | (f0 << 4));
		tile[startIdx+3] = (byte)((d0 << 4) | f1);
		tile[startIdx+4] = (byte)((e0 << 4) | d1);
		tile[startIdx+5] = (byte)((c0 << 4) | b1);
		tile[startIdx+6] = (byte)((a0 << 4) | c1);
		tile[startIdx+7] = (byte)(a1 | (b0 << 4));
	}  // swapTileA()

}  // class TextureDXT5
