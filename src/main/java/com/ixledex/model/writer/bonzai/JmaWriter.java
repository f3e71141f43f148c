package com.ixledex.model.writer.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.bonzai.JmaReader;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the JMA format that {@link JmaReader} reads: a zip archive holding the model as a
 * "model.jmf" entry and its textures as further entries. The archive is deflated if
 * {@link ModelWriterSettings#compressed} is set.
 */
public final class JmaWriter implements IModelWriter {

	public JmaWriter() {
	}

	@Override
	public void write(final Model model, final ModelWriterSettings settings) throws IOException {
		settings.preProcessBeforeTexture(model);
		// Not async: the textures are produced below, when they are put into the archive.
		final TextureWriter textureWriter = TextureWriter.create(settings, model, false, -1);
		settings.preProcessAfterTexture(model);

		final Stream stream = settings.stream;
		settings.fireStreamAccess(stream);
		try (ZipOutputStream zos = new ZipOutputStream(stream.openOut())) {
			zos.setLevel(settings.compressed ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);

			zos.putNextEntry(new ZipEntry("model.jmf"));
			// The entry stream must stay open for the next entries.
			JmfWriter.write(model, settings, new FilterOutputStream(zos) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			});
			zos.closeEntry();

			for (Map.Entry<String, Stream> texture : textureWriter.getTextures()) {
				zos.putNextEntry(new ZipEntry(texture.getKey()));
				texture.getValue().copyTo(zos);
				zos.closeEntry();
			}
		} finally {
			textureWriter.waitAsync();
		}
	}
}
