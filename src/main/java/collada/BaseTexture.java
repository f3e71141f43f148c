package collada;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureCompressed;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.format.TextureByte;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Implementation of {@link com.ixledex.texture.ITextureCompressed}
 */
public abstract class BaseTexture implements ITextureCompressed
{
	private static final int GL_UNSIGNED_BYTE = 5121;

	protected final int width;
	protected final int height;
	protected final int numChannels;
	protected final int numTextures;
	protected final int blockSize;
	protected final byte[] pixels;
	protected final int numLevels;

	protected TextureID.RgbMode rgbChannelMode;
	protected TextureID.AlphaMode alphaChannelMode;

	public BaseTexture(int width, int height, int numChannels, int numTextures, int numLevels, int blockSize, byte[] pixels)
	{
		if ((width <= 0) || (height <= 0))
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
		if ((numChannels <= 0) || (numChannels > 4))
			throw new IllegalArgumentException("Invalid number of channels: " + numChannels);

		this.width = width;
		this.height = height;
		this.numChannels = numChannels;
		this.numTextures = numTextures;
		this.blockSize = blockSize;
		this.pixels = pixels;
		this.numLevels = numLevels;
	}

	/**
	 * Mirrors one mip level vertically by swapping rows of 4x4 blocks and flipping inside each
	 * block. With an odd block-row count the middle row is only flipped inside its blocks.
	 */
	private void flipBlocks(byte[] pixels, int offset, int size, int width, int height)
	{
		int blockCount = size / blockSize;
		if (size % blockSize != 0)
			throw new RuntimeException("wrong size");
		// Partial blocks count as whole, for example a width of 5 gives 2 blocks.
		final int numBlocksW = (width + 3) / 4;
		final int numBlocksH = (height + 3) / 4;
		if (numBlocksW * numBlocksH != blockCount)
			throw new RuntimeException("wrong blocks");
		int hrow;
		int nrow;
		byte[] tempA = new byte[blockSize];
		byte[] tempB = new byte[blockSize];
		for (int row = 0; row < (numBlocksH + 1) / 2; ++row)
		{
			for (int col = 0; col < numBlocksW; ++col)
			{
				// swap blocks above and block below pixelRow at col
				hrow = offset + (row * numBlocksW + col) * blockSize;
				nrow = offset + ((numBlocksH - 1 - row) * numBlocksW + col)
						* blockSize;
				System.arraycopy(pixels, hrow, tempA, 0, blockSize);
				System.arraycopy(pixels, nrow, tempB, 0, blockSize);
				// 16-byte blocks hold 8 alpha bytes and then 8 color bytes, so each half is
				// flipped separately.
				if (blockSize == 16) // alpha block followed by color block
				{
					swapTileA(tempA, 0);
					swapTileA(tempB, 0);
					swapTileRGB(tempA, 8);
					swapTileRGB(tempB, 8);
				} else
				{
					swapTileRGB(tempA, 0);
					swapTileRGB(tempB, 0); // swap rgb
				}
				// A level less than 4 rows high fills only the top rows of its one block row; after
				// the swap they sit at the bottom, so they move up to start at row 0 again.
				if (height < 4)
				{
					shiftTileRows(tempA, 4 - height);
					shiftTileRows(tempB, 4 - height);
				}
				System.arraycopy(tempA, 0, pixels, nrow, blockSize);
				System.arraycopy(tempB, 0, pixels, hrow, blockSize);
			}
		}
	}

	/**
	 * Moves the pixel rows of a tile up by count rows; the rows moved in at the bottom are padding.
	 * Formats whose tiles can be flipped override this.
	 */
	protected void shiftTileRows(byte[] tile, int count)
	{
	}

	/**
	 * Moves up by count rows the index rows that fill bytes start to 7 of the 8 bytes at offset,
	 * bits bits per row, row 0 in the lowest bits.
	 */
	protected static void shiftRows(byte[] tile, int offset, int start, int bits, int count)
	{
		long rows = 0;
		for (int i = 7; i >= start; --i)
			rows = rows << 8 | (tile[offset + i] & 0xFF);
		rows >>>= bits * count;
		for (int i = start; i < 8; ++i, rows >>>= 8)
			tile[offset + i] = (byte) rows;
	}

	@Override
	public abstract ITexture clone();

	/**
	 * Edge tiles fill only their in-range pixels; the other entries in result keep stale values.
	 */
	protected void decodeTile(int[] result, byte[] tile, int tileX, int tileY, int width, int height)
	{
		int y = 0, x = 0;
		int numRows = MathFunc.min(4, height - (tileY << 2));
		for (; y < numRows; ++y)
		{
			int numCols = MathFunc.min(4, width - (tileX << 2));
			for (x = 0; x < numCols; ++x)
				result[(y << 2) + x] = getColor(tile, x, y);
		}
	}

	@Override
	public void flip(boolean x, boolean y)
	{
		// Only a vertical flip is supported.
		if ((!x) && (!y))
			return;
		if (x)
			throw new UnsupportedOperationException();
		if (y)
		{
			int offset = 0;
			// width and height of the texture
			int width, height;
			// size in bytes
			int size;
			// Levels are stored back to back for each texture, in the same layout that
			// getOffsetInBytes walks.
			for (int tex = 0; tex < numTextures; ++tex)
			{
				width = this.width;
				height = this.height;
				for (int level = 0; level < numLevels; ++level)
				{
					// 4x4 blocks in x and y
					final int num4x4tilesWide_l = (width + 3) / 4;
					final int num4x4tilesHigh_l = (height + 3) / 4;
					size = num4x4tilesWide_l * num4x4tilesHigh_l * blockSize;
					flipBlocks(pixels, offset, size, width, height);
					width = MathFunc.max(width / 2, 1);
					height = MathFunc.max(height / 2, 1);
					offset += size;
				}
			}
		}
	}

	@Override
	public final TextureID.AlphaMode getAlphaMode(int channel)
	{
		if (alphaChannelMode == null)
			alphaChannelMode = TextureByte.getAlphaChannelMode(this, channel);
		return alphaChannelMode;
	}

	@Override
	public final byte getChannel(int texIdx, int mipLevel, int channel, int x, int y, int z)
	{
		int rgba = getColor(texIdx, mipLevel, x, y, z);
		int shift = channel << 3;
		// The channel selects a byte of the packed color, 0 for bits 0 to 7.
		return (byte) ((rgba & (0xFF << shift)) >> shift);
	}

	@Override
	public int getColor(int texIdx, int mipLevel, int x, int y, int z)
	{
		int idx4 = (x / 4);
		int idx4y = (y / 4);
		int num4x4tilesWide = (getLevelWidth(mipLevel) + 3) / 4;
		int blockOffsetInBytes = idx4y * num4x4tilesWide + idx4;
		int offset = getOffsetInBytes(texIdx, mipLevel);
		// data for 4x4 tiles
		final byte[] tile = new byte[blockSize];
		System.arraycopy(pixels, offset + blockOffsetInBytes * blockSize, tile,
				0, blockSize);
		return getColor(tile, x, y);
	}

	protected abstract int getColor(byte[] tile, int x, int y);

	@Override
	public final int getDataType()
	{
		return GL_UNSIGNED_BYTE;
	}

	@Override
	public final int getDepth()
	{
		return 1;
	}

	@Override
	public final int getFormat()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final int getHeight()
	{
		return height;
	}

	@Override
	public final int getLevelDepth(int mipLevel)
	{
		return 1;
	}

	@Override
	public final int getLevelHeight(int mipLevel)
	{
		int height = this.height;
		for (int i = 0; i < mipLevel; ++i)
			height = MathFunc.max(height / 2, 1);
		return height;
	}

	@Override
	public final int getLevelWidth(int mipLevel)
	{
		int width = this.width;
		for (int i = 0; i < mipLevel; ++i)
			width = MathFunc.max(width / 2, 1);
		return width;
	}

	@Override
	public final int getNumChannels()
	{
		return numChannels;
	}

	@Override
	public final int getNumLevels()
	{
		return numLevels;
	}

	@Override
	public final int getNumTextures()
	{
		return numTextures;
	}

	@Override
	public final int getOffsetInBytes(int texIdx, int mipLevel)
	{
		// width and height of the texture
		int offset = 0;
		int width, height;
		int size = 0;
		// Adds the full mip chain of every earlier texture, then the levels before mipLevel. The
		// size is added at the start of the next level, so the current level is excluded.
		for (int tex = 0; tex <= texIdx; ++tex)
		{
			int l = (tex == texIdx) ? mipLevel : numLevels - 1;
			width = this.width;
			height = this.height;
			for (int level = 0; level <= l; ++level)
			{
				offset += size;
				// 4x4 blocks in x and y
				final int num4x4tilesWide_l = (width + 3) / 4;
				final int num4x4tilesHigh_l = (height + 3) / 4;
				size = num4x4tilesWide_l * num4x4tilesHigh_l * blockSize;

				width = MathFunc.max(width / 2, 1);
				height = MathFunc.max(height / 2, 1);
			}
		}
		return offset;
	}

	/**
	 * Copies one level and restores the position of dst.
	 */
	@Override
	public final void getRaw(int texIdx, int mipLevel, ByteBuffer dst)
	{
		int size = getSizeInBytes(mipLevel);
		int offset = getOffsetInBytes(texIdx, mipLevel);
		int pos = dst.position();
		dst.put(pixels, offset, size);
		((Buffer) dst).position(pos);
	}

	@Override
	public final void getRaw(int texIdx, int mipLevel, byte[] dst)
	{
		int size = getSizeInBytes(mipLevel);
		int offset = getOffsetInBytes(texIdx, mipLevel);
		System.arraycopy(pixels, offset, dst, 0, size);
	}

	@Override
	public final byte[] getRaw()
	{
		return pixels;
	}

	@Override
	public final TextureID.RgbMode getRgbMode(int channel)
	{
		if (rgbChannelMode == null)
			rgbChannelMode = TextureByte.getRgbChannelMode(this, channel);
		return rgbChannelMode;
	}

	/**
	 * Returns only the size of the given level, not a running total; for example, 8x8 with 8-byte
	 * blocks gives 32 at level 0 and 8 at level 1.
	 */
	@Override
	public final int getSizeInBytes(int mipLevel)
	{
		// width and height of the texture
		int width = this.width;
		int height = this.height;
		// size in bytes
		int size = 0;
		for (int i = 0; i <= mipLevel; ++i)
		{
			// 4x4 blocks in x and y
			final int num4x4tilesWide_l = (width + 3) / 4;
			final int num4x4tilesHigh_l = (height + 3) / 4;
			size = num4x4tilesWide_l * num4x4tilesHigh_l * blockSize;
			width = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
		}
		return size;
	}

	@Override
	public final int getWidth()
	{
		return width;
	}

	@Override
	public boolean hasAlpha()
	{
		return false;
	}

	@Override
	public final void setChannel(int texIdx, int mipLevel, int channel, int x, int y, int z, byte value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void setChannelMode(final TextureID.RgbMode rgbMode, final TextureID.AlphaMode alphaMode)
	{
		rgbChannelMode = rgbMode;
		alphaChannelMode = alphaMode;
	}

	@Override
	public final void setColor(int texIdx, int mipLevel, int x, int y, int z, int color)
	{
		throw new UnsupportedOperationException();
	}

	protected abstract void swapTileA(byte[] tile, int offset);

	protected abstract void swapTileRGB(byte[] tile, int offset);

	@Override
	public final void uncompress(ITexture out, int outTexIdx, int outMipLevel, int texIdx, int mipLevel)
	{
		// width and height of the texture
		int width = getLevelWidth(mipLevel);
		int height = getLevelHeight(mipLevel);
		// 4x4 blocks in x and y
		final int num4x4tilesWide = (width + 3) / 4;
		final int num4x4tilesHigh = (height + 3) / 4;
		// data for 4x4 tiles
		byte[] tile = new byte[blockSize];
		int[] result = new int[4 * 4];
		// pixel index
		final int offset = getOffsetInBytes(texIdx, mipLevel);
		// read data
		int x, y, i, j;
		for (y = 0; y < num4x4tilesHigh; ++y)
			for (x = 0; x < num4x4tilesWide; ++x)
			{
				// read tile data
				System.arraycopy(pixels, offset + (y * num4x4tilesWide + x)
						* blockSize, tile, 0, blockSize);
				decodeTile(result, tile, x, y, width, height);
				// Clips writes at the right and bottom edges of levels that are not a multiple of
				// 4.
				final int numRows = MathFunc.min(4, height - (y << 2));
				for (i = 0; i < numRows; ++i)
				{
					final int numCols = MathFunc.min(4, width - (x << 2));
					for (j = 0; j < numCols; ++j)
						out.setColor(outTexIdx, outMipLevel, (x << 2)
								+ j, (y << 2) + i, 0,
								result[(i << 2) + j]);
				}
			}
	}
}
