/*
 * Converts model reader settings to and from a tree of tags. Writing walks a ModelReaderSettings
 * recursively and emits one tag per set field, nesting lod1 to lod3 settings as child tags of
 * their own. Parsing gets start and end callbacks per tag: a stack of settings makes each value
 * tag apply to the innermost open LOD, with the root settings at the bottom and returned by get.
 * Entries of an animation split are gathered in a shared list between the start and end of an
 * animSplit tag, then stored as an array on the current settings.
 */
package com.ixledex.serialize;

import static com.ixledex.io.ParserUtils.parseBool;
import static com.ixledex.io.ParserUtils.parseFloat;
import static com.ixledex.io.ParserUtils.parseInt;
import static com.ixledex.io.format.TagUtil.parseHexInt;
import static com.ixledex.io.format.TagUtil.writeBool;
import static com.ixledex.io.format.TagUtil.writeFloat;
import static com.ixledex.io.format.TagUtil.writeHexInt;
import static com.ixledex.io.format.TagUtil.writeInt;
import static com.ixledex.io.log.Log.printStack;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.StringTokenizer;

public final class ModelRW implements ITagParser<ModelRW.ModelTag, Attrib> {		
	private final ModelReaderSettings rootSettings;
	/**
	 * Parsing always writes into the top entry; lod tags push a new entry and their end pops it,
	 * so rootSettings stays at the bottom as long as each lod start has a matching end.
	 */
	private final Array<ModelReaderSettings> settingsStack;
	/**
	 * Buffer shared by the info tags of one animSplit block; it is cleared when the block starts,
	 * so entries from an earlier block are not carried into the next one.
	 */
	private final Array<AnimationSplitInfo> animationSplits;
	
	public ModelRW() {
		rootSettings = new ModelReaderSettings();
		settingsStack = new Array<ModelReaderSettings>();
		settingsStack.add(rootSettings);
		animationSplits = new Array<AnimationSplitInfo>();
	}
	
	/**
	 * All four octree values are written whether or not they differ from defaults; the caller
	 * wraps them in an octree tag, and that parent is what lets parsing tell this maxFaces from
	 * the heightmap one.
	 */
	private static final void writeOctreeSettings(ITagWriter writer, ModelReaderSettings settings) throws IOException {
		writer.writeTag(ModelTag.maxSubdivisions);
			writer.writeTagAttribute(Attrib.value, writeInt(settings.octreeMaxSubdivisions));
		writer.endTag();
		
		writer.writeTag(ModelTag.maxFaces);
			writer.writeTagAttribute(Attrib.value, writeInt(settings.octreeMaxFaces));
		writer.endTag();
		
		writer.writeTag(ModelTag.minVolume);
			writer.writeTagAttribute(Attrib.value, writeFloat(settings.octreeMinVolume));
		writer.endTag();
		
		writer.writeTag(ModelTag.optimize);
			writer.writeTagAttribute(Attrib.value, writeBool(settings.octreeOptimizeMesh));
		writer.endTag();
	}
	
	/**
	 * Most fields are written only when set (non-null, true, non-zero or positive); only
	 * addPathInTextureFinder and keepTextureRelPath are compared against a fresh
	 * ModelReaderSettings and forced by writeDefaults, and options is written every time. LODs
	 * recurse with the same writeDefaults.
	 */
	private static final void writeSettings(ITagWriter writer, ModelReaderSettings settings, boolean writeDefaults) throws IOException {
		/* Default values, used to skip settings that were not changed. */
		ModelReaderSettings defaultValues = new ModelReaderSettings();
		/* Model */
		if(settings.id != null) {
			writer.writeTag(ModelTag.modelId);
				writer.writeTagAttribute(Attrib.value, settings.id);
			writer.endTag();
		}
		// Streams are stored only as their path; parsing rebuilds them with new Stream(path).
		if(settings.stream != null) {
			writer.writeTag(ModelTag.modelStream);
				writer.writeTagAttribute(Attrib.value, settings.stream.getPath());
			writer.endTag();
		}
		if(settings.formatExt != null) {
			writer.writeTag(ModelTag.modelFormatExt);
				writer.writeTagAttribute(Attrib.value, settings.formatExt);
			writer.endTag();
		}
		if(settings.weaponStream != null) {
			writer.writeTag(ModelTag.weaponStream);
				writer.writeTagAttribute(Attrib.value, settings.weaponStream.getPath());
			writer.endTag();
		}
		/* Animation */
		if(settings.animated) {
			// Everything animation-related is nested under this check, so animation streams and
			// splits on settings with animated false are not written.
			writer.writeTag(ModelTag.animated);
				writer.writeTagAttribute(Attrib.value, writeBool(settings.animated));
			writer.endTag();
			if(settings.animationSplit != null && settings.animationSplit.length > 0) {
				writer.writeTag(ModelTag.animSplit);
				// The index attribute is left out when it is 0; parsing then leaves
				// animationSplitIndex at its existing value.
				if(settings.animationSplitIndex != 0) {
					writer.writeTagAttribute(Attrib.index, writeInt(settings.animationSplitIndex));
				}
				for(AnimationSplitInfo info : settings.animationSplit) {
					writer.writeTag(ModelTag.info);
						String value = null;
						// Index-based entries get no index attribute, which parsing reads as
						// index-based; for example name walk, start 0, end 30, loop 10, duration
						// 1.5 gives the value "walk;0;30;10;1.5".
						if(info.useIndex()) {
							value = new StringBuilder()
								.append(info.animationName).append(';')
								.append(info.startIndex).append(';')
								.append(info.endIndex).append(';')
								.append(info.loopIndex).append(';')
								.append(info.loopDuration)
								.toString();
						} else {
							value = new StringBuilder()
								.append(info.animationName).append(';')
								.append(info.startTime).append(';')
								.append(info.endTime).append(';')
								.append(info.loopTime).append(';')
								.append(info.loopDuration)
								.toString();
							// The index attribute is reused here as a flag: "false" marks the
							// entry as time-based, and parsing tests it with parseBool.
							writer.writeTagAttribute(Attrib.index, writeBool(false));
						}
						writer.writeTagAttribute(Attrib.value, value);
					writer.endTag();
				}
				writer.endTag();
			}
			// The first stream and each non-null additional stream share the animationStream tag;
			// parsing assigns the first to animationStream and appends the rest to
			// animationAdditional, so their order survives a round trip.
			if(settings.animationStream != null) {
				writer.writeTag(ModelTag.animationStream);
					writer.writeTagAttribute(Attrib.value, settings.animationStream.getPath());
				writer.endTag();
			}
			if(settings.animationAdditional != null) {
				for(Stream stream : settings.animationAdditional) {
					if(stream != null) {
						writer.writeTag(ModelTag.animationStream);
							writer.writeTagAttribute(Attrib.value, stream.getPath());
						writer.endTag();
					}
				}
			}
		}
		/* Textures */
		if(settings.textureStream != null) {
			writer.writeTag(ModelTag.textureStream);
				writer.writeTagAttribute(Attrib.value, settings.textureStream.getPath());
			writer.endTag();
		}
		/* Various */
		if(settings.character) {
			// qualityName and skinName are written only inside this check, so they are dropped
			// when character is false.
			writer.writeTag(ModelTag.character);
				writer.writeTagAttribute(Attrib.value, writeBool(settings.character));
			writer.endTag();
			if(settings.qualityName != null) {
				writer.writeTag(ModelTag.qualityName);
					writer.writeTagAttribute(Attrib.value, settings.qualityName);
				writer.endTag();
			}
			if(settings.skinName != null) {
				writer.writeTag(ModelTag.skinName);
					writer.writeTagAttribute(Attrib.value, settings.skinName);
				writer.endTag();
			}
		}
		/* Heightmap */
		final boolean heightmap =
			   settings.heightmapHeight != 0.f
			|| settings.heightmapGridWidth != 0.f
			|| settings.heightmapGridDepth != 0.f
			|| settings.heightmapOctreeMaxFaces > 0;
		
		// The heightmap block appears if any of its four fields is set, and inside it each child
		// is written only when non-zero or positive; its maxFaces reuses the octree tag name and
		// is told apart by its parent.
		if(heightmap) {
			writer.writeTag(ModelTag.heightmap);
			if(settings.heightmapHeight != 0.f) {
				writer.writeTag(ModelTag.height);
					writer.writeTagAttribute(Attrib.value, writeFloat(settings.heightmapHeight));
				writer.endTag();
			}
			if(settings.heightmapGridWidth != 0.f) {
				writer.writeTag(ModelTag.gridWidth);
					writer.writeTagAttribute(Attrib.value, writeFloat(settings.heightmapGridWidth));
				writer.endTag();
			}
			if(settings.heightmapGridDepth != 0.f) {
				writer.writeTag(ModelTag.gridDepth);
					writer.writeTagAttribute(Attrib.value, writeFloat(settings.heightmapGridDepth));
				writer.endTag();
			}
			if(settings.heightmapOctreeMaxFaces > 0) {
				writer.writeTag(ModelTag.maxFaces);
					writer.writeTagAttribute(Attrib.value, writeInt(settings.heightmapOctreeMaxFaces));
				writer.endTag();
			}
			writer.endTag();
		}
		/* Optimizations and settings */
		if(settings.lighting != null) {
			writer.writeTag(ModelTag.lighting);
				writer.writeTagAttribute(Attrib.value, settings.lighting.toString());
			writer.endTag();
			/* Write smooth angle of lighting mode */
			if(settings.lighting == LightingMode.SmoothAngle || settings.lighting == LightingMode.SmoothGroupAndAngle
					|| settings.lighting == LightingMode.Default) {
				// The smooth angle is written only for the three modes above and only when
				// positive; for any other mode a set angle is not written.
				if(settings.lightingSmoothAngle > 0.f) {
					writer.writeTag(ModelTag.lightingSmoothAngle);
						writer.writeTagAttribute(Attrib.value, writeFloat(settings.lightingSmoothAngle));
					writer.endTag();
				}
			}
		}
		// Written in hex and read back with parseHexInt, so the two sides must keep the same
		// radix.
		if(settings.boundingVolumeGenerated != 0) {
			writer.writeTag(ModelTag.bvGenerated);
				writer.writeTagAttribute(Attrib.value, writeHexInt(settings.boundingVolumeGenerated));
			writer.endTag();
		}
		if(settings.spacePartitioning) {
			// The octree tag carries no value attribute; when parsing, its presence alone sets
			// spacePartitioning.
			writer.writeTag(ModelTag.octree);
				writeOctreeSettings(writer, settings);
			writer.endTag();
		}
		/* Textures */
		if(writeDefaults || settings.addPathInTextureFinder != defaultValues.addPathInTextureFinder) {
			// Written when writeDefaults is set or the value differs from a new
			// ModelReaderSettings.
			writer.writeTag(ModelTag.addPathInTextureFinder);
				writer.writeTagAttribute(Attrib.value, writeBool(settings.addPathInTextureFinder));
			writer.endTag();
		}
		if(settings.prependTexturePath != null) {
			writer.writeTag(ModelTag.prependTexturePath);
				writer.writeTagAttribute(Attrib.value, settings.prependTexturePath);
			writer.endTag();
		}
		if(writeDefaults || settings.keepTextureRelPath != defaultValues.keepTextureRelPath) {
			writer.writeTag(ModelTag.keepTextureRelPath);
				writer.writeTagAttribute(Attrib.value, writeBool(settings.keepTextureRelPath));
			writer.endTag();
		}
		/* Options and optimizations */
		if(settings.optimizer != null) {
			// Only the optimization flags are stored, in hex; parsing makes a new Optimizer and
			// sets these flags on it.
			writer.writeTag(ModelTag.optimizerParam);
				writer.writeTagAttribute(Attrib.value, writeHexInt(settings.optimizer.getOptimizations()));
			writer.endTag();
		}
		// Options are written as a decimal int, unlike the hex bitmasks above, and parsing reads
		// them with parseInt.
		writer.writeTag(ModelTag.options);
			writer.writeTagAttribute(Attrib.value, writeInt(settings.options.getOptions()));
		writer.endTag();
		/* Write LODs */
		if(settings.lod1 != null) {
			// A LOD is written as a nested settings subtree, so a LOD with its own lods nests
			// deeper; the parser's stack follows any depth.
			writer.writeTag(ModelTag.lod1);
				writeSettings(writer, settings.lod1, writeDefaults);
			writer.endTag();
		}
		if(settings.lod2 != null) {
			writer.writeTag(ModelTag.lod2);
				writeSettings(writer, settings.lod2, writeDefaults);
			writer.endTag();
		}
		if(settings.lod3 != null) {
			writer.writeTag(ModelTag.lod3);
				writeSettings(writer, settings.lod3, writeDefaults);
			writer.endTag();
		}
	}
	
	/** Writes model with specified settings. */
	public static final void writeModel(ITagWriter writer, ModelReaderSettings settings, boolean writeDefaults) throws IOException {
		// Delegates directly and opens no enclosing tag of its own.
		writeSettings(writer, settings, writeDefaults);
	}
	
	/**
	 * Returns the root settings filled by parsing; LOD settings are reached through its lod1 to
	 * lod3 fields.
	 */
	public final ModelReaderSettings get() {
		return rootSettings;
	}

	@Override
	public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		@SuppressWarnings("unchecked")
		Class<T>[] classes = new Class[] {
			(Class<T>)Attrib.class
		};
		return classes;
	}

	@Override
	public final ModelTag getTag(String name) {
		// Unknown names yield null here rather than an exception.
		return ModelTag.fromName(name);
	}

	@Override
	public final void parseEnd() {}
	
	@Override
	public final void parseTag(ModelTag tag, TagAttributes<ModelTag, Attrib> attr) {
		// The top of the stack is the innermost open LOD, or the root when no LOD is open.
		final ModelReaderSettings settings = settingsStack.peek();
		
		switch (tag) {
			case modelStream: { settings.stream = new Stream(attr.getAttribValueAsString(Attrib.value)); } break;
			case modelId: { settings.id = attr.getAttribValueAsString(Attrib.value); } break;
			case modelFormatExt: { settings.formatExt = attr.getAttribValueAsString(Attrib.value); } break;
			case weaponStream: { settings.weaponStream = new Stream(attr.getAttribValueAsString(Attrib.value)); } break;
			case textureStream: { settings.textureStream = new Stream(attr.getAttribValueAsString(Attrib.value)); } break;
			case lod1: {
				// Each LOD starts from a fresh ModelReaderSettings rather than a copy of its
				// parent, replacing any earlier lod1; it is pushed so the following tags fill it
				// until the matching end tag.
				settings.lod1 = new ModelReaderSettings();
				settingsStack.add(settings.lod1);
			} break;
			case lod2: {
				settings.lod2 = new ModelReaderSettings();
				settingsStack.add(settings.lod2);
			} break;
			case lod3: {
				settings.lod3 = new ModelReaderSettings();
				settingsStack.add(settings.lod3);
			} break;
			case animated: { settings.animated = parseBool(attr.getAttribValueAsString(Attrib.value)); } break;
			case animSplit: {
				final String animSplitIndex = attr.getAttribValueAsString(Attrib.index);
				if(animSplitIndex != null) {
					settings.animationSplitIndex = parseInt(animSplitIndex);
				}
				// Clearing here drops entries left from a previous animSplit block.
				animationSplits.clear();
			} break;
			case info: {
				/* Format of info value:
				 * name;start;end;loop;loopDuration */
				final String animSplitIndex = attr.getAttribValueAsString(Attrib.index);
				final String animSplitInfo = attr.getAttribValueAsString(Attrib.value);
				// StringTokenizer skips empty fields, so ";;" counts as one separator; a value
				// with fewer than five non-empty fields makes nextToken throw
				// NoSuchElementException.
				StringTokenizer tokenizer = new StringTokenizer(animSplitInfo, ";");
				String animName = tokenizer.nextToken();
				String	splitValueA = tokenizer.nextToken(),
						splitValueB = tokenizer.nextToken(),
						loopValueA = tokenizer.nextToken(),
						loopDur = tokenizer.nextToken();
				float loopDuration = parseFloat(loopDur);
				
				// For example "walk;0.0;1.2;0.4;1.5" with index "false" becomes a time-based entry
				// of floats; without the attribute each of start, end and loop goes through
				// parseInt.
				if(animSplitIndex != null && !parseBool(animSplitIndex)) {
					/* Use time */
					animationSplits.add(new AnimationSplitInfo(animName, parseFloat(splitValueA), parseFloat(splitValueB),
							parseFloat(loopValueA), loopDuration));
				} else {
					/* Use index */
					animationSplits.add(new AnimationSplitInfo(animName, parseInt(splitValueA), parseInt(splitValueB),
							parseInt(loopValueA), loopDuration));
				}
			} break;
			case animationStream: {
				Stream stream = new Stream(attr.getAttribValueAsString(Attrib.value));
				// The first stream fills animationStream; each later one grows animationAdditional
				// by one slot, e.g. a third stream copies the one-element array into a new
				// two-element array and appends itself.
				if(settings.animationStream == null) {
					settings.animationStream = stream;
				} else {
					if(settings.animationAdditional == null) {
						settings.animationAdditional = new Stream[] { stream };
					} else {
						Stream[] animations = new Stream[settings.animationAdditional.length + 1];
						for(int i=0; i<settings.animationAdditional.length; i++) {
							animations[i] = settings.animationAdditional[i];
						}
						animations[animations.length - 1] = stream;
						settings.animationAdditional = animations;
					}
				}
			} break;
			case character: { settings.character = parseBool(attr.getAttribValueAsString(Attrib.value)); } break;
			case qualityName: { settings.qualityName = attr.getAttribValueAsString(Attrib.value); } break;
			case skinName: { settings.skinName = attr.getAttribValueAsString(Attrib.value); } break;
			case height: { settings.heightmapHeight = parseFloat(attr.getAttribValueAsString(Attrib.value)); } break;
			case gridWidth: { settings.heightmapGridWidth = parseFloat(attr.getAttribValueAsString(Attrib.value)); } break;
			case gridDepth: { settings.heightmapGridDepth = parseFloat(attr.getAttribValueAsString(Attrib.value)); } break;
			case optimizerParam: {
				Optimizer optimizer = new Optimizer();
				optimizer.setOptimizations(parseHexInt(attr.getAttribValueAsString(Attrib.value)));
				settings.optimizer = optimizer;
			} break;
			case lighting: {
				try {
					// valueOf throws on an unknown or null name; the error is logged and lighting
					// keeps its previous value.
					settings.lighting = LightingMode.valueOf(attr.getAttribValueAsString(Attrib.value));
				} catch (Throwable t) {
					printStack(t);
				}
			} break;
			case lightingSmoothAngle: { settings.lightingSmoothAngle = parseFloat(attr.getAttribValueAsString(Attrib.value)); } break;
			case bvGenerated: { settings.boundingVolumeGenerated = parseHexInt(attr.getAttribValueAsString(Attrib.value)); } break;
			case octree: { settings.spacePartitioning = true; } break;
			case maxSubdivisions: { settings.octreeMaxSubdivisions = parseInt(attr.getAttribValueAsString(Attrib.value)); } break;
			case maxFaces: {
				// A maxFaces under any parent other than octree or heightmap matches no inner case
				// and is ignored.
				ModelTag parentTag = attr.getTagAt(1);
				/* Parent tag tells whether it's octree or heightmap */
				switch (parentTag) {
					case octree: { settings.octreeMaxFaces = parseInt(attr.getAttribValueAsString(Attrib.value)); } break;
					case heightmap: { settings.heightmapOctreeMaxFaces = parseInt(attr.getAttribValueAsString(Attrib.value)); } break;
				}
			} break;
			case minVolume: { settings.octreeMinVolume = parseFloat(attr.getAttribValueAsString(Attrib.value)); } break;
			case optimize: { settings.octreeOptimizeMesh = parseBool(attr.getAttribValueAsString(Attrib.value)); } break;
			case addPathInTextureFinder: {
				settings.addPathInTextureFinder = parseBool(attr.getAttribValueAsString(Attrib.value));
			} break;
			case prependTexturePath: {
				settings.prependTexturePath = attr.getAttribValueAsString(Attrib.value);
			} break;
			case keepTextureRelPath: {
				settings.keepTextureRelPath = parseBool(attr.getAttribValueAsString(Attrib.value));
			} break;
			case options: {
				settings.options.setOptions(parseInt(attr.getAttribValueAsString(Attrib.value)));
			} break;
			// writeSettings never emits these two tags; they are only accepted when reading.
			case forceAlphaTest: { settings.options.setForceAlphaTest(parseBool(attr.getAttribValueAsString(Attrib.value))); } break;
			case useDiffuseAlpha: { settings.options.setUseDiffuseAlpha(parseBool(attr.getAttribValueAsString(Attrib.value))); } break;
		}
	}

	@Override
	public final void parseTagContains(ModelTag tag, TagContains<ModelTag, Attrib> contains) {}
	
	@Override
	public final void parseTagEnd(ModelTag tag, TagAttributes<ModelTag, Attrib> attr) {
		switch (tag) {
			case lod1:
			case lod2:
			case lod3: {
				/* LOD settings were pushed when the LOD tag started;
				 * when the LOD ends, go back to the previous settings. */
				settingsStack.pop();
			} break;
			// The split array is attached to whatever settings is on top at the end tag; an empty
			// block leaves animationSplit unchanged.
			case animSplit: {
				if(!animationSplits.isEmpty()) {
					AnimationSplitInfo[] result = new AnimationSplitInfo[animationSplits.size()];
					animationSplits.toArray(result);
					settingsStack.peek().animationSplit = result;
				}
			} break;
		}
	}
	
	/**
	 * Constant names double as the literal tag names, since getTag resolves them with valueOf, so
	 * renaming a constant stops existing files from parsing that tag.
	 */
	public static enum ModelTag {
		modelStream,
		modelId,
		modelFormatExt,
		weaponStream,
		animated,
		animationStream,
		animSplit,
		info,
		textureStream,
		character,
		qualityName,
		skinName,
		heightmap,
		height,
		gridWidth,
		gridDepth,
		optimizerParam,
		lighting,
		lightingSmoothAngle,
		bvGenerated,
		octree,
		maxSubdivisions,
		maxFaces,
		minVolume,
		optimize,
		addPathInTextureFinder,
		prependTexturePath,
		keepTextureRelPath,
		options,
		lod1,
		lod2,
		lod3,
		@Deprecated
		useDiffuseAlpha,
		@Deprecated
		forceAlphaTest;
		
		/**
		 * Any name that is not a constant, including null, gives null instead of an exception.
		 */
		public static ModelTag fromName(String name) {
			try {
				return valueOf(name);
			} catch (Throwable t) {
				return null;
			}
		}
	}
}
