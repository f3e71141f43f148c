/*
 * Describes an in-memory image store that is uploaded through GL. Each texture and mip level lives
 * at an offset inside one raw byte array. The pixel accessors address it by texture index, level
 * and x, y, z. Channel modes are either computed from the pixels on first use with an alpha test
 * threshold, or fixed through setChannelMode.
 */
package com.ixledex.texture;

import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;

/**
 * An image held in memory: one or more textures (6 for a cube map), each with a chain of mipmap
 * levels, each level a block of width x height x depth pixels.
 * <p>
 * Colors are packed as 0xAABBGGRR, red in the low byte; a texture without alpha reports 0xFF.
 */
public interface ITexture {

    /**
     * Returns a copy that shares no pixel data with this texture.
     */
    ITexture clone();

    /**
     * Mirrors every level of every texture horizontally (x) and/or vertically (y).
     */
    void flip(boolean x, boolean y);

    /**
     * Gets how the alpha channel must be rendered, computed from the pixels on first use.
     *
     * @param alphaTestThreshold alpha test threshold, see {@link TextureParam#getAlphaTestThreshold()}.
     */
    TextureID.AlphaMode getAlphaMode(int alphaTestThreshold);

    /**
     * Reads one byte channel of one pixel; texIdx picks among the getNumTextures textures, 6 for a
     * cube map.
     */
    byte getChannel(int texIdx, int mipLevel, int channel, int x, int y, int z);

    /**
     * Returns the pixel packed as 0xAABBGGRR, with alpha 0xFF when the texture has no alpha.
     */
    int getColor(int texIdx, int mipLevel, int x, int y, int z);

    /**
     * GL data type of the raw pixels, for example GL_UNSIGNED_BYTE.
     */
    int getDataType();

    int getDepth();

    /**
     * GL pixel format of the raw pixels, for example GL_RGBA.
     */
    int getFormat();

    int getHeight();

    /**
     * GL internal format to upload the pixels with.
     *
     * @param gl GL interface, to check for the supported formats.
     * @param numChannelBits requested bits per channel, -1 for the default.
     */
    int getInternalFormat(IGL gl, int numChannelBits);

    int getLevelDepth(int mipLevel);

    int getLevelHeight(int mipLevel);

    int getLevelWidth(int mipLevel);

    int getNumChannels();

    /**
     * The level count per texture; every texture shares it, since the level size in getSizeInBytes
     * takes no texture index.
     */
    int getNumLevels();

    int getNumTextures();

    /**
     * Offset of the given level inside {@link #getRaw()}.
     */
    int getOffsetInBytes(int texIdx, int mipLevel);

    /**
     * Copies one level at the position of dst; the position of dst is left unchanged.
     */
    void getRaw(int texIdx, int mipLevel, ByteBuffer dst);

    /**
     * Copies one level into the array; the byte array counterpart of the buffer overload.
     */
    void getRaw(int texIdx, int mipLevel, byte[] dst);

    /**
     * The whole pixel data of all textures and levels.
     */
    byte[] getRaw();

    /**
     * Gets what the color channels hold, computed from the pixels on first use.
     *
     * @param alphaTestThreshold alpha test threshold, see {@link TextureParam#getAlphaTestThreshold()}.
     */
    TextureID.RgbMode getRgbMode(int alphaTestThreshold);

    /**
     * Size in bytes of one level of one texture.
     */
    int getSizeInBytes(int mipLevel);

    int getWidth();

    boolean hasAlpha();

    void setChannel(int texIdx, int mipLevel, int channel, int x, int y, int z, byte value);

    /**
     * Sets the channel modes, so they are not computed from the pixels.
     */
    void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode);

    /**
     * Takes a color packed as 0xAABBGGRR, in the same form getColor returns it.
     */
    void setColor(int texIdx, int mipLevel, int x, int y, int z, int color);
}
