package collada;

import com.ixledex.texture.Dds;

/**
 * The texture format of a block from a Dds image.
 *
 */
abstract public class DdsBlockTextureFormat extends BaseTexture {
/**
 * All block data and size parameters are passed unchanged to BaseTexture.
 */
public DdsBlockTextureFormat(int width, int height, int mipLevels, int minMipLevel, int maxMipLevel, int blockSize, byte[] blocks) {
    super(width, height, mipLevels, minMipLevel, maxMipLevel, blockSize, blocks);
}

/**
 * Block formats are always decoded without swizzling.
 */
@Override
public final
Dds.DdsSwizzling
getDdsSwizzling()
{
    return Dds.DdsSwizzling.NoSwizzling;
}

/**
 * Reverses the four bytes that start 4 bytes into the tile, e.g. bytes r,g,b,a become a,b,g,r; the
 * first four bytes stay as they are.
 */
@Override
protected final void
swapTileRGB(byte[] tiles, int tileOffset)
{
    int r = tiles[tileOffset + 4];
    int g = tiles[tileOffset + 4 + 1];
    int b = tiles[tileOffset + 4 + 2];
    int a = tiles[tileOffset + 4 + 3];
    tiles[tileOffset + 4] = (byte) a;
    tiles[tileOffset + 4 + 1] = (byte) b;
    tiles[tileOffset + 4 + 2] = (byte) g;
    tiles[tileOffset + 4 + 3] = (byte) r;
}

/**
 * The colour indices of the last 8 bytes, one byte per row after the two end colours.
 */
@Override
protected void
shiftTileRows(byte[] tiles, int count)
{
    shiftRows(tiles, blockSize - 8, 4, 8, count);
}

/**
 * Default alpha is fully opaque; subclasses with explicit alpha override this.
 */
protected int
getTileTexelA(byte[] tiles, int tileOffset, int x, int y)
{
    return (255 << 24);
}

@Override
protected final int
getColor(byte[] tiles, int x, int y)
{
    // Coordinates wrap within a 4x4 block, e.g. x=9 gives texel column 1.
    int ux = x % 4;
    int uy = y % 4;
    int a, rgb;
    // 16-byte blocks carry alpha in the first 8 bytes, colour in the next 8
    if (blockSize == 16) {
        rgb = Dds.getTileTexelRGB(tiles, 8, ux, uy);
        a = getTileTexelA(tiles, 0, ux, uy);
    } else {
        rgb = Dds.getTileTexelRGB(tiles, /* tileOffset */ 0, ux, uy);
        a = (255 << 24);
    }
    // Alpha takes the top byte and rgb the low 24 bits, so stray high bits in rgb are dropped.
    return (a & 0xFF000000) | (rgb & 0x00FFFFFF);
}
}
