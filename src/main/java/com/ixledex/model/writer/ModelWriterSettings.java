/*
 * Adds two model preparation steps, one before textures are handled and one after. The first runs
 * the optimizer. The second moves each skeleton animation into its own JAF file in the motions
 * folder and takes it out of the model. The texture writer's options are an argument string that
 * the setters here build. The lists of written motion and texture files are filled while writing,
 * and a clone starts them empty.
 */
package com.ixledex.model.writer;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Settings used when writing a model: besides the stream, key and compression, the optimizer to
 * run, the options of the {@link TextureWriter} and the folder that motions are written to
 * separately.
 */
public class ModelWriterSettings extends WriterSettings {
	/** True to compress the file container (the archive of the JMA format). */
	public boolean compressed;
	/** Optimizer run on the model before it is written, or null. */
	public Optimizer optimizer;
	/** Argument string of the {@link TextureWriter}, or null for its defaults. */
	public String textureWriterOptions;
	/**
	 * Folder to write the skeleton motions to, one file each, instead of into the model; null
	 * keeps them in the model.
	 */
	public Stream motionsDir;
	/** The motion files written, filled by the writer. */
	public final Array<Stream> motionsOut = new Array<>();
	/** The texture files written, filled by the writer. */
	public final Array<Stream> texturesOut = new Array<>();

	public ModelWriterSettings() {
	}

	/**
	 * Returns a copy of the settings, with its own optimizer and empty output lists.
	 */
	@Override
	public ModelWriterSettings clone() {
		ModelWriterSettings copy = new ModelWriterSettings();
		// copyTo copies the base writer settings; the fields declared here are copied one by one
		// below.
		copyTo(copy);
		copy.compressed = compressed;
		// The copy gets its own clone of the optimizer, while the motions folder stream is shared
		// by reference.
		copy.optimizer = optimizer == null ? null : optimizer.clone();
		copy.textureWriterOptions = textureWriterOptions;
		copy.motionsDir = motionsDir;
		return copy;
	}

	/**
	 * Runs before the textures are written: optimizes the model, if an optimizer is set.
	 */
	public final void preProcessBeforeTexture(Model model) {
		if (optimizer != null) {
			optimizer.optimize(model);
		}
	}

	/**
	 * Runs after the textures are taken: if a motions folder is set, writes each animation of a
	 * skeleton motion with its motions to a JAF file there, adds the file to {@link #motionsOut}
	 * and removes the animation and its motions from the model.
	 */
	public final void preProcessAfterTexture(Model model) throws IOException {
		// Without a folder the motions stay in the model, and without a skeleton there are no
		// joint motions to move out.
		if (motionsDir == null || model.skeleton == null) {
			return;
		}

		// The written motions are collected here and removed only after the loop, so the model
		// stays whole while its animations are still being read.
		final LinkedHashSet<JointMotion> written = new LinkedHashSet<>();
		final HashSet<MorphMotion> writtenMorphs = new HashSet<>();
		final HashSet<String> usedNames = new HashSet<>();
		for (Animation animation : Utils.getAnimations(model)) {
			final Motion motion = Utils.extractMotion(model, animation);
			// Animations that yield no joint motion are skipped and stay in the model.
			if (motion == null || motion.jointMotion == null) {
				continue;
			}

			String name = animation.name != null ? animation.name : motion.jointMotion.getName();
			if (name == null) {
				name = "motion";
			}
			String fileName = name;
			// File names are made unique without regard to case. Example: with animations Walk,
			// walk and WALK, the files are Walk, walk_1 and WALK_2, because walk_1 is already
			// taken by the time WALK is written.
			for (int i = 1; !usedNames.add(fileName.toLowerCase()); ++i) {
				fileName = name + "_" + i;
			}

			final WriterSettings motionSettings = new WriterSettings();
			// Each motion file inherits the model's base settings and then gets its own stream in
			// the motions folder.
			copyTo(motionSettings);
			motionSettings.stream = new Stream(motionsDir.getPath(), fileName + "." + JafReader.JAF_EXT);
			new JafWriter().write(motion, motionSettings);
			motionsOut.add(motionSettings.stream);

			// The set keeps each joint motion once, in the order first written, for the removal
			// below.
			written.add(motion.jointMotion);
			for (MorphMotion morphMotion : motion.morphMotions) {
				writtenMorphs.add(morphMotion);
			}
		}

		// The written motions now live in their files: they and their animations leave the model.
		for (JointMotion motion : written) {
			Utils.removeAnimations(model, motion);
		}
		for (MorphMotion morphMotion : writtenMorphs) {
			model.removeMorphMotion(morphMotion);
		}
	}

	/**
	 * Makes the {@link TextureWriter} take the textures without writing them.
	 */
	public final void setTextureWriterIgnore() {
		// Replaces any options set before.
		textureWriterOptions = "-ignoreWrite";
	}

	/**
	 * Sets the options of the {@link TextureWriter}.
	 *
	 * @param format the texture format to convert to, or null to keep the source files.
	 * @param defaultCompression true to compress the textures in the default way.
	 * @param openGLEsCompression true to compress the textures for OpenGL ES.
	 * @param maxPowTwo true to resize the textures to powers of two.
	 * @param maxSize the largest texture size, or null.
	 * @param removeAlpha true to drop alpha channels.
	 * @param mergeDiffuseAlpha true to merge diffuse and opacity maps into one RGBA texture.
	 * @param filters the map types to drop from the materials, or null.
	 * @param prependPath the path put before the texture names, or null.
	 * @param rename true to rename the textures after the model.
	 */
	public final void setTextureWriterOptions(String format, boolean defaultCompression, boolean openGLEsCompression,
			boolean maxPowTwo, Size maxSize, boolean removeAlpha, boolean mergeDiffuseAlpha, Map.MapType[] filters,
			String prependPath, boolean rename) {
		// Each option is appended with a leading space, and the result is trimmed. Example: format
		// png with a max size of 512 by 256 gives "-format=png -maxSize=512x256". With no options
		// chosen the result is an empty string, not null.
		final StringBuilder sb = new StringBuilder();
		if (format != null) {
			sb.append(" -format=").append(format);
		}
		if (defaultCompression) {
			sb.append(" -defaultCompression");
		}
		if (openGLEsCompression) {
			sb.append(" -openglEsCompression");
		}
		if (maxPowTwo) {
			sb.append(" -maxPowTwo");
		}
		if (maxSize != null) {
			sb.append(" -maxSize=").append(maxSize.width).append('x').append(maxSize.height);
		}
		if (removeAlpha) {
			sb.append(" -removeAlpha=on");
		}
		if (mergeDiffuseAlpha) {
			sb.append(" -mergeDiffuseAlpha=on");
		}
		if (filters != null && filters.length > 0) {
			sb.append(" -filters=");
			// Map types are joined by enum name with '|', so two types give the first name, '|',
			// then the second name.
			for (int i = 0; i < filters.length; ++i) {
				if (i > 0) {
					sb.append('|');
				}
				sb.append(filters[i].name());
			}
		}
		if (prependPath != null) {
			sb.append(" -prependPath=").append(prependPath);
		}
		if (rename) {
			sb.append(" -rename");
		}
		textureWriterOptions = sb.toString().trim();
	}
}
