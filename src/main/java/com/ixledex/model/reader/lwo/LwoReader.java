/*
 * Reads a LightWave object file by opening the stream big-endian and checking that the first chunk
 * is a FORM whose four-byte type names a known version. For LWO2, ObjectParser builds a
 * ModelLoader that fills the model. When animation is requested and an animation stream is
 * supplied, a scene is first read with SceneReader2 and passed to the loader; otherwise the loader
 * gets null. postProcess runs only after the byte reader, input stream and source stream have all
 * been closed, and is skipped if any step throws.
 */
package com.ixledex.model.reader.lwo;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import collada.AnimationTypes;
import collada.ChunkReader2;
import collada.LwoLoader;
import collada.ModelLoader;
import collada.ObjectParser;
import collada.SceneReader2;

public final class LwoReader implements IModelReader {
    protected static final boolean DEBUG = false;

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "lwo".equalsIgnoreCase(settings.getFormatExtension());
    }

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        try {
            try (InputStream inputStream = stream.open()) {

                // LWO data is big-endian (IFF chunks); the header check below depends on the chunk
                // reader built on this stream.
                try (IByteInputStream reader = IByteInputStream.of(inputStream, ByteOrder.BIG_ENDIAN)) {
                    settings.fireStreamAccess(stream);
                    ObjectParser parser = new ObjectParser();
                    parser.reader = new ChunkReader2(reader);

                    try {
                        parser.objectName = settings.stream.getName();
                        ChunkReader2.Chunk chunk = parser.reader.readChunkHeader();

                        LwoLoader.FormId formId;
                        try {
                            // Any failure to map the chunk type to a FormId, such as an unknown
                            // type, is reported as an IOException instead of the original
                            // exception.
                            formId = LwoLoader.FormId.valueOf(chunk.type);
                        } catch (Throwable e) {
                            throw new IOException("Unable to read FORM chunk.");
                        }

                        // A recognised type other than FORM is rejected with an unchecked
                        // exception, not an IOException.
                        if (formId != LwoLoader.FormId.FORM) {
                            throw new RuntimeException();
                        }

                        // The four bytes after the FORM header hold the form type, read as text,
                        // which must match an Lwo2Version constant name exactly.
                        byte[] b4cc = new byte[4];
                        parser.reader.readFourBytes(chunk, b4cc);

                        LwoLoader.Lwo2Version lwdVersion;
                        try {
                            lwdVersion = LwoLoader.Lwo2Version.valueOf(new String(b4cc));
                        } catch (Throwable e) {
                            throw new IOException("LWO format not supported: " + new String(b4cc));
                        }

                        switch (lwdVersion) {
                            case LWO2:
                                // Parse
                                ModelLoader lwoModelLoader = parser.readObject(chunk);
                                // Read scene
                                AnimationTypes.LwsScene scene;
                                if (settings.animated && settings.animationStream != null) {
                                    scene = new SceneReader2().read(settings.animationStream, settings);
                                } else {
                                    scene = null;
                                }
                                // Load model
                                lwoModelLoader.load(scene, model, settings);
                                break;
                            // Other known versions are accepted but build no geometry; the method
                            // still returns normally and postProcess still runs.
                            default:
                                break;
                        }

                    } finally {
                        // Clears the parser's reader and object name whatever the outcome, so the
                        // parser keeps no reference to the closed stream.
                        parser.reader.close();
                        parser.reader = null;
                        parser.objectName = null;
                    }

                }

            }

        } finally {
            stream.close();
        }

        settings.postProcess(model);
    }
}
