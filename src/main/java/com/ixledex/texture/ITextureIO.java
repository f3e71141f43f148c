/*
 * Contract every image codec meets: a caller checks isReadSupported or isWriteSupported on a
 * stream before calling readTexture or writeTexture, and getExtensions lists the extensions for
 * either direction.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;

import java.io.IOException;

/**
 * Reads and/or writes one or more image file formats.
 */
public interface ITextureIO {

    /**
     * File extensions handled, without the dot.
     *
     * @param forWriting true for the extensions that can be written.
     */
    String[] getExtensions(boolean forWriting);

    boolean isReadSupported(Stream stream);

    boolean isWriteSupported(Stream stream);

    ITexture readTexture(Stream stream) throws IOException;

    void writeTexture(TextureWriterParam param, ITexture texture) throws IOException;
}
