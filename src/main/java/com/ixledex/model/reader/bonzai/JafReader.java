/*
 * Reads a Motion from a jaf stream. JmfReader checks the JAF header and removes the key and LZMA
 * layers using settings.key, and Motion.read parses the result. Any failure comes back as an
 * IOException, and the stream is closed in every case.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.ReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JafReader {

    public static final String JAF_EXT = "jaf";

    public final boolean isSupported(ModelReaderSettings settings) {
        return JAF_EXT.equalsIgnoreCase(settings.getFormatExtension());
    }

    public final Motion read(ReaderSettings settings) throws IOException {
        final Stream stream = settings.stream;

        settings.fireStreamAccess(stream);

        try (
                InputStream is = stream.open();
                IByteInputStream dis = JmfReader.read(is, JAF_EXT, settings.key, stream)) {
            return Motion.read(dis);
        } catch (Throwable ex) {
            throw ParserUtils.toIOException(ex);
        } finally {
            stream.close();
        }
    }
}
