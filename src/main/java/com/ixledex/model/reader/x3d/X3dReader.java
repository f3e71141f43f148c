/*
 * Loads an X3D document into a Model. It names the model, registers the stream location with its
 * assets, streams the XML through an X3dParser that collects root transforms and loose shapes,
 * then builds meshes from each root transform. The meshes are then pruned and the settings'
 * post-processing is run. The stream is closed in a finally block even when parsing throws.
 */
package com.ixledex.model.reader.x3d;

import com.ixledex.io.Stream;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

import collada.X3dParser;
import collada.X3dTypes;

public final class X3dReader implements IModelReader {

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "x3d".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		
		Stream stream = settings.stream;
		
		model.name = settings.getId();
		
		settings.registerPath(model.assets, stream.getLocation());

		X3dParser parser = new X3dParser(settings, model.assets);

		InputStream is = stream.open();
		settings.fireStreamAccess(stream);
		
		try {
			XmlTagParser.parse(parser, is);
		} finally {
			stream.close();
		}
		
		// Shapes outside any transform are grouped under a synthetic root transform
		if(!parser.rootShapes.isEmpty()) {
			
			X3dTypes.TransformNode rootTransform = new X3dTypes.TransformNode();
			
			rootTransform.shapes.set(parser.rootShapes);
			parser.rootShapes.clear();
			
			// The synthetic root is appended after the parsed roots, so its meshes are built last.
			parser.rootTransforms.add(rootTransform);
		}
		
		for (X3dTypes.TransformNode root : parser.rootTransforms) {
			parser.buildMesh(model, model.getMeshes(), root);
		}

		parser.pruneMeshes(model.getMeshes());

		settings.postProcess(model);
	}
}
