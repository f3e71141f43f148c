/*
 * Reads a Lights collection from a jlf stream in the same way as the motion reader. JmfReader
 * checks the JLF header and removes the key and LZMA layers, and Lights.read parses the result.
 * Every failure is rethrown as an IOException, and the stream is then closed.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.ReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JlfReader {

    public static final String JLF_EXT = "jlf";

    public final boolean isSupported(ModelReaderSettings settings) {
        return JLF_EXT.equalsIgnoreCase(settings.getFormatExtension());
    }

    public final Lights<Light> read(ReaderSettings settings) throws IOException {
        final Stream stream = settings.stream;

        settings.fireStreamAccess(stream);

        try (
                InputStream is = stream.open();
                IByteInputStream dis = JmfReader.read(is, JLF_EXT, settings.key, stream)) {
            return Lights.read(dis);
        } catch (Throwable ex) {
            throw ParserUtils.toIOException(ex);
        } finally {
            stream.close();
        }
    }
}
