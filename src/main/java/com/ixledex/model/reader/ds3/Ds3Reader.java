/*
 * Reads a little-endian 3DS chunk stream by checking the first chunk as the header and handing it
 * to a Reader3ds, which fills the model. Animated models may then be rotated about X by option,
 * before settings post-process them.
 */
package com.ixledex.model.reader.ds3;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import collada.ChunkReader;
import collada.Reader3ds;

/**
 * Loader for model files in 3DS format. The file extension is "3ds".
 * 
 */
public final class Ds3Reader implements IModelReader {
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "3ds".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		// These resources close in reverse order on exit, and the finally block closes the Stream
		// too.
		try (InputStream input = stream.open();
				IByteInputStream byteStream = IByteInputStream.of(input, ByteOrder.LITTLE_ENDIAN);
				ChunkReader chunks = new ChunkReader(byteStream)) {
			settings.fireStreamAccess(stream);
			Reader3ds reader = new Reader3ds(settings);
			reader.chunks = chunks;

			// Read header chunk
			ChunkReader.Chunk chunk = chunks.readChunk();
			// Any other id in the first chunk rejects the data as not 3DS.
			if (chunk.id != 0x4D4D) {
				throw new IOException("Wrong header:0x" + Integer.toHexString(chunk.id));
			}

			// Read main chunk
			reader.readModel(model, chunk);
			// Drops the reader's reference to chunks, which this block closes on exit.
			reader.chunks = null;

		} finally {
			stream.close();
		}

		if (settings.animated) {
			if (settings.options.isReader3dsSwapPosition()) {
				Transform transform = new Transform();
				// -1.5707964F is -π/2 as a float, a quarter turn about the X axis applied to the
				// whole model.
				transform.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
				model.transform(transform);
			}
		}

		settings.postProcess(model);
	}
}
