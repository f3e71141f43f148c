/*
 * Reads the jmf model format and supplies the decoding path shared by the sibling readers. Each
 * file starts with three type letters and one flag byte. readHeader checks these, toIs adds the
 * key and LZMA layers the flags ask for, and the stream-level read chooses a buffered or plain
 * byte reader. The model-level read then parses the model, loads animations for models with a
 * skeleton, and selects each model's first animation.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.ReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import collada.ChainedKeyInputStream;
import collada.XorKeyInputStream;

public final class JmfReader implements IModelReader {

    public static final String JMF_EXT = "jmf";
    protected static final int VERSION_LZMA = 1;
    protected static final int VERSION_XOR = 2;
    protected static final int VERSION_CBC = 4; //key required
    protected static final int VERSION_TEX_MODES = 8; //for texture. rgb and alpha modes
    protected static final int VERSION_TEX_NOFLIP = 16; //for texture. no invert y axis

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return JMF_EXT.equalsIgnoreCase(settings.getFormatExtension());
    }

    /**
     * Walks the model tree depth first and makes animation 0 current on each model that has any.
     * Models without animations are left as they are, but their children are still visited.
     */
    private static final void applyFirstAnimation(Model model) {
        final Animation animation;

        if (model.getNumAnimations() > 0) {
            animation = model.getAnimation(0);
            model.getAnimationContext().setAnimation(animation);
        }

        for (final Model child : model.getChilds()) {
            applyFirstAnimation(child);
        }
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        final Stream stream = settings.stream;
        final InputStream is = stream.open();

        settings.fireStreamAccess(stream);

        try {
            read(model, settings, is, stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Reads one animation file with the model's key and loads it into the model. Errors are only
     * logged, so a bad animation does not stop the model from loading.
     */
    private static void loadAnimation(Model model, ModelReaderSettings settings, Stream stream) {
        final ReaderSettings animSettings = new ReaderSettings(stream);

        animSettings.key = settings.key;

        try {
            new JafReader().read(animSettings).load(model);
        } catch (Throwable ex) {
            Log.printStack(ex);
        }
    }

    protected static IByteInputStream read(InputStream is, String requiredHeader, byte[] key, Stream stream)
            throws IOException {
        final int bits = readHeader(is, requiredHeader);
        boolean buffered;

        is = toIs(is, key, stream, bits);
        buffered = (bits & VERSION_LZMA) == 0 && stream != null;

        // only uncompressed streams of a known size below 4 MB are buffered
        if (buffered) {
            final long size = stream.getInputStreamSize();

            // A size of zero or less also turns buffering off. For example, a 1 MB file with only
            // the XOR bit is buffered, while a 5 MB file or any LZMA file is not.
            buffered = buffered & (size > 0 && size < 4 * 1024 * 1024);
        }

        return buffered ? IByteInputStream.ofBuffered(is, ByteOrder.nativeOrder())
                : IByteInputStream.of(is, ByteOrder.nativeOrder());
    }

    protected static void read(Model model, ModelReaderSettings settings, InputStream is, Stream stream)
            throws IOException {
        final AssetManager manager = model.assets;
        final byte[] key = settings.key;

        try (IByteInputStream dis = read(is, JMF_EXT, key, stream)) {
            Model.read(dis, model);
        } catch (Throwable ex) {
            throw ParserUtils.toIOException(ex);
        }

        // This uses settings.stream, not the stream argument, so it still works when the archive
        // reader passes null.
        settings.registerPath(manager, settings.stream.getLocation());

        // Animation files are read only for models with a skeleton, and the main animation stream
        // is loaded before the additional ones.
        if (model.skeleton != null) {
            if (settings.animationStream != null) {
                loadAnimation(model, settings, settings.animationStream);
            }

            if (settings.animationAdditional != null) {
                for (final Stream anim : settings.animationAdditional) {
                    loadAnimation(model, settings, anim);
                }
            }
        }

        // applyFirstAnimation sits between two initialize calls, so the second call runs with the
        // first animations already selected.
        model.initialize();
        applyFirstAnimation(model);
        model.initialize();
    }

    protected static int readHeader(InputStream is, String requiredHeader) throws IOException {
        final int maxBit;
        final byte[] bytes = new byte[4];
        final int headerBits;
        final boolean xorBit;
        final boolean cbcBit;
        final byte[] headerBytes;

        is.read(bytes);
        headerBytes = requiredHeader.toUpperCase().getBytes();
        headerBits = bytes[3] & 255;
        xorBit = (headerBits & VERSION_XOR) != 0;
        cbcBit = (headerBits & VERSION_CBC) != 0;
        maxBit = TexReader.TEX_EXT.equalsIgnoreCase(requiredHeader)
                ? VERSION_LZMA | VERSION_XOR | VERSION_CBC | VERSION_TEX_MODES | VERSION_TEX_NOFLIP
                : VERSION_LZMA | VERSION_XOR | VERSION_CBC;

        // For jmf, flag byte 0x03 passes. 0x06 fails because XOR and CBC are both set. 0x08 fails
        // because 0xFF ^ 0x07 = 0xF8 keeps that bit. For tex, 0x18 passes.
        if (bytes[0] != headerBytes[0]
                || bytes[1] != headerBytes[1]
                || bytes[2] != headerBytes[2]
                || ((headerBits & (0xFF ^ maxBit)) != 0)
                || (cbcBit && xorBit)) {
            throw new IOException("Invalid header: " + new String(bytes));
        }

        return headerBits;
    }

    protected static InputStream toIs(InputStream is, byte[] key, Stream census, int bits) throws IOException {
        final boolean lzmaBit = (bits & VERSION_LZMA) != 0;
        final boolean xorBit = (bits & VERSION_XOR) != 0;
        final boolean cbcBit = (bits & VERSION_CBC) != 0;

        // A key is needed only when XOR or CBC is set. If none is given, the library is asked for
        // one for this stream, and the read fails if it still has none.
        if ((cbcBit || xorBit) && key == null) {
            key = IxleDex.get().requestKey(census);
        }

        if ((cbcBit || xorBit) && key == null) {
            throw new IOException("Header not supported");
        }

        // The key layer wraps the raw bytes and LZMA wraps the key layer, so data is decoded by
        // key first and decompressed second.
        if (cbcBit) {
            is = new ChainedKeyInputStream(is, key);
        } else if (xorBit) {
            is = new XorKeyInputStream(is, key);
        }

        try {
            // The LZMA class is looked up by name at run time. If it cannot be loaded or
            // constructed, the read fails with an IOException.
            return lzmaBit ? (InputStream) Class.forName("LZMA.LzmaInputStream").getDeclaredConstructor(InputStream.class)
                    .newInstance(is) : is;
        } catch (Throwable ex) {
            throw ParserUtils.toIOException("LZMA.LzmaInputStream not available", ex);
        }
    }
}
