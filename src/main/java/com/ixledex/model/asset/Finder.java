/*
 * Resolves a file name to a stream by trying each folder in the order it was registered, then the
 * bare name, and returns the first stream that exists. Folders and the stream callback may change
 * from other threads while a search runs. The copy-on-write list gives each loop a stable snapshot
 * of the folders. The callback is read once for each stream that is built.
 */
package com.ixledex.model.asset;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds files by name in a list of folders, searched in the order they were added.
 */
public class Finder {
	private final CopyOnWriteArrayList<String> folders = new CopyOnWriteArrayList<>();
	private volatile IStreamCallback streamCallback;

	public Finder() {
	}

	/**
	 * Adds a folder to search, after those already added; a folder already in the list is not
	 * added again.
	 */
	public final void addFolder(String folder) {
		if (folder != null) {
			folders.addIfAbsent(folder);
		}
	}

	/**
	 * Returns the stream of the first existing file of that name in the folders, or of the name
	 * itself as a path; null if none exists. The stream callback, if set, takes part in opening
	 * the found stream.
	 */
	public final Stream find(String name) {
		if (name == null) {
			return null;
		}
		for (String folder : folders) {
			final Stream stream = withCallback(new Stream(folder, name));
			if (stream.exists()) {
				return stream;
			}
		}
		final Stream stream = withCallback(new Stream(name));
		return stream.exists() ? stream : null;
	}

	/**
	 * Sets the callback added to the streams found, e.g. to try other file extensions.
	 */
	public final void setStreamCallback(IStreamCallback streamCallback) {
		this.streamCallback = streamCallback;
	}

	private Stream withCallback(Stream stream) {
		// Read once into a local, so a concurrent setStreamCallback cannot change the value
		// between the null check and the add.
		final IStreamCallback callback = streamCallback;
		if (callback != null) {
			stream.addStreamCallback(callback);
		}
		return stream;
	}
}
