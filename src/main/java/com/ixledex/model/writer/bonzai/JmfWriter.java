package com.ixledex.model.writer.bonzai;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import collada.BitReverseCbcOutputStream;

/**
 * Writes the JMF model format that {@link JmfReader} reads: a 4-byte header of three letters plus
 * a flag byte, then the model in native byte order, encrypted with the key if one is set and
 * LZMA-compressed if asked. The textures are written next to the model.
 */
public final class JmfWriter implements IModelWriter {

	// Header flags, as JmfReader reads them.
	static final int VERSION_LZMA = 1;
	static final int VERSION_CBC = 4;

	public JmfWriter() {
	}

	@Override
	public void write(final Model model, final ModelWriterSettings settings) throws IOException {
		settings.preProcessBeforeTexture(model);
		final TextureWriter textureWriter = TextureWriter.create(settings, model, true, -1);
		settings.preProcessAfterTexture(model);

		final Stream stream = settings.stream;
		settings.fireStreamAccess(stream);
		try (OutputStream os = stream.openOut()) {
			write(model, settings, os);
		} finally {
			textureWriter.waitAsync();
		}
	}

	/**
	 * Writes the header and the model to the stream, which is closed at the end.
	 */
	static void write(final Model model, final ModelWriterSettings settings, final OutputStream os) throws IOException {
		try (IByteOutputStream out = IByteOutputStream.of(
				toOS(os, JmfReader.JMF_EXT, settings.lzmaCompression, settings.key, 0), ByteOrder.nativeOrder())) {
			model.write(out);
		}
	}

	/**
	 * Writes the header of the given extension to the stream and returns the stream to write the
	 * data through: encrypted with the key if one is given, and compressed first if asked. Closing
	 * the returned stream ends the data and closes the given one.
	 *
	 * @param extension the format extension whose first three letters start the header.
	 * @param lzma true to compress with LZMA.
	 * @param key the key to encrypt with, or null.
	 * @param extraBits further header flags of the format.
	 */
	public static OutputStream toOS(final OutputStream os, final String extension, final boolean lzma, final byte[] key,
			final int extraBits) throws IOException {
		final boolean encrypt = key != null && key.length > 0;
		final byte[] letters = extension.toUpperCase().getBytes();
		final int bits = extraBits | (lzma ? VERSION_LZMA : 0) | (encrypt ? VERSION_CBC : 0);
		os.write(new byte[] { letters[0], letters[1], letters[2], (byte) bits });

		// Written through compression first and encryption second, the reverse of reading.
		OutputStream out = os;
		if (encrypt) {
			out = new BitReverseCbcOutputStream(out, key);
		}
		if (lzma) {
			try {
				// LZMA is loaded by reflection, as when reading, so it is needed only for compressed files.
				out = (OutputStream) Class.forName("LZMA.LzmaOutputStream").getDeclaredConstructor(OutputStream.class)
						.newInstance(out);
			} catch (Throwable ex) {
				throw ParserUtils.toIOException("LZMA.LzmaOutputStream not available", ex);
			}
		}
		return new DataOutputStream(out);
	}

	/**
	 * Passes the data on. A flush is not passed on: the encryption works in whole blocks, and a
	 * flush in the middle would end a block early; closing writes out everything.
	 */
	private static final class DataOutputStream extends FilterOutputStream {
		DataOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void flush() {
		}
	}
}
