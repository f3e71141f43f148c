/*
 * Builds, for each texture the model's materials reference, an output entry that picks the written
 * file name and produces the file contents, and points each material map at that name. create
 * parses the option string, strips filtered map types, then makes plain copy entries in
 * pass-through mode, or converting entries plus optional diffuse and opacity merges otherwise.
 * Names are claimed in the shared usedPaths and usedNames sets while entries are built, so entry
 * order decides which texture gets a numbered variation. With async, each entry is queued to a
 * worker that copies its files into the model's folder; waitAsync then waits for the queue and
 * deletes temp files, while getTextures lets a caller pull the same files itself.
 */
package com.ixledex.model.writer;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import thirdparty.NormalMapGenerator;

/**
 * Takes the textures of a model, converts them and writes them next to the written model. It is used by the model
 * writers. When async is enabled the textures are written on a worker. Unused channels can be removed, and diffuse and
 * opacity maps can be merged into one RGBA texture. Output names that collide get a numbered variation. Only textures
 * referenced by the model are written.
 */
public class TextureWriter {
	/**
	 * Produces the files to write for one texture entry.
	 */
	interface TextureOutput {
		/**
		 * Builds the files on each call: copy entries return the source streams, while converting
		 * entries read, convert and write new temporary files every time, so a second call repeats
		 * the work.
		 */
		Array<OutputFile> getFiles ();
	}

	/**
	 * Describes one material map: its type flags and the source files its texture name resolves
	 * to. A name ending in #CUBE# marks a cubemap, and one ending in #DOT3# asks for a DOT3
	 * conversion of each source.
	 */
	final class MapInfo {
		final boolean isColorMap;
		final boolean isHeight;
		final boolean isNormal;
		final boolean isCube;
		final Map.MapType type;
		final String textureName;
		/**
		 * Empty when any file of the name could not be found; callers skip such maps.
		 */
		final TextureSource[] sources;

		/**
		 * Set by SingleTextureEntry only for cubemaps written to a format that holds all six
		 * faces; CubemapTextureEntry then merges the faces into one file under this name.
		 */
		String cubemapName;

		public MapInfo (Finder finder, Map map) {
			this.type = map.type;
			this.textureName = map.getTextureName();
			// Only Diffuse and Opacity count as color maps, so removeAlpha leaves the alpha of
			// these two alone.
			this.isColorMap = map.type == Map.MapType.Diffuse || map.type == Map.MapType.Opacity;
			this.isHeight = map.type == Map.MapType.Height;
			this.isCube = this.textureName.endsWith("#CUBE#") ? true : false;
			this.isNormal = map.type == Map.MapType.Normal;
			boolean isDot3 = this.textureName.endsWith("#DOT3#") ? true : false;
			Array<TextureSource> temp = new Array<TextureSource>();
			// A single missing file clears the whole list, so a cubemap with one absent face
			// yields no sources rather than five.
			for (String mapFilename : TextureList.mapNameToFileName(this.textureName)) {
				Stream from = finder.find(mapFilename);
				if (from == null) {
					Log.printf("Map does not exists: %s\n", mapFilename);
					temp.clear();
					break;
				}
				temp.add(new TextureSource(this, from, isDot3));
			}
			this.sources = new TextureSource[temp.size()];
			temp.toArray(this.sources);
			this.cubemapName = null;
		}
	}

	/**
	 * One input file of a map; outputName is filled in by SingleTextureEntry once the output name
	 * is settled.
	 */
	final class TextureSource {
		String outputName;
		final Stream stream;
		private MapInfo mapInfo;
		private TextureWriter writer = com.ixledex.model.writer.TextureWriter.this;
		private boolean toDot3;

		public TextureSource (MapInfo mapInfo, Stream stream, boolean toDot3) {
			this.mapInfo = mapInfo;
			this.stream = stream;
			this.toDot3 = toDot3;
		}

		/**
		 * Reads the file and applies the writer's options in order: clamp to maxSize, power-of-two
		 * sizes, trim spare height channels, drop alpha of non-color maps, then DOT3 conversion.
		 * Each step works on the previous result, so a clamped size can be changed again by the
		 * power-of-two step.
		 */
		public final ITexture getTexture () {
			ITexture tex = TextureIO.get().readTexture(this.stream);
			if (this.writer.maxSizeVector != null) {
				// Each axis is clamped on its own and the aspect ratio is not kept: 2048x1024x1
				// against a limit of 512x512x1 becomes 512x512x1.
				if (tex.getWidth() > this.writer.maxSizeVector.x || tex.getHeight() > this.writer.maxSizeVector.y
					|| tex.getDepth() > this.writer.maxSizeVector.z) {
					// Downsize to max resolution
					tex = TextureUtils.resize(tex, MathFunc.min(tex.getWidth(), this.writer.maxSizeVector.x),
						MathFunc.min(tex.getHeight(), this.writer.maxSizeVector.y),
						MathFunc.min(tex.getDepth(), this.writer.maxSizeVector.z));
				}
			}
			// The resize only happens when some axis differs from what nearestPowerOfTwo returns,
			// so a texture already at those sizes is not resampled.
			if (this.writer.useMaxPowTwo) {
				int w = MathFunc.nearestPowerOfTwo(tex.getWidth());
				int h = MathFunc.nearestPowerOfTwo(tex.getHeight());
				int d = MathFunc.nearestPowerOfTwo(tex.getDepth());
				if (w != tex.getWidth() || h != tex.getHeight() || d != tex.getDepth()) {
					tex = TextureUtils.resize(tex, w, h, d);
				}
			}
			if (this.mapInfo.isHeight && tex.getNumChannels() > 2) {
				// Check if we have wasted channels in height map, if so
				// then reduce them
				switch (tex.getNumChannels()) {
				// Three channels become one and four become two.
				case 3:
					tex = TextureUtils.reduce(tex, 1, true);
					break;
				case 4:
					tex = TextureUtils.reduce(tex, 2, false);
					break;
				}
			}
			if (this.writer.removeAlpha && !this.mapInfo.isColorMap && tex.hasAlpha()) {
				// Drop the alpha channel of maps that are not color maps
				boolean isFloatMap = tex instanceof TextureFloat;
				switch (tex.getNumChannels()) {
				case 2:
					tex = TextureUtils.reduce(tex, 1, true);
					break;
				case 4:
					// Four-channel float textures keep their alpha; only non-float ones drop to
					// three channels.
					if (!isFloatMap) {
						tex = TextureUtils.reduce(tex, 3, true);
					}
					break;
				}
			}
			if (this.toDot3) {
				tex = NormalMapGenerator.convertToDot3(tex, 0, false);
			}
			return tex;
		}
	}

	/**
	 * Copies the source files of a texture unchanged.
	 */
	class SingleTextureEntry implements TextureOutput {
		/**
		 * The map's texture name as found in the material; create matches later maps against it,
		 * ignoring case, to reuse this entry.
		 */
		protected final String name;
		protected final MapInfo mapInfo;
		/**
		 * Path written back into the map: the unique base name plus localPath, which can still
		 * carry a #CUBE# or #DOT3# marker.
		 */
		protected final String outputPath;

		/**
		 * Works out the output name and claims it in the writer's shared usedPaths and usedNames
		 * sets, so construction order decides which texture keeps the plain name. It also fills
		 * cubemapName or each source's outputName, which getFiles relies on.
		 */
		public SingleTextureEntry (MapInfo mapInfo) {
			String texturePath = this.name = mapInfo.textureName;
			this.mapInfo = mapInfo;

			// Pass-through copies files unchanged, so if the found stream resolves to a file with
			// another extension the output name takes that extension to match the bytes. A failure
			// while opening is logged and the original name kept.
			if (passThrough) {
				Stream mapInfoSource = mapInfo.sources[0].stream;
				try {
					mapInfoSource.open(true);
					Stream realStream = mapInfoSource.getRealStream();
					if (realStream != null) {
						String refExtension = mapInfoSource.getExtension();
						String realStreamExtension = realStream.getExtension();
						if (!refExtension.equalsIgnoreCase(realStreamExtension)) {
							texturePath = new Stream(texturePath).withExtension(realStreamExtension)
								.getPath();
						}
					}
				} catch (Throwable t) {
					Log.printStack(t);
				} finally {
					mapInfoSource.close();
				}
			}

			// Only dds and tex output hold a whole cubemap in one file; any other format, or none,
			// writes six face files.
			boolean isSaveFormatSupportingCubemaps = format != null
				&& (format.equalsIgnoreCase("dds") || format.equalsIgnoreCase("tex"));

			// Pass-through never converts, so it keeps cube and DOT3 markers in the name instead
			// of turning them into _c3 or _n suffixes.
			final boolean cubemap = passThrough ? false : mapInfo.isCube && isSaveFormatSupportingCubemaps;
			final boolean normal = passThrough ? false : true;
			final boolean da = false;

			final String oriName = texturePath;
			// The source folder is split off from the file name here and put back later only when
			// there is no name length limit.
			Stream temp = new Stream(oriName);
			String prependPath = temp.getLocation();
			String path = oriName;
			if (prependPath.length() > 0) {
				path = temp.getName();
			} else {
				prependPath = null;
			}

			// tab holds the marker to keep at the end of the output path. Example: sky.png#CUBE#
			// with format dds gives path sky.png, no marker and suffix _c3; with format png the
			// marker stays.
			String filenameSuffix = null;
			String tab = "#CUBE#";
			if (path.endsWith("#CUBE#")) {
				path = path.substring(0, path.length() - 6);
				if (cubemap) {
					tab = null;
					filenameSuffix = "_c3";
				}
			} else {
				tab = null;
			}
			// Outside pass-through a name such as rock.png#DOT3# gets the suffix _n, because the
			// source is converted; in pass-through the marker is kept instead.
			if (path.endsWith("#DOT3#")) {
				path = path.substring(0, path.length() - 6);
				if (normal) {
					filenameSuffix = "_n";
				} else {
					tab = "#DOT3#";
				}
			}
			if (da) {
				if (filenameSuffix != null) {
					filenameSuffix += "da";
				} else {
					filenameSuffix = "_da";
				}
			}

			Stream prefName = new Stream(path);
			String ext = prefName.getExtension();

			// localPath is the extension part, e.g. .dds with format dds or the source's own .png
			// without a format, plus any kept marker.
			String localPath = null;
			if (format != null) {
				localPath = "." + format;
			} else {
				localPath = "." + ext;
			}

			if (tab != null) {
				localPath += tab;
			}

			// Room left for the base name under the length limit: with maxSize 12 and localPath
			// .dds it is 8.
			int maxSizePrep = maxSize - localPath.length();

			String baseFilename;
			boolean needPrivateName = false;
			int idx = 0;

			Map.MapType type = mapInfo.type;
			// With rename, names are built from the model's base name, a letter for the map type
			// and a counter, e.g. scene-d-0 for a diffuse map of scene.obj. Map types not listed
			// throw.
			if (rename) {
				String prefix;
				switch (type) {
					case Lightmap:
						prefix = "l";
						break;
					case Emission:
						prefix = "e";
						break;
					case Diffuse:
					case Diffuse2:
						prefix = "d";
						break;
					case Specular:
						prefix = "s";
						break;
					case Opacity:
						prefix = "a";
						break;
					case Reflect:
					case Refract:
						prefix = "env";
						break;
					case Normal:
						prefix = "n";
						break;
					case Height:
						prefix = "h";
						break;
					default:
						throw new RuntimeException();
				}

				baseFilename = baseName + "-" + prefix + "-" + 0;
				needPrivateName = true;
				// The first collision therefore yields scene-d-1.
				idx = 1;
			} else {
				// Drops the extension and its dot: wall.png becomes wall.
				baseFilename = path.substring(0, path.length() - ext.length() - 1);
				if (filenameSuffix != null) {
					baseFilename += filenameSuffix;
					needPrivateName = true;
				}
			}

			// With a name length limit, folders are dropped, so every name is made unique.
			// Without a limit, the source folder and then the prependPath option are put
			// in front.
			if (maxSize != Integer.MAX_VALUE) {
				needPrivateName = true;
				baseFilename = truncateName(baseFilename, maxSizePrep);
			} else {
				if (prependPath != null) {
					Stream tt = new Stream(prependPath, baseFilename);
					baseFilename = tt.getPath();
				}
				if (com.ixledex.model.writer.TextureWriter.this.prependPath != null) {
					Stream tt = new Stream(com.ixledex.model.writer.TextureWriter.this.prependPath, baseFilename);
					baseFilename = tt.getPath();
				}
			}

			String uniquePath = baseFilename;

			// Collision handling: with rename the number after the last "-" is replaced.
			// Otherwise, for suffixed names or under a length limit, the last character is replaced
			// by a counter, e.g. "wall_da" becomes "wall_d0". Names that are neither are allowed to
			// collide.
			while (usedPaths.contains(uniquePath)) {
				if (rename) {
					String prefix = uniquePath.substring(0, uniquePath.lastIndexOf("-") + 1);
					uniquePath = truncateName(prefix + (idx++), maxSizePrep);
				} else {
					if (!needPrivateName)
						break;
					uniquePath = uniquePath.substring(0, uniquePath.length() - 1);
					uniquePath += (idx++);
				}
			}
			// The base path is recorded whether or not the loop changed it; a plain name that was
			// allowed to collide simply shares it.
			usedPaths.add(uniquePath);
			// Example: base wall_d0 with localPath .dds gives wall_d0.dds.
			this.outputPath = uniquePath + localPath;
			{
				// Records the bare file names, markers and folders removed, that the written files
				// will have. Under a length limit folders are dropped, so a repeated name would
				// overwrite another texture and throws IllegalStateException instead.
				String substitutionName;
				if (mapInfo.isCube) {
					// A cubemap needs exactly six face sources.
					if (mapInfo.sources.length != 6) {
						throw new IllegalStateException();
					}
					if (isSaveFormatSupportingCubemaps) {
						substitutionName = this.outputPath;
						if (substitutionName.endsWith("#CUBE#")) {
							substitutionName = substitutionName.substring(0,
								substitutionName.length() - 6);
						}
						if (substitutionName.endsWith("#DOT3#")) {
							substitutionName = substitutionName.substring(0,
								substitutionName.length() - 6);
						}
						substitutionName = new Stream(substitutionName).getName();
						if (maxSize != Integer.MAX_VALUE
							&& usedNames.contains(substitutionName)) {
							throw new IllegalStateException();
						}
						usedNames.add(substitutionName);
						mapInfo.cubemapName = substitutionName;
					} else {
						// One output file per cubemap face
						substitutionName = this.outputPath;
						// The #CUBE# marker is still on outputPath here, because only a
						// cubemap-capable format drops it; removing six characters leaves e.g.
						// sky.png.
						substitutionName = substitutionName.substring(0, substitutionName.length() - 6);
						for (int i = 0; i < 6; i++) {
							prefName = new Stream(substitutionName);
							ext = prefName.getExtension();
							// Inserts the face suffix before the extension: sky.png and face i
							// give sky, then TextureList.CUBEMAP_SUFFIXE[i], then .png.
							String mapSubName = substitutionName.substring(0,
								substitutionName.length() - ext.length() - 1) + TextureList.CUBEMAP_SUFFIXE[i] + "."
								+ ext;
							if (mapSubName.endsWith("#CUBE#")) {
								mapSubName = mapSubName.substring(0,
									mapSubName.length() - 6);
							}
							if (mapSubName.endsWith("#DOT3#")) {
								mapSubName = mapSubName.substring(0,
									mapSubName.length() - 6);
							}
							mapSubName = new Stream(mapSubName).getName();
							if (maxSize != Integer.MAX_VALUE && usedNames.contains(mapSubName)) {
								throw new IllegalStateException();
							}
							usedNames.add(mapSubName);
							mapInfo.sources[i].outputName = mapSubName;
						}
					}
				} else {
					// A non-cube map must resolve to exactly one file.
					if (mapInfo.sources.length != 1) {
						throw new IllegalStateException();
					}
					substitutionName = this.outputPath;
					if (substitutionName.endsWith("#CUBE#")) {
						substitutionName = substitutionName.substring(0,
							substitutionName.length() - 6);
					}
					if (substitutionName.endsWith("#DOT3#")) {
						substitutionName = substitutionName.substring(0, substitutionName.length() - 6);
					}
					substitutionName = new Stream(substitutionName).getName();
					if (maxSize != Integer.MAX_VALUE && usedNames.contains(substitutionName)) {
						throw new IllegalStateException();
					}
					usedNames.add(substitutionName);
					mapInfo.sources[0].outputName = substitutionName;
				}
			}
		}

		@Override
		public Array<OutputFile> getFiles () {
			// Returns the found source streams marked non-temporary, so writeOutputs copies them
			// and never deletes them.
			Array<OutputFile> temp = new Array();
			for (int i = 0; i < mapInfo.sources.length; i++) {
				TextureSource source = mapInfo.sources[i];
				temp.add(new OutputFile(source.outputName, source.stream, false));
			}
			return temp;
		}
	}

	/**
	 * Converts each texture and writes it in the output format. Cubemap faces are merged into one texture when the
	 * format supports it, normal maps are written as ATI2.
	 */
	class CubemapTextureEntry extends SingleTextureEntry {
		private TextureWriter writer = com.ixledex.model.writer.TextureWriter.this;

		public CubemapTextureEntry (MapInfo mapInfo) {
			super(mapInfo);
		}

		@Override
		public final Array<OutputFile> getFiles () {
			TextureIO texIo = TextureIO.get();

			Array<OutputFile> processed = new Array();
			// cubemapName is only set for cubemaps bound for dds or tex, whose six faces are
			// merged into one texture and written once.
			if (mapInfo.cubemapName != null) {
				ITexture[] mapInfos = new ITexture[6];
				// The constructor's check guarantees six sources, so the array is always filled.
				for (int i = 0; i < mapInfo.sources.length; i++) {
					mapInfos[i] = mapInfo.sources[i].getTexture();
				}
				ITexture textureCip = TextureUtils.cubemap(mapInfos);
				File temp = createTempFile(mapInfo.cubemapName);
				// A temp file that cannot be created, or a failed write, yields an empty list, so
				// nothing is copied for this map.
				if (temp == null) {
					return processed;
				}
				Stream to = new Stream(temp.getAbsolutePath());
				TextureWriterParam twParam = new TextureWriterParam(to);
				twParam.useDefaultCompression = this.writer.useDefaultCompression;
				twParam.openGLEsCompression = this.writer.openGLEsCompression;
				twParam.useLzmaCompression = this.writer.useLzmaCompression;
				twParam.encryptionKey = (byte[])this.writer.encryptionKey;
				if (mapInfo.isNormal) {
					twParam.ddsFormat = Dds.DdsFormat.ATI2;
				}
				try {
					texIo.writeTexture(twParam, textureCip);
				} catch (IOException e) {
					Log.printStack(e);
					return processed;
				}
				processed.add(new OutputFile(mapInfo.cubemapName, to, true));
			} else {
				// Plain textures and cubemaps split into faces are written one file per source; a
				// source that fails is skipped while the others are still returned.
				for (int i = 0; i < mapInfo.sources.length; i++) {
					TextureSource source = mapInfo.sources[i];
					ITexture result = source.getTexture();
					File temp = createTempFile(source.outputName);
					if (temp == null) {
						continue;
					}
					Stream to = new Stream(temp.getAbsolutePath());
					TextureWriterParam twParam = new TextureWriterParam(to);
					twParam.useDefaultCompression = this.writer.useDefaultCompression;
					twParam.openGLEsCompression = this.writer.openGLEsCompression;
					twParam.useLzmaCompression = this.writer.useLzmaCompression;
					twParam.encryptionKey = (byte[])this.writer.encryptionKey;
					if (mapInfo.isNormal) {
						twParam.ddsFormat = Dds.DdsFormat.ATI2;
					}
					try {
						texIo.writeTexture(twParam, result);
					} catch (IOException e) {
						Log.printStack(e);
						continue;
					}
					processed.add(new OutputFile(source.outputName, to, true));
				}
			}

			return processed;
		}
	}

	/**
	 * 2D combined where diffuse rgb is stored in rgb and the opacity is stored in alpha.
	 */
	class CombinedTextureEntry implements TextureOutput {
		final String diffuseName;
		final String opacityName;
		final MapInfo opacityInfo;
		/**
		 * Path written into the diffuse map; mergedFile is its bare file name, used for the temp
		 * file and the output file.
		 */
		final String mergedName;
		private MapInfo diffuseInfo;
		private String mergedFile;
		private TextureWriter writer = com.ixledex.model.writer.TextureWriter.this;

		/**
		 * Builds the merged name like SingleTextureEntry but always with the da suffix and never
		 * as a cubemap: wood.png with format dds becomes wood_da.dds, and rock.png#DOT3# becomes
		 * rock_nda.dds. With rename the type letter is always d, because the type is fixed to
		 * Diffuse.
		 */
		public CombinedTextureEntry (MapInfo diffuseInfo, MapInfo opacityInfo) {
			String oriName;
			String localPath;
			Stream prefName;
			String path;
			Stream temp;
			String filenameSuffix;
			String uniquePath;
			int idx;
			String prefix;
			String tab;
			String ext;
			this.diffuseName = diffuseInfo.textureName;
			this.opacityName = opacityInfo.textureName;

			final boolean cubemap = false;
			final boolean normal = passThrough ? false : true;
			final boolean da = true;

			this.diffuseInfo = diffuseInfo;
			this.opacityInfo = opacityInfo;
			oriName = diffuseInfo.textureName;
			temp = new Stream(oriName);
			Map.MapType diffuseType = Map.MapType.Diffuse;
			String prependPath = temp.getLocation();
			path = oriName;
			if (prependPath.length() > 0) {
				path = temp.getName();
			} else {
				prependPath = null;
			}

			filenameSuffix = null;
			tab = "#CUBE#";
			if (path.endsWith("#CUBE#")) {
				path = path.substring(0, path.length() - 6);
				if (cubemap) {
					tab = null;
					filenameSuffix = "_c3";
				}
			} else {
				tab = null;
			}

			if (path.endsWith("#DOT3#")) {
				path = path.substring(0, path.length() - 6);
				if (normal) {
					filenameSuffix = "_n";
				} else {
					tab = "#DOT3#";
				}
			}
			if (da) {
				if (filenameSuffix != null) {
					filenameSuffix += "da";
				} else {
					filenameSuffix = "_da";
				}
			}

			prefName = new Stream(path);
			ext = prefName.getExtension();

			localPath = null;
			if (format != null) {
				localPath = "." + format;
			} else {
				localPath = "." + ext;
			}

			if (tab != null) {
				localPath += tab;
			}

			int maxSizePrep = maxSize - localPath.length();

			String baseFilename;
			boolean needPrivateName = false;
			idx = 0;

			if (rename) {
				switch (diffuseType) {
					case Lightmap:
						prefix = "l";
						break;
					case Emission:
						prefix = "e";
						break;
					case Diffuse:
					case Diffuse2:
						prefix = "d";
						break;
					case Specular:
						prefix = "s";
						break;
					case Opacity:
						prefix = "a";
						break;
					case Reflect:
					case Refract:
						prefix = "env";
						break;
					case Normal:
						prefix = "n";
						break;
					case Height:
						prefix = "h";
						break;
					default:
						throw new RuntimeException();
				}

				baseFilename = baseName + "-" + prefix + "-" + 0;
				needPrivateName = true;
				idx = 1;
			} else {
				baseFilename = path.substring(0, path.length() - ext.length() - 1);
				if (filenameSuffix != null) {
					baseFilename += filenameSuffix;
					needPrivateName = true;
				}
			}

			if (maxSize != Integer.MAX_VALUE) {
				needPrivateName = true;
				baseFilename = truncateName(baseFilename, maxSizePrep);
			} else {
				if (prependPath != null) {
					temp = new Stream(prependPath, baseFilename);
					baseFilename = temp.getPath();
				}
				if (com.ixledex.model.writer.TextureWriter.this.prependPath != null) {
					temp = new Stream(com.ixledex.model.writer.TextureWriter.this.prependPath, baseFilename);
					baseFilename = temp.getPath();
				}
			}

			uniquePath = baseFilename;

			while (usedPaths.contains(uniquePath)) {
				if (rename) {
					prefix = uniquePath.substring(0, uniquePath.lastIndexOf("-") + 1);
					uniquePath = truncateName(prefix + (idx++), maxSizePrep);
				} else {
					if (!needPrivateName)
						break;
					uniquePath = uniquePath.substring(0, uniquePath.length() - 1);
					uniquePath += (idx++);
				}
			}
			usedPaths.add(uniquePath);
			this.mergedName = uniquePath + localPath;
			{
				// Claims the bare merged file name; under a length limit a repeat throws, as in
				// SingleTextureEntry.
				oriName = this.mergedName;
				if (oriName.endsWith("#CUBE#")) {
					oriName = oriName.substring(0, oriName.length() - 6);
				}
				if (oriName.endsWith("#DOT3#")) {
					oriName = oriName.substring(0, oriName.length() - 6);
				}
				oriName = new Stream(oriName).getName();
				if (maxSize != Integer.MAX_VALUE && usedNames.contains(oriName)) {
					throw new IllegalStateException();
				}
				usedNames.add(oriName);
				this.mergedFile = oriName;
			}
		}

		@Override
		public final Array<OutputFile> getFiles () {
			Array<OutputFile> processed = new Array();
			ITexture diffuse = TextureIO.get().readTexture(diffuseInfo.sources[0].stream);
			ITexture opacity = TextureIO.get().readTexture(opacityInfo.sources[0].stream);
			if (diffuse == null || opacity == null)
				return processed;
			// Guarantees a fourth channel to receive the opacity.
			diffuse = diffuse.hasAlpha() ? diffuse : TextureUtils.addAlphaChannel(diffuse);
			ITexture result = diffuse;
			{
				if (writer.maxSizeVector != null) {
					if (result.getWidth() > writer.maxSizeVector.x || result.getHeight() > writer.maxSizeVector.y
						|| result.getDepth() > writer.maxSizeVector.z) {
						// Downsize to max resolution
						result = TextureUtils.resize(result, MathFunc.min(result.getWidth(), writer.maxSizeVector.x),
							MathFunc.min(result.getHeight(), writer.maxSizeVector.y),
							MathFunc.min(result.getDepth(), writer.maxSizeVector.z));
					}
				}
				if (writer.useMaxPowTwo) {
					int w = MathFunc.nearestPowerOfTwo(result.getWidth());
					int h = MathFunc.nearestPowerOfTwo(result.getHeight());
					int d = MathFunc.nearestPowerOfTwo(result.getDepth());
					if (w != result.getWidth() || h != result.getHeight() || d != result.getDepth()) {
						result = TextureUtils.resize(result, w, h, d);
					}
				}
			}
			// The opacity is resampled to the final diffuse size and its red channel copied into
			// the diffuse alpha, so an opacity map of any size fits.
			TextureUtils.copyRToA(result,
				TextureUtils.resize(opacity, result.getWidth(), result.getHeight(), result.getDepth()));
			// Written like CubemapTextureEntry but without a DDS format override.
			File temp = createTempFile(mergedFile);
			if (temp == null) {
				return processed;
			}
			Stream to = new Stream(temp.getAbsolutePath());
			TextureWriterParam twParam = new TextureWriterParam(to);
			twParam.useDefaultCompression = this.writer.useDefaultCompression;
			twParam.openGLEsCompression = this.writer.openGLEsCompression;
			twParam.useLzmaCompression = this.writer.useLzmaCompression;
			twParam.encryptionKey = (byte[])this.writer.encryptionKey;
			try {
				TextureIO.get().writeTexture(twParam, result);
			} catch (IOException e) {
				Log.printStack(e);
				return processed;
			}
			processed.add(new OutputFile(mergedFile, to, true));
			return processed;
		}
	}

	/**
	 * A file to place in the output folder under name; temporary marks a temp file that
	 * writeOutputs deletes after copying.
	 */
	static final class OutputFile {
		final String name;
		final Stream stream;
		final boolean temporary;

		public OutputFile (String name, Stream stream, boolean temporary) {
			this.name = name;
			this.stream = stream;
			this.temporary = temporary;
		}
	}

	/**
	 * Creates a temp file named after the output name, e.g. a.png gives stem a plus random digits
	 * and suffix .png. Both parts are padded with random digits 0 to 8 until they have at least
	 * three characters. The file is recorded in tempFiles for waitAsync; on failure the error is
	 * logged and null returned, which callers treat as skip.
	 */
	private final File createTempFile (String name) {
		Stream s = new Stream(name);
		String prefix = "." + s.getExtension();
		String basename = s.getName().substring(0, s.getName().length() - prefix.length());
		while (basename.length() < 3) {
			basename += (int)(Math.random() * 9);
		}
		while (prefix.length() < 3) {
			prefix += (int)(Math.random() * 9);
		}
		try {
			File tempFile = ParserUtils.createTempFile(basename, prefix).toFile();
			tempFiles.add(tempFile);
			return tempFile;
		} catch (Exception e) {
			Log.printStack(e);
		}
		return null;
	}

	/**
	 * Builds the entry's files and copies each into location under its name, reporting the access
	 * and recording the target in settings.texturesOut. A copy is skipped when source and target
	 * are the same stream, and a failing copy is only logged, so the other files still go out.
	 * Temporary sources are deleted after their copy either way; the result is always true.
	 */
	private Boolean writeOutputs (TextureOutput output, String location, Task task) throws Throwable {
		Array<OutputFile> outputFiles = output.getFiles();
		for (OutputFile curFile : outputFiles) {
			String name = curFile.name;
			Stream inputStream = curFile.stream;
			Stream outputFile = new Stream(location, name);
			if (!inputStream.equals(outputFile)) {
				try (OutputStream out = outputFile.openOut()) {
					settings.fireStreamAccess(outputFile);
					inputStream.copyTo(out);
					settings.texturesOut.add(outputFile);
				} catch (Throwable t) {
					Log.printStack(t);
				}
			}
			if (curFile.temporary) {
				File temp = new File(inputStream.getPath());
				if (temp.exists()) {
					temp.delete();
				}
			}
		}
		return true;
	}

	/**
	 * Loads the texture through all getTexture steps; an unreadable texture needs no alpha test,
	 * and any alpha mode other than AlphaBlend asks for one.
	 */
	private static boolean needsAlphaTest (TextureSource tex) {
		ITexture opacity = tex.getTexture();
		if (opacity == null) {
			return false;
		}
		return opacity.getAlphaMode(5) != TextureID.AlphaMode.AlphaBlend;
	}

	/**
	 * Acts only under a length limit. With rename the excess is cut from the base name before the
	 * first dash, so the type letter and counter survive: scene-d-0 with room for 7 becomes
	 * sce-d-0. Otherwise the tail is cut off.
	 */
	private final String truncateName (String input, int maxSizePrep) {
		if (maxSize != Integer.MAX_VALUE) {
			int delta = input.length() - maxSizePrep;
			if (delta > 0) {
				if (rename) {
					int pos = input.indexOf("-");
					input = input.substring(0, pos - delta) + input.substring(pos, input.length());
				} else {
					input = input.substring(0, maxSizePrep);
				}
			}
		}
		return input;
	}

	/**
	 * useLzmaCompression and encryptionKey are set after construction, only by create and only for
	 * tex output.
	 */
	private boolean useLzmaCompression = false;
	/**
	 * Cast to a byte array when handed to the texture writer.
	 */
	private Object encryptionKey = null;
	private final ModelWriterSettings settings;
	private final Finder finder;
	/**
	 * Longest allowed output name, or Integer.MAX_VALUE for no limit.
	 */
	private final int maxSize;
	private final boolean ignoreWrite;
	private final boolean useMaxPowTwo;
	private final Vec3i maxSizeVector;
	private final String format;
	private final boolean removeAlpha;
	private final boolean mergeDiffuseAlpha;
	/**
	 * Map types removed from every material before any texture is gathered.
	 */
	private final Map.MapType[] filters;
	private final boolean useDefaultCompression;
	private final boolean openGLEsCompression;
	private final String prependPath;
	private final boolean rename;
	private final String baseName;
	/**
	 * Base output paths, without extension, already claimed; shared by all entries for collision
	 * handling.
	 */
	private final HashSet<String> usedPaths;
	/**
	 * Bare output file names already claimed; a repeat under a length limit is an error.
	 */
	private final HashSet<String> usedNames;
	/**
	 * Entries in creation order; create reuses an entry whose texture name matches.
	 */
	private final Array<TextureOutput> entries;
	private final Array<File> tempFiles;
	/**
	 * True when no option changes the bytes: no format, maxSize, removeAlpha or mergeDiffuseAlpha.
	 * Files are then copied as found.
	 */
	private final boolean passThrough;
	private final TaskQueue<Boolean> taskQueue;
	/**
	 * Runs the async write tasks: the internal worker when one exists, else a new WorkerQueue.
	 */
	private final IWorker worker;

	/**
	 * Reads arguments as whitespace-separated options. An error inside a known option becomes an
	 * IOException, while unknown tokens are ignored. maxSizePrep at zero or below means no name
	 * length limit.
	 */
	private TextureWriter (ModelWriterSettings settings, Finder find, int maxSizePrep, String arguments)
		throws IOException {
		this.settings = settings;
		this.finder = find;
		this.maxSize = maxSizePrep <= 0 ? Integer.MAX_VALUE : maxSizePrep;
		{
			IWorker internalWorker = IxleDex.get().getInternalWorker();
			this.worker = internalWorker == null ? new WorkerQueue() : internalWorker;
			this.taskQueue = new TaskQueue();
		}
		Map.MapType[] tempFilters = new Map.MapType[0];
		boolean tempDefaultCompression = false;
		boolean tempOpenGLEsCompression = false;
		boolean tempIgnoreWrite = false;
		boolean tempMaxPow2 = false;
		com.ixledex.math.Vec3i tempMaxSize = null;
		String tempFormat = null;
		boolean tempRemoveAlpha = false;
		boolean tempMergeDiffuseAlpha = false;
		boolean tempRename = false;
		String tempPrependPath = null;

		if (arguments != null) {
			StringTokenizer st = new StringTokenizer(arguments);

			while (st.hasMoreTokens()) {
				String param = st.nextToken();
				try {
					if (param.equals("-ignoreWrite")) {
						tempIgnoreWrite = true;
						continue;
					} else if (param.startsWith("-maxSize=")) {
						String s = param.substring("-maxSize=".length());
						StringTokenizer sizeTokens = new StringTokenizer(s, "x");

						int x = Integer.parseInt(sizeTokens.nextToken());
						int y = Integer.parseInt(sizeTokens.nextToken());
						int z = sizeTokens.hasMoreTokens() ? Integer.parseInt(sizeTokens.nextToken()) : 1;
						tempMaxSize = new com.ixledex.math.Vec3i(x, y, z);
					} else if (param.equals("-defaultCompression")) {
						tempDefaultCompression = true;
					} else if (param.equals("-openglEsCompression")) {
						tempOpenGLEsCompression = true;
					} else if (param.equals("-maxPowTwo")) {
						tempMaxPow2 = true;
					} else if (param.startsWith("-filters=")) {
						// -filters=Normal|Height lists map type names; a name that is not a type
						// makes valueOf throw, reported as an unrecognized argument.
						StringTokenizer st2 = new StringTokenizer(param.substring("-filters=".length()), "|");
						Array<Map.MapType> temp = new Array<Map.MapType>();
						while (st2.hasMoreTokens()) {
							Map.MapType type = Map.MapType.valueOf(st2.nextToken());
							if (type != null) {
								temp.add(type);
							}
						}
						tempFilters = new Map.MapType[temp.size()];
						temp.toArray(tempFilters);
					} else if (param.startsWith("-format=")) {
						tempFormat = param.substring("-format=".length());
					} else if (param.startsWith("-removeAlpha=")) {
						// Any value other than off turns the option on.
						tempRemoveAlpha = !param.substring("-removeAlpha=".length()).equals("off");
					} else if (param.startsWith("-mergeDiffuseAlpha=")) {
						tempMergeDiffuseAlpha = !param.substring("-mergeDiffuseAlpha=".length()).equals("off");
					} else if (param.startsWith("-prependPath=")) {
						tempPrependPath = param.substring("-prependPath=".length());
					} else if (param.startsWith("-rename")) {
						tempRename = true;
					}
				} catch (Throwable t) {
					throw ParserUtils.toIOException("Unrecognized argument", t);
				}
			}
		}

		// baseName is the model file name without its extension: scene.obj gives scene.
		String tempPathName = settings.stream.getName();
		String modelExtension = settings.stream.getExtension();
		tempPathName = modelExtension.length() > 0 ? tempPathName.substring(0, tempPathName.length() - modelExtension.length() - 1)
			: tempPathName;

		this.ignoreWrite = tempIgnoreWrite;
		this.useMaxPowTwo = tempMaxPow2;
		this.maxSizeVector = tempMaxSize != null ? tempMaxSize.clone() : null;
		this.format = tempFormat;
		this.removeAlpha = tempRemoveAlpha;
		this.mergeDiffuseAlpha = tempMergeDiffuseAlpha;
		this.filters = tempFilters;
		this.useDefaultCompression = tempDefaultCompression;
		this.openGLEsCompression = tempOpenGLEsCompression;
		this.prependPath = tempPrependPath;
		this.rename = tempRename;
		this.baseName = tempPathName;
		this.usedPaths = new HashSet<String>();
		this.usedNames = new HashSet<String>();
		this.entries = new Array<TextureOutput>();
		this.tempFiles = new Array<File>();
		// useMaxPowTwo is not part of this test, so it alone does not turn pass-through off.
		this.passThrough = format == null && tempMaxSize == null && !removeAlpha
			&& !mergeDiffuseAlpha;
	}

	/**
	 * Collects the files of all entries keyed by output name by calling getFiles again, so
	 * converting entries write new temp files each time. A later file with the same name replaces
	 * an earlier one.
	 */
	public final Iterable<java.util.Map.Entry<String, Stream>> getTextures () {
		HashMap<String, Stream> textureEntries = new HashMap<String, Stream>();
		for (TextureOutput texOut : entries) {
			Array<OutputFile> ofs = texOut.getFiles();
			for (OutputFile of : ofs) {
				textureEntries.put(of.name, of.stream);
			}
		}
		return textureEntries.entrySet();
	}

	/**
	 * Builds the writer and, unless -ignoreWrite is set, points every material's maps at output
	 * names. Maps whose files are missing or whose texture name is null are removed from the
	 * material. With async, each entry is queued to write into the model file's folder; callers
	 * then need waitAsync.
	 */
	public static TextureWriter create (ModelWriterSettings settings, Model model, boolean async, int maxSizePrep)
		throws IOException {
		TextureWriter writer = new TextureWriter(settings, model.assets.getTextureFinder(), maxSizePrep,
			settings.textureWriterOptions);
		// Only tex output receives LZMA and the key from the settings.
		if (writer.format != null && writer.format.equalsIgnoreCase("tex")) {
			writer.useLzmaCompression = settings.lzmaCompression;
			writer.encryptionKey = settings.key;
		}
		if (!writer.ignoreWrite) {
			AssetManager assets = model.assets;
			HashSet<MaterialStandard> materials = Utils.listMaterials(model, true);
			for (MaterialStandard mat : materials) {
				// Filtered maps are removed first so no entry is made for them.
				for (Iterator<Map> iterator = mat.getSurfaceDefault().getMapList().iterator(); iterator.hasNext();) {
					Map map = iterator.next();
					Map.MapType type = map.type;
					boolean found = false;
					for (Map.MapType filter : writer.filters) {
						if (filter == type) {
							found = true;
							break;
						}
					}
					if (found) {
						iterator.remove();
					}
				}
			}
			for (MaterialStandard mat : materials) {
				SurfaceStandard es = mat.getSurfaceDefault();
				MapList mapList = es.getMapList();
				if (writer.passThrough) {
					for (Iterator<Map> it = mapList.iterator(); it.hasNext();) {
						Map map = it.next();
						SingleTextureEntry texEntry = null;
						if (map.getTextureName() != null) {
							// Reuses an entry made for the same texture name by an earlier map, so
							// a shared texture is written once and all its maps point at one name.
							for (TextureOutput output : writer.entries) {
								if (output.getClass() != SingleTextureEntry.class)
									continue;
								SingleTextureEntry singleEntry = (SingleTextureEntry)output;
								if (singleEntry.name.equalsIgnoreCase(map.getTextureName())) {
									texEntry = singleEntry;
									break;
								}
							}
							if (texEntry == null) {
								MapInfo info = writer.new MapInfo(writer.finder, map);
								// No sources means a missing file; texEntry stays null and the map
								// is removed below.
								if (info.sources.length == 0) {
									texEntry = null;
								} else {
									texEntry = writer.new SingleTextureEntry(info);
									writer.entries.add(texEntry);
									map.setTexture(assets, texEntry.outputPath);
								}
							} else {
								map.setTexture(assets, texEntry.outputPath);
							}
						}
						if (texEntry == null) {
							it.remove();
						}
					}
				} else {
					CombinedTextureEntry combinedEntry = null;
					if (writer.mergeDiffuseAlpha) {
						MapList list = mat.getSurfaceDefault().getMapList();
						Map diffuse = list.get(Map.MapType.Diffuse);
						Map opacity = list.get(Map.MapType.Opacity);
						if (diffuse != null && diffuse.getTextureName() != null && opacity != null && opacity.getTextureName() != null) {
							String diffuseTex = diffuse.getTextureName();
							String opacityTex = opacity.getTextureName();
							for (TextureOutput output : writer.entries) {
								if (output.getClass() != CombinedTextureEntry.class)
									continue;
								CombinedTextureEntry cEntry = (CombinedTextureEntry)output;
								if (cEntry.diffuseName.equalsIgnoreCase(diffuseTex)
									&& cEntry.opacityName.equalsIgnoreCase(opacityTex)) {
									combinedEntry = cEntry;
									break;
								}
							}
							if (combinedEntry == null) {
								MapInfo diffuseInfo = writer.new MapInfo(writer.finder, diffuse);
								MapInfo alphaMapInfo = writer.new MapInfo(writer.finder, opacity);
								// Merging needs exactly one file each; otherwise both maps are
								// handled separately in the loop below.
								if (diffuseInfo.sources.length != 1 || alphaMapInfo.sources.length != 1) {
									combinedEntry = null;
								} else {
									combinedEntry = writer.new CombinedTextureEntry(diffuseInfo, alphaMapInfo);
									writer.entries.add(combinedEntry);
									diffuse.setTexture(assets, combinedEntry.mergedName);
								}
							} else {
								diffuse.setTexture(assets, combinedEntry.mergedName);
							}
						}
					}
					if (combinedEntry != null) {
						// The material now reads opacity from the diffuse alpha; the separate
						// opacity map is removed and its assets released.
						es.setUseDiffuseAlpha(true);
						if (!es.isForceAlphaTest()) {
							es.setForceAlphaTest(needsAlphaTest(combinedEntry.opacityInfo.sources[0]));
						}
						Map map = mapList.remove(Map.MapType.Opacity);
						if (map != null) {
							map.unreferenceAssets();
						}
					}
					for (Iterator<Map> it = mapList.iterator(); it.hasNext();) {
						Map map = it.next();
						// The diffuse map already points at the merged file and must not get an
						// entry of its own.
						if (combinedEntry != null && map.type == Map.MapType.Diffuse) {
							continue;
						}
						SingleTextureEntry texEntry = null;
						if (map.getTextureName() != null) {
							for (TextureOutput output : writer.entries) {
								// Only CubemapTextureEntry entries are searched, so a combined
								// entry is never reused for a plain map.
								if (output.getClass() != CubemapTextureEntry.class)
									continue;
								CubemapTextureEntry cEntry = (CubemapTextureEntry)output;
								if (cEntry.name.equalsIgnoreCase(map.getTextureName())) {
									texEntry = cEntry;
									break;
								}
							}
							if (texEntry == null) {
								MapInfo info = writer.new MapInfo(writer.finder, map);
								if (info.sources.length == 0) {
									texEntry = null;
								} else {
									texEntry = writer.new CubemapTextureEntry(info);
									writer.entries.add(texEntry);
									map.setTexture(assets, texEntry.outputPath);
								}
							} else {
								map.setTexture(assets, texEntry.outputPath);
							}
						}
						if (texEntry != null) {
							// A kept opacity map may require alpha test, decided by reading its
							// first source.
							if (map.type == Map.MapType.Opacity) {
								if (!es.isForceAlphaTest()) {
									es.setForceAlphaTest(needsAlphaTest(texEntry.mapInfo.sources[0]));
								}
							}
							continue;
						}
						it.remove();
					}
				}
			}
		}
		if (async) {
			String storeDir = settings.stream.getLocation();
			for (final TextureOutput output : writer.entries) {
				{
					// Each entry is queued as its own task; storeDir is the folder of the model
					// file.
					Task task = new Task<Boolean>((tsk) -> {
						return writer.writeOutputs(output, storeDir, tsk);
					});
					writer.taskQueue.queue(task, writer.worker);
				}
			}
		}
		return writer;
	}

	/**
	 * Blocks until every queued write has run, then deletes all temp files recorded by
	 * createTempFile, including ones made through getTextures, and forgets them.
	 */
	public final void waitAsync () {
		taskQueue.waitQueueEmpty();
		for (int i = 0; i < tempFiles.size(); i++) {
			File file = tempFiles.get(i);
			file.delete();
		}
		tempFiles.clear();
	}
}
