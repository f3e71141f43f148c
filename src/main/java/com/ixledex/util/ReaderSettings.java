/*
 * Carries what a reader needs about one input. The format and id fall back to the stream's
 * extension and path when left null; there is also an optional key. Readers call fireStreamAccess
 * for each stream they open, which notifies the registered listeners in the order they were added.
 */
package com.ixledex.util;

import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.Stream;

/**
 * Settings common to all readers: the stream to read, its format, its id and the key of an
 * encrypted file.
 */
public class ReaderSettings implements Cloneable {
	/** The stream to read. */
	public Stream stream;
	/** The format extension to read the stream with; {@code null} takes the stream's extension. */
	public String formatExt;
	/** The id of the read asset; {@code null} takes the stream's path. */
	public String id;
	/** The key of an encrypted file; {@code null} for a plain one. */
	public byte[] key;
	
	/**
	 * Starts with no slots and grows by exactly one slot whenever it is full, so the capacity goes
	 * 0, 1, 2, 3 as listeners are added.
	 */
	private final Array<IStreamAccessListener> streamListeners = new Array<>(0, 1);
	
	
	public ReaderSettings(Stream stream) {
		this.stream = stream;
	}
	
	
	/**
	 * Registers a listener told of each stream that the reader opens.
	 */
	public final void addStreamListener(IStreamAccessListener listener) {
		streamListeners.add(listener);
	}
	
	/**
	 * Returns a copy sharing the stream, the key and the listeners.
	 */
	@Override
	public ReaderSettings clone() {
		// The clone is built through the constructor rather than super.clone, so it gets its own
		// listener array instead of sharing the field.
		ReaderSettings copy = new ReaderSettings(stream);
		copy.formatExt = formatExt;
		copy.id = id;
		copy.key = key;
		// Copies the listener entries into the copy's own list, so a listener added later to
		// either settings does not appear in the other.
		copy.setStreamListeners(this);
		return copy;
	}
	
	/**
	 * Tells every registered listener that the reader opens a stream. Readers call this for each
	 * file they read.
	 */
	public final void fireStreamAccess(Stream stream) {
		for (int i = 0; i < streamListeners.size(); i++) {
			streamListeners.get(i).onStreamAccess(stream);
		}
	}
	
	/**
	 * Returns the format extension, taken from the stream when none is set.
	 */
	public final String getFormatExtension() {
		// Reads the stream on every call, so the stream must be non-null whenever formatExt is
		// null.
		return formatExt != null ? formatExt : stream.getExtension();
	}
	
	/**
	 * Returns the id, taken from the stream's path when none is set.
	 */
	public final String getId() {
		return id != null ? id : stream.getPath();
	}
	
	/**
	 * Replaces the stream listeners of these settings with those of other settings.
	 */
	public final void setStreamListeners(ReaderSettings other) {
		streamListeners.set(other.streamListeners);
	}
}
