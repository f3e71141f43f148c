/*
 * Routes texture reads and writes, through one shared instance, to a fixed list of codecs. It
 * picks the first codec whose isReadSupported or isWriteSupported accepts the stream, so list
 * order decides which codec wins when two claim an extension. Reads report failure by logging and
 * returning null, while writes throw IOException instead. Each call locks the chosen codec, so one
 * codec never handles two files at once.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.reader.bonzai.TexReader;
import com.ixledex.model.writer.bonzai.TexWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import collada.PsdTextureIo;
import collada.TgaTextureCodec;

/**
 * Reads and writes textures with the first registered codec that handles the file extension:
 * DDS, TEX, TGA, PSD and PNG (read only).
 */
public class TextureIO implements ITextureIO {

    private static final TextureIO instance = new TextureIO();

    /**
     * The shared instance.
     */
    public static TextureIO get() {
        return instance;
    }

    private final List<ITextureIO> codecs = new ArrayList<ITextureIO>();

    /**
     * Order matters: findReader and findWriter stop at the first match, so DDS is asked first and
     * PNG last. TEX has one codec for reading and a separate one for writing.
     */
    private TextureIO() {
        codecs.add(new Dds());
        codecs.add(new TexReader());
        codecs.add(new TexWriter());
        codecs.add(new TgaTextureCodec());
        codecs.add(new PsdTextureIo());
        codecs.add(new Png());
    }

    /**
     * Extensions of all the codecs, each once.
     */
    @Override
    public final String[] getExtensions(boolean forWriting) {
        // A LinkedHashSet drops extensions claimed by two codecs and keeps the order in which the
        // codecs are listed.
        Set<String> extensions = new LinkedHashSet<String>();
        for (ITextureIO codec : codecs) {
            for (String extension : codec.getExtensions(forWriting)) {
                extensions.add(extension);
            }
        }
        return extensions.toArray(new String[extensions.size()]);
    }

    @Override
    public final boolean isReadSupported(Stream stream) {
        return findReader(stream) != null;
    }

    @Override
    public final boolean isWriteSupported(Stream stream) {
        return findWriter(stream) != null;
    }

    /**
     * Reads a texture.
     *
     * @return the texture, or null when no codec reads the stream or the read fails.
     */
    @Override
    public final ITexture readTexture(Stream stream) {
        ITextureIO codec = findReader(stream);
        if (codec == null) {
            Log.printf("Texture format not supported: %s\n", stream.getPath());
            return null;
        }
        try {
            // Codecs keep the state of the file being read, one read at a time.
            synchronized (codec) {
                return codec.readTexture(stream);
            }
        } catch (IOException | RuntimeException e) {
            Log.printStack(e, "Texture not read: " + stream.getPath());
            return null;
        }
    }

    @Override
    public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
        ITextureIO codec = findWriter(param.stream);
        if (codec == null) {
            // Unlike readTexture, a missing codec is an exception here, and any error from the
            // codec reaches the caller.
            throw new IOException("Texture format not supported: " + param.stream.getPath());
        }
        synchronized (codec) {
            codec.writeTexture(param, texture);
        }
    }

    private ITextureIO findReader(Stream stream) {
        for (ITextureIO codec : codecs) {
            if (codec.isReadSupported(stream)) {
                return codec;
            }
        }
        return null;
    }

    private ITextureIO findWriter(Stream stream) {
        for (ITextureIO codec : codecs) {
            if (codec.isWriteSupported(stream)) {
                return codec;
            }
        }
        return null;
    }
}
