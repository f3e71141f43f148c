/*
 * Parses a BVH file by scanning tokens while tracking brace depth. At depth zero, the joint
 * hierarchy after ROOT and the frames after MOTION go to a BvhParser. The parser builds the model
 * after the tokenizer closes, and the settings then post-process it.
 */
package com.ixledex.model.reader.bvh;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import collada.BvhParser;

/**
 * Loader for model files in BVH format.
 * 
 */
public class BvhReader implements IModelReader {

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "bvh".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		BvhParser bvhParser = new BvhParser();
		
		try (FileTokenizer tokenizer = new FileTokenizer(stream)) {
			tokenizer.open();
			settings.fireStreamAccess(stream);
			
			// Brace depth seen by this loop; a closing brace that would take it below zero aborts
			// the read.
			int bracketLevel = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextString();
				// A lone '#' token starts a comment, so the rest of its line is skipped.
				if (token.equals("#")) {
					tokenizer.ignoreLine();
					continue;
				}
				if (token.equals("{")) {
					++bracketLevel;
					continue;
				}
				if (token.equals("}")) {
					--bracketLevel;
					if (bracketLevel < 0) {
						throw new IOException("Non closing bracket");
					}
					continue;
				}
				if (bracketLevel == 0) {
					if ("ROOT".equals(token)) {
						// The root joint has no parent and takes the following token as its name.
						bvhParser.readJoint(tokenizer, null, tokenizer.nextString(), false);
					} else if ("MOTION".equals(token)) {
						bvhParser.readFrames(tokenizer);
					}
				}
			}
		}
		bvhParser.buildModel(model, settings);
		settings.postProcess(model);
	}
}
