package com.ixledex.model.writer;

import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.Stream;
import com.ixledex.util.Array;

/**
 * Settings common to all writers: the stream to write, the key to encrypt with and whether to
 * compress.
 */
public class WriterSettings implements Cloneable {
	/** The stream to write. */
	public Stream stream;
	/** The key to encrypt the written file with; {@code null} writes it plain. */
	public byte[] key;
	/** True to compress the written data with LZMA. */
	public boolean lzmaCompression;

	private final Array<IStreamAccessListener> streamListeners = new Array<>(0, 1);

	public WriterSettings() {
	}

	/**
	 * Registers a listener told of each stream that the writer writes.
	 */
	public final void addStreamListener(IStreamAccessListener listener) {
		streamListeners.add(listener);
	}

	/**
	 * Returns a copy sharing the stream, the key and the listeners.
	 */
	@Override
	public WriterSettings clone() {
		WriterSettings copy = new WriterSettings();
		copyTo(copy);
		return copy;
	}

	/**
	 * Tells every registered listener that the writer writes a stream. Writers call this for each
	 * file they write.
	 */
	public final void fireStreamAccess(Stream stream) {
		for (int i = 0; i < streamListeners.size(); i++) {
			streamListeners.get(i).onStreamAccess(stream);
		}
	}

	/**
	 * Copies these settings, listeners included, into the given ones.
	 */
	protected final void copyTo(WriterSettings copy) {
		copy.stream = stream;
		copy.key = key;
		copy.lzmaCompression = lzmaCompression;
		copy.streamListeners.set(streamListeners);
	}
}
