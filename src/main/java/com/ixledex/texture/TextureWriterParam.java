/*
 * Bundles the target stream, fixed at construction, with public option fields that writers read.
 * All options start off, with no DDS format, NoSwizzling and no key, and the caller sets them
 * after construction and before writeTexture.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;

/**
 * Options for writing a texture file.
 */
public class TextureWriterParam {

    /** Where the texture is written. */
    public final Stream stream;
    /** Let the writer pick a compression fitting the texture (DDS), or compress its data (TGA, PSD). */
    public boolean useDefaultCompression;
    /** Pick the compression among the OpenGL ES formats. */
    public boolean openGLEsCompression;
    /** Compress the written data with LZMA, where the format supports it. */
    public boolean useLzmaCompression;
    /** Key the written data is protected with, where the format supports it; null for none. */
    public byte[] encryptionKey;
    /** DDS format to write, null to let the writer choose. */
    public Dds.DdsFormat ddsFormat;
    /** DDS swizzling to write with {@link #ddsFormat}. */
    public Dds.DdsSwizzling ddsSwizzling = Dds.DdsSwizzling.NoSwizzling;

    /**
     * The stream cannot be changed later, so each file needs a new instance.
     */
    public TextureWriterParam(Stream stream) {
        this.stream = stream;
    }
}
