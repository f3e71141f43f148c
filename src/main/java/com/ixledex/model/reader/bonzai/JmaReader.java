/*
 * Reads a model from a zip archive by scanning for an entry named exactly model.jmf. The zip
 * stream, positioned at that entry, goes to JmfReader with a null Stream, so that read is never
 * buffered. The archive is also added as a texture folder, so textures packed beside the model can
 * be found.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JmaReader implements IModelReader {

    public static final String JMA_EXT = "jma";

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return JMA_EXT.equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        final AssetManager manager = model.assets;
        final Stream stream = settings.stream;
        final ZipInputStream zis = new ZipInputStream(stream.open());

        settings.fireStreamAccess(stream);

        try {
            boolean modelRead = false;

            // Entries before model.jmf are skipped, and stopping at it leaves zis reading that
            // entry's bytes.
            while (true) {
                final ZipEntry entry = zis.getNextEntry();

                if (entry == null)
                    break;

                if (entry.getName().equals("model.jmf")) {
                    modelRead = true;
                    break;
                }
            }

            // Reached when no entry is named model.jmf, which includes an empty archive.
            if (!modelRead)
                throw new IOException("Invalid format: no model");

            // Lets textures be looked up inside the same archive through a jar URL rooted at the
            // zip; added first, as the model reads its textures while it is set up.
            manager.getTextureFinder().addFolder("jar:" + stream.buildURL().toString() + "!/");
            JmfReader.read(model, settings, zis, null);
        } finally {
            stream.close();
        }
    }
}
