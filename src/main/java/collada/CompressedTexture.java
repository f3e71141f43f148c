/*
 * Decodes one- and two-channel block-compressed texture data, where an 8-byte block yields one
 * value and a 16-byte block holds two 8-byte halves. The constructor picks the block size from the
 * format. getColor reads texels from those halves, and the tile hooks rearrange or shift the index
 * bits inside each 8-byte half. getInternalFormat picks a GL compressed format from the extensions
 * the context reports.
 */
package collada;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.format.TextureDXT5;

/** Base class for compressed textures. */
public abstract class CompressedTexture extends BaseTexture {
   // Private Methods

   private static int getTexelAlpha(byte[] block, int offset, int x, int y) {
      // Keeps only the top byte of the decoded texel and shifts it down, so the result is 0 to
      // 255.
      int a = Dds.getTileTexelA_DXT5(block, offset, x, y) & 0xff000000;
      return a >>> 24;
   }

   // Rearranges the nibbles of the six index bytes that follow the two endpoint bytes.
   private static void shuffleAlphaBlock(byte[] block, int offset) {
      // Skips the two endpoint bytes. All twelve nibbles are read before any write, because the
      // writes overwrite the same six bytes; the new low nibble of the first index byte is the old
      // high nibble of the fifth.
      offset += 2;
      int a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11;
      a0 = block[offset] & 0xf;
      a1 = (block[offset] & 0xf0) >> 4;
      a2 = block[offset + 1] & 0xf;
      a3 = (block[offset + 1] & 0xf0) >> 4;
      a4 = block[offset + 2] & 0xf;
      a5 = (block[offset + 2] & 0xf0) >> 4;
      a6 = block[offset + 3] & 0xf;
      a7 = (block[offset + 3] & 0xf0) >> 4;
      a8 = block[offset + 4] & 0xf;
      a9 = (block[offset + 4] & 0xf0) >> 4;
      a10 = block[offset + 5] & 0xf;
      a11 = (block[offset + 5] & 0xf0) >> 4;
      block[offset] = (byte) (a9 | (a10 << 4));
      block[offset + 1] = (byte) (a11 | (a6 << 4));
      block[offset + 2] = (byte) (a7 | (a8 << 4));
      block[offset + 3] = (byte) (a3 | (a4 << 4));
      block[offset + 4] = (byte) (a5 | (a0 << 4));
      block[offset + 5] = (byte) (a1 | (a2 << 4));
   }

   protected final Dds.DdsSwizzling swizzling;

  // Constructor

  public CompressedTexture(final int width, final int height, final int format, final int mipmaps, final int version, final byte[] image, final Dds.DdsSwizzling swizzling) {
    // Format 2 selects 16-byte blocks; any other format selects 8-byte blocks.
    super(width, height, format==2 ? 3 : 1, mipmaps, version, format==2 ? 16 : 8, image);
    this.swizzling=swizzling;
  }

   @Override
   protected final int getColor(final byte[] pixels, final int row, final int col) {
      // Position of the texel inside its 4x4 tile.
      int x = row % 4;
      int y = col % 4;
      int r;
      int g;
      int b;
      if ( blockSize == 16 ) {
         // The first half gives green and the second gives red. Blue is derived from both before
         // any A2XY swap of red and green.
         g = CompressedTexture.getTexelAlpha(pixels, 0, x, y);
         r = CompressedTexture.getTexelAlpha(pixels, 8, x, y);
         b = TextureDXT5.genZ(r, g);
         if ( swizzling == Dds.DdsSwizzling.A2XY ) {
            int swap = g;
            g = r;
            r = swap;
         }
      } else {
         r = g = b = CompressedTexture.getTexelAlpha(pixels, 0, x, y);
      }
      // Packs red into the low byte and sets alpha to 255 in the top byte.
      return (r & 0xff) | (g & 0xff) << 8 | (b & 0xff) << 16 | 255 << 24;
   }

  @Override public final Dds.DdsSwizzling getDdsSwizzling() {
    return this.swizzling;
  }

  @Override public final int getInternalFormat(final IGL gl, final int format) {
    final boolean vtc=gl.isSupported(GLApiExt.textureCompressed3dc);
    final boolean rgtc=gl.isSupported(GLApiExt.textureCompressedRgtc);
    final boolean lptc=gl.isSupported(GLApiExt.textureCompressedLatc);

    // Two-channel blocks prefer RGTC2, then LATC2, then 3DC; one-channel blocks prefer LATC1, then
    // RGTC1.
    if(this.blockSize==16) {
      if(rgtc) return IGL.GL_COMPRESSED_RED_GREEN_RGTC2;
      else if(lptc) return IGL.GL_COMPRESSED_LUMINANCE_ALPHA_LATC2;
      else if(vtc) return IGL.GL_COMPRESSED_LUMINANCE_ALPHA_3DC;
    }
    else {
      if(lptc) return IGL.GL_COMPRESSED_LUMINANCE_LATC1;
      else if(rgtc) return IGL.GL_COMPRESSED_RED_RGTC1;
    }
    // Reached when no matching extension is supported.
    return 0;
  }

  @Override
   protected final void swapTileA(byte[] pixels, int offset) {
      CompressedTexture.shuffleAlphaBlock(pixels, offset);
   }

  /**
   * Each 8-byte block holds two end values and then 12 bits of indices per row.
   */
  @Override
   protected final void shiftTileRows(byte[] pixels, int count) {
      // Runs once for an 8-byte block and twice, at offsets 0 and 8, for a 16-byte block.
      for (int offset = 0; offset < blockSize; offset += 8)
         shiftRows(pixels, offset, 2, 12, count);
   }

  /**
   * Applies the same nibble shuffle as swapTileA.
   */
  @Override
   protected final void swapTileRGB(byte[] pixels, int offset) {
      CompressedTexture.shuffleAlphaBlock(pixels, offset);
   }
}
