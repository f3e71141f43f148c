/*
 * Streams a Collada XML document through a ColladaTagParser, then builds the model's meshes from
 * its scene nodes. A skeleton is applied when skinning is found, and a default animation is added
 * when there is no skeleton. Materials and per-mesh pose matrices are applied last, before
 * settings post-process the model.
 */
package com.ixledex.model.reader.dae;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import collada.ColladaTagParser;

/**
 * Loader for Collada model files with meshes, materials and animations.
 * 
 */
public final class ColladaReader implements IModelReader {
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "dae".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		read(model, settings, false);
	}

	public final void read(Model model, ModelReaderSettings settings, boolean invertTransparency) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		ColladaTagParser colladaReader = new ColladaTagParser(settings, model.assets, invertTransparency);

		InputStream input = stream.open();
		settings.fireStreamAccess(stream);
		// The stream is closed even when parsing throws.
		try {
			XmlTagParser.parse(colladaReader, input);
		} finally {
			stream.close();
		}

		// One-element arrays let collectMeshes report the animation length and whether any mesh is
		// skinned.
		float[] newAnimAnimationLength = new float[1];
		boolean[] newAnimHasSkinning = new boolean[1];
		HashMap<Mesh, Mat4x4> mesh2poseMatrix = new HashMap<Mesh, Mat4x4>();
		colladaReader.collectMeshes(model.getMeshes(), null, colladaReader.sceneNodes, newAnimAnimationLength,
				newAnimHasSkinning, mesh2poseMatrix);

		HashMap<Integer, Integer> jointMapping = null;
		if (newAnimHasSkinning[0]) {
			// The returned joint mapping is applied to the skeleton further down, once meshes and
			// materials are in place.
			jointMapping = colladaReader.applySkeleton(model);
		}

		// An animated scene without a skeleton gets a single animation named anim spanning from 0
		// to the collected length.
		if (model.skeleton == null && newAnimAnimationLength[0] > 0) {
			Animation animation = new Animation();
			animation.name = "anim";
			animation.start = 0;
			animation.end = newAnimAnimationLength[0];
			model.addAnimation(animation);
		}

		int numAnimation = model.getNumAnimations();
		if (numAnimation > 0) {
			// Picks the second animation when there are two or more, else the first: 1 animation
			// gives index 0, and 3 give index 1.
			int editAnimation = MathFunc.min(numAnimation - 1, 1);
			model.getAnimationContext().setAnimation(model.getAnimation(editAnimation));
		}

		if (!model.getMeshes().isEmpty()) {
			if (colladaReader.materials != null) {
				model.setMaterials(colladaReader.materials);
				ColladaTagParser.fixTransparency(model);
			}
			if (jointMapping != null) {
				model.skeleton.applySort(model, jointMapping);
			}
			if (!mesh2poseMatrix.isEmpty()) {
				// Vertex data of all meshes is gathered into done before any pose matrix is
				// applied, and that set is passed to every transform.
				HashSet<VertexData> done = new HashSet<VertexData>();
				for (Mesh mesh : model.getMeshes()) {
					ColladaTagParser.collectSharedVertices(mesh, done, new HashSet<VertexData>());
				}

				for (Map.Entry<Mesh, Mat4x4> entry : mesh2poseMatrix.entrySet()) {
					ColladaTagParser.applyTransform(entry.getKey(), entry.getValue(), done);
				}
			}
		}
		settings.postProcess(model);
	}
}
