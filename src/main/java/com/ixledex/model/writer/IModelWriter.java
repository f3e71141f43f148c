package com.ixledex.model.writer;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * Writes a {@link Model} in a model format.
 */
public interface IModelWriter {

	/**
	 * Writes the model to the stream of the settings. The writer may change the model on the way:
	 * it is optimized, its maps point to the written textures and separately written motions are
	 * removed from it.
	 */
	void write(Model model, ModelWriterSettings settings) throws IOException;
}
