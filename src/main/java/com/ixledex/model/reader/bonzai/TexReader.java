/*
 * Reads tex textures for the Dds base. A tex file shares JmfReader's header and flag byte, then
 * has optional mode bytes and a DDS header stored undecoded, then a payload that is key- and
 * LZMA-decoded before being returned. The no-flip flag from the last read is kept in a field,
 * which isAllowFlip reports. Writing always fails.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.util.Reflection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;

/** JMF texture (*.tex) reader */
public final class TexReader extends Dds {

    public static final String TEX_EXT = "tex";

    private boolean noFlip;

    @Override
    public final boolean isAllowFlip() {
        return !this.noFlip;
    }

    @Override
    public final boolean isReadSupported(Stream stream) {
        return TEX_EXT.equalsIgnoreCase(stream.getExtension());
    }

    @Override
    public final boolean isWriteSupported(Stream stream) {
        return false;
    }

    @Override
    public final byte[] read(Stream stream, DdsHeader header) throws IOException {
        // A key is requested on every read, even when the flags need none.
        final byte[] key = IxleDex.get().requestKey(stream);

        try (final InputStream is = stream.open()) {
            final int headerBits = JmfReader.readHeader(is, TEX_EXT.toUpperCase());
            final boolean modes = (headerBits & JmfReader.VERSION_TEX_MODES) != 0;
            final boolean noFlip = (headerBits & JmfReader.VERSION_TEX_NOFLIP) != 0;
            // optional rgb/alpha mode bytes followed by the 124 byte DDS header
            final int rgbAlpha = (modes ? 2 : 0) + 124;

            // The field is set before parsing, so isAllowFlip reflects this file even if a later
            // step fails.
            this.noFlip = noFlip;

            // FilterInputStream's constructor is protected, so it is built by reflection.
            try (final IByteInputStream dis = IByteInputStream.of(
                    Reflection.newInstance(Reflection.getConstructor(FilterInputStream.class, InputStream.class),
                            is),
                    ByteOrder.nativeOrder(), rgbAlpha);) {
                if (modes) {
                    // Each mode byte is used as an index into that enum's values.
                    header.rgb = TextureID.RgbMode.values()[dis.readByte()];
                    header.alpha = TextureID.AlphaMode.values()[dis.readByte()];
                }

                header.read(dis);

                // Only the bytes after the DDS header pass through the key and LZMA layers.
                try (final InputStream ds = JmfReader.toIs(is, key, stream, headerBits)) {
                    return Stream.readFully(ds);
                }
            } catch (IllegalAccessException | InvocationTargetException | InstantiationException ex) {
                throw new IOException(ex);
            }
        } finally {
            stream.close();
        }
    }

    @Override
    public final void write(TextureWriterParam param, DdsHeader header, ITexture texture, byte[] compressed)
            throws IOException {
        throw new IOException();
    }
}
