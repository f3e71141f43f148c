package com.ixledex.model.reader;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * Reads a model format into a {@link Model}.
 */
public interface IModelReader {

	/**
	 * Returns true if the reader reads the format of the settings, as told by their format
	 * extension.
	 */
	boolean isSupported(ModelReaderSettings settings);

	/**
	 * Reads the model that the settings name into the given model.
	 */
	void read(Model model, ModelReaderSettings settings) throws IOException;
}
