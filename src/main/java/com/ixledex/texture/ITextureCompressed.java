/*
 * Describes a texture held as compressed blocks: it reports its DDS format and swizzling, and
 * decodes one level at a time into another texture of the same size, chosen by index.
 */
package com.ixledex.texture;

/**
 * A texture stored in a block compressed format.
 */
public interface ITextureCompressed extends ITexture {

    Dds.DdsFormat getDdsFormat();

    Dds.DdsSwizzling getDdsSwizzling();

    /**
     * Decodes one level of one texture into a level of another texture of the same size.
     *
     * @param out destination texture.
     * @param outTexIdx destination texture index.
     * @param outMipLevel destination level.
     * @param texIdx source texture index.
     * @param mipLevel source level.
     */
    void uncompress(ITexture out, int outTexIdx, int outMipLevel, int texIdx, int mipLevel);
}
