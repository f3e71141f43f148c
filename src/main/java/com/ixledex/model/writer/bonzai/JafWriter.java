package com.ixledex.model.writer.bonzai;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes a motion in the JAF format that {@link JafReader} reads: the JMF header with "JAF", the
 * same key and compression rules, and the motion.
 */
public final class JafWriter {

	public JafWriter() {
	}

	public final void write(final Motion motion, final WriterSettings settings) throws IOException {
		final Stream stream = settings.stream;
		settings.fireStreamAccess(stream);
		try (OutputStream os = stream.openOut();
				IByteOutputStream out = IByteOutputStream.of(
						JmfWriter.toOS(os, JafReader.JAF_EXT, settings.lzmaCompression, settings.key, 0),
						ByteOrder.nativeOrder())) {
			motion.write(out);
		}
	}
}
