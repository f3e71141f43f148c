/*
 * Keeps one repository model asset in step with its source file, its saved options and its
 * per-platform build output. Each platform has a build task that, when the output is stale, loads
 * the source, applies material options, resolves or commits textures, writes the model and any
 * separate motion files, and stamps them with the source and JSON timestamp. A single load task
 * reads the current platform's output into the shared AsyncModel. Option, material and reimport
 * callbacks rewrite the JSON, clean builds and reload a loaded model. A commit task gates all
 * builds, and removal stops async work before cleaning and deleting the JSON.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.io.ModelIO;
import ixledex.assetrepo.model.ModelBuildOptions;
import ixledex.assetrepo.model.ModelOptions;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.TimestampUtil;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Check;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class ModelInRepo extends AssetInRepo {

	/**
	 * Set by unreferenceAssets; a second call throws, so asyncModel.release runs at most once per
	 * instance.
	 */
	private boolean unreferenced;
	/**
	 * Volatile because waitForTasks polls it in a loop while onCommit may replace it.
	 */
	private volatile Task<Boolean> asyncCommit;
	// One for each platform
	private final HashMap<String, Task<Boolean>> asyncBuilds;
	/**
	 * Reads the current platform's built file; unload resets it so the next request runs it again.
	 */
	private final Task<Model> asyncLoad;
	/**
	 * Registered in the asset manager's model list under the source settings and marked used here;
	 * released in unreferenceAssets.
	 */
	private final AsyncModel asyncModel;
	private ModelReaderSettings settingsRelToRepo;
	private ModelOptions options;
	// Texture assets
	private TextureInRepo[] textureReferences;
	// Motion assets
	private MotionAssetInRepo[] motionReferences;
	// True when the model has no meshes and no children but has motions.
	private boolean motionOnly;

	public ModelReaderSettings getSettingsRelToRepo() {
		return settingsRelToRepo;
	}

	public ModelOptions getOptions() {
		return options;
	}

	Task<Model> getAsyncLoad() {
		return asyncLoad;
	}

	public AsyncModel getAsyncModel() {
		return asyncModel;
	}

	/**
	 * Starts with no texture or motion references and motionOnly false; a rebuild fills them in.
	 */
	ModelInRepo(AssetRepository repo, ModelReaderSettings settings, ModelOptions options) {
		this(repo, settings, options, new TextureInRepo[0], new Stream[0], false);
	}

	ModelInRepo(AssetRepository repo, ModelReaderSettings settingsRelToRepo, ModelOptions options, TextureInRepo[] textures, Stream[] motions, boolean motionOnly) {
		// The asset id comes from the source stream path, so onReimport requires new settings with
		// the same path id.
		super(repo, AssetRepository.toPathId(settingsRelToRepo.stream.getPath()), true);
		if (options == null)
			throw new IllegalArgumentException();

		asyncBuilds = new HashMap<String, Task<Boolean>>();
		// Each platform task builds only when isBuilded reports stale output, so queueing an
		// up-to-date task costs only the timestamp check.
		for (final String platform : repo.getPlatforms())
			asyncBuilds.put(platform, new Task<Boolean>(new Task.Callable<Boolean>() {
				@Override
				public Boolean call(Task task) throws Throwable {
					if (!isBuilded(platform))
						rebuild(platform);
					return true;
				}
			}));
		asyncLoad = new Task<Model>(new Task.Callable<Model>() {
			@Override
			public Model call(Task task) throws Throwable {
				return load(ModelInRepo.this.repo.getCurrentPlatform());
			}
		});
		dependsOnBuild(asyncLoad);

		// Takes over an already loaded model of a previous AsyncModel with the same id
		final AsyncModel oldAsyncModel = repo.assets.models.remove(getID());
		asyncModel = new AsyncModel(repo.assets, id, asyncLoad);
		if (oldAsyncModel != null) {
			Model oldModel = oldAsyncModel.getIfLoaded();
			if (oldModel != null)
				asyncModel.set(oldModel);
		}
		asyncModel.use();
		repo.assets.models.add(settingsRelToRepo, asyncModel);

		// Sorted because rebuild and registerMotionReferences compare sorted new arrays against
		// these with Arrays.equals; unsorted input would look changed and cause a needless JSON
		// write.
		Arrays.sort(textures);
		Arrays.sort(motions, AssetRepository.streamComparator);
		MotionAssetInRepo[] motionAssets = new MotionAssetInRepo[motions.length];
		for (int i = 0; i < motions.length; i++)
			// Gets or creates motions by home paths.
			motionAssets[i] = repo.getOrCreateMotionAsset(this, motions[i], true);

		this.settingsRelToRepo = settingsRelToRepo;
		this.options = options;
		this.textureReferences = textures;
		this.motionReferences = motionAssets;
		this.motionOnly = motionOnly;

		initJson();
	}

	/**
	 * Output path is the platform build directory plus the source path, with the extension swapped
	 * to the repository model format.
	 */
	final Stream getModelInBuild(String platform) {
		return getModelInDir(repo.getPlatformBuildDir(platform));
	}

	private Stream getModelInDir(File buildDir) {
		return repo.accessAssetInBuild(buildDir, settingsRelToRepo.stream).withExtension(repo.modelFormat);
	}

	/**
	 * Cleans the changed platforms and reloads only when the model is loaded or loading and the
	 * current platform is among them. Example: platforms [a, b], current b, changed [b] with the
	 * model loaded, so b is cleaned and reloaded; changed [a] only cleans a.
	 */
	public final void onOptionsChanged(Array<String> platforms, boolean notifyAllPlatforms) {
		writeJson();

		// Loading counts as loaded, so a load already in flight is restarted with the new options.
		boolean loaded = asyncModel.isLoaded() || asyncModel.isLoading();
		boolean reload = false;
		if (notifyAllPlatforms) {
			reload = loaded;
			cleanAll();
		} else
			for (String platform : platforms) {
				if (repo.isCurrentPlatform(platform))
					reload |= loaded;
				clean(platform);
			}
		if (reload)
			reloadAsync();
	}

	/**
	 * Rewrites every geometry mapping that named the old material. Since getTimestamp includes the
	 * JSON file, rewriting the JSON can make isBuilded report stale output without an explicit
	 * clean.
	 */
	final void onMaterialRenamed(String materialName, String oldName) {
		boolean loaded = asyncModel.isLoaded() || asyncModel.isLoading();
		boolean changed = false;
		for (Iterator<Map.Entry<ModelOptions.GeometryId, String>> it = options.geometryToMaterial.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ModelOptions.GeometryId, String> entry = it.next();
			ModelOptions.GeometryId geom = entry.getKey();
			String mat = entry.getValue();
			if (oldName.equals(mat)) {
				entry.setValue(materialName);
				changed = true;
			}
		}
		if (changed) {
			writeJson();
			if (loaded)
				reloadAsync();
		}
	}

	final void onMaterialRemoved(String materialName) {
		boolean loaded = asyncModel.isLoaded() || asyncModel.isLoading();
		// A model that is not loaded needs nothing here: no mapping or JSON is changed.
		if (!loaded)
			return;
		boolean contained = false;
		for (String mat : options.geometryToMaterial.values())
			if (mat.equals(materialName)) {
				contained = true;
				break;
			}
		if (contained)
			reloadAsync();
	}

	/**
	 * For every platform, replaces the build task's dependencies with those that each material
	 * named in the geometry mapping adds through dependsOnBuild; only the given platform also
	 * starts the materials' loads.
	 */
	private void syncTasks(String platform) {
		HashSet<MaterialInRepo> requiredMats = getMaterials();
		for (String p : repo.getPlatforms()) {
			boolean currentP = p.equals(platform);
			Task<?> asyncBuild = getAsyncBuild(p);
			asyncBuild.removeDependencies();

			for (MaterialInRepo material : requiredMats) {
				material.dependsOnBuild(asyncBuild);
				if (currentP)
					material.loadAsync(p);
			}
		}
	}

	final void onReimport(ModelReaderSettings newSettingsRelToRepo) {
		// The new settings must resolve to the same id, because the id keys this asset in the
		// repository and the asset manager.
		Check.checkArgument(getID().equals(AssetRepository.toPathId(newSettingsRelToRepo.stream.getPath())));
		if (!Objects.equals(settingsRelToRepo, newSettingsRelToRepo)) {
			// Changed settings reset motionOnly until the next build or load computes it again;
			// all platforms are cleaned even when the settings are equal.
			settingsRelToRepo = newSettingsRelToRepo;
			motionOnly = false;
			writeJson();
		}
		cleanAll();
	}

	/**
	 * Writes the JSON only on an actual change, which keeps the JSON timestamp and so the build
	 * staleness check unchanged otherwise.
	 */
	private void setMotionOnly(boolean motionOnly) {
		if (this.motionOnly != motionOnly) {
			this.motionOnly = motionOnly;
			writeJson();
		}
	}

	/**
	 * Every platform build has its dependencies replaced by the commit task, so no build starts
	 * from the source before the commit ends.
	 */
	final void onCommit(Task<Boolean> asyncTask) {
		asyncCommit = asyncTask;
		repo.queueTask(asyncTask, false, false);
		for (Task<Boolean> task : asyncBuilds.values()) {
			task.removeDependencies();
			task.addDependency(asyncCommit);
		}
	}

	/**
	 * Loads the source with the caller's loader and rewrites texture names as rebuild does, but
	 * applies no material options and commits no textures. Example: "Maps/Brick.tga" becomes
	 * "maps/brick." plus the repository texture format; a name ending in "#DOT3#" gets "_n" before
	 * the dot.
	 */
	public final Model openOriginalModel(AssetManager loader) throws IOException {
		ModelReaderSettings srcModel = repo.accessModelInSrc(this);
		srcModel.id = getID();
		String format = srcModel.getFormatExtension();
		// For these two source formats, texture names are read relative to prependTexturePath when
		// it is set.
		boolean isMotionFormat = format.equals("jmf") || format.equals("jma");
		Model model = loader.loadModelSync(srcModel);
		for (com.ixledex.material.Map map : Utils.listMaps(Utils.listMaterials(model, true))) {
			String textureName = map.getTextureName();
			if (textureName == null)
				continue;
			if (isMotionFormat && srcModel.prependTexturePath != null)
				textureName = Stream.appendsSeparator(srcModel.prependTexturePath) + textureName;
			boolean isNormalMap = textureName.endsWith("#DOT3#");
			boolean isCubeMap = textureName.endsWith("#CUBE#");
			String targetName = new Stream(textureName).trimExtension().getPath().toLowerCase();
			if (isNormalMap)
				targetName += "_n";
			if (isCubeMap)
				targetName += "_c3";
			targetName += "." + repo.textureFormat;
			// Converted to platform texture
			map.setTexture(loader, targetName);
		}
		return model;
	}

	/**
	 * Forces a rebuild only when the current platform's task is idle and its output is stale;
	 * otherwise it just waits for the running or finished task.
	 */
	public final boolean waitForBuild() {
		String platform = repo.getCurrentPlatform();
		Task<?> asyncBuild = getAsyncBuild(platform);
		if (!asyncBuild.isComputing() && !isBuilded(platform))
			forceRebuild(platform);
		return Shared.waitForTaskBuild(asyncBuild);
	}

	@Override
	protected final Task<?> getAsyncBuild(String platform) {
		return asyncBuilds.get(platform);
	}

	/**
	 * The order matters: import ends first, clean resets the task and unloads, syncTasks attaches
	 * material dependencies, and only then is the task queued.
	 */
	public final void forceRebuild(String platform) {
		AssetRepository.logForceRebuild(this, platform);

		blockUntilImported();
		checkAsync();
		clean(platform);
		syncTasks(platform);
		repo.queueTask(getAsyncBuild(platform), true, false);
	}

	/**
	 * Runs inside the build task, so it cleans without a reset as the clean javadoc explains.
	 */
	private void rebuild(String platform) throws IOException {
		checkAsync();
		clean(platform, false);

		ModelReaderSettings srcModel = repo.accessModelInSrc(this);
		srcModel.id = getID();
		String format = srcModel.getFormatExtension();
		boolean isMotionFormat = format.equals("jmf") || format.equals("jma");
		// Taken before loading, so a source edited during the build is newer than the stamp
		// written at the end and the output stays stale.
		long ts = getTimestamp();
		long motionTs = getTimestampForMotion();
		AssetManager loader = AssetRepository.newAssetManager();
		Model model = loader.loadModelSync(srcModel);
		applyMaterialsTo(model, platform, true);
		// Texture assets
		HashSet<TextureInRepo> textures = new HashSet<>();
		for (com.ixledex.material.Map map : Utils.listMaps(Utils.listMaterials(model, true))) {
			String textureName = map.getTextureName();
			if (textureName == null)
				continue;
			if (isMotionFormat && srcModel.prependTexturePath != null)
				textureName = Stream.appendsSeparator(srcModel.prependTexturePath) + textureName;
			boolean isNormalMap = textureName.endsWith("#DOT3#");
			boolean isCubeMap = textureName.endsWith("#CUBE#");
			String targetName = new Stream(textureName).trimExtension().getPath().toLowerCase();
			if (isNormalMap)
				targetName += "_n";
			if (isCubeMap)
				targetName += "_c3";
			// Converted to platform texture
			map.setTexture(loader, targetName + "." + repo.textureFormat);

			// Textures are looked up by lowercase target name without extension; an unknown one is
			// committed from the texture source directory, with the normal flag taken from the map
			// type rather than the "#DOT3#" suffix.
			TextureInRepo texture = repo.findTexture(targetName);
			if (texture == null) {
				Stream textureSrcPath = new Stream(textureName);
				Stream srcStream = repo.accessAssetInSrc(repo.getTextureDirInSrc(), textureSrcPath);
				boolean isNormalMap1 = map.type == com.ixledex.material.Map.MapType.Normal;
				texture = repo.commitTexture(getRelDir(), srcStream, isNormalMap1);
			}
			// A commit that yields no texture is left out of the references, but the map still
			// points at the converted name.
			if (texture != null)
				textures.add(texture);
		}
		repo.registerPathForImport(loader);

		File buildDir = repo.getPlatformBuildDir(platform);
		ModelWriterSettings writtenModel = write(platform, model, buildDir, null);
		// Model
		TimestampUtil.setTimestamp(writtenModel.stream, ts);
		TextureInRepo[] newTextures = new TextureInRepo[textures.size()];
		textures.toArray(newTextures);
		Arrays.sort(newTextures);
		TextureInRepo[] oldTextures = textureReferences;
		textureReferences = newTextures;
		// The JSON is rewritten only when the sorted texture set differs from the previous one.
		if (!Arrays.equals(newTextures, oldTextures))
			writeJson(ts);

		int motionCount = writtenModel.motionsOut.size();
		// Motion-only means LOD 0 has no meshes, the model has no children, and at least one
		// motion file was written.
		setMotionOnly(model.getMeshes(0).isEmpty() && !model.hasChilds() && motionCount > 0);

		// Motion assets
		MotionAssetInRepo[] newMotions = new MotionAssetInRepo[motionCount];
		for (int i = 0; i < newMotions.length; i++) {
			Stream motionOut = writtenModel.motionsOut.get(i);
			TimestampUtil.setTimestamp(motionOut, motionTs);
			// Motion home paths are relative to the build directory, so they match across
			// platforms.
			Stream motionHomePath = repo.relativize(motionOut, buildDir);
			newMotions[i] = repo.getOrCreateMotionAsset(this, motionHomePath, false);
		}
		Arrays.sort(newMotions);
		registerMotionReferences(newMotions, ts);
		AssetRepository.logBuild(this, platform);
		// The dependent retargets cleaned at the start are built again on the files written here.
		for (MotionRetargetInRepo motionRetarget : getMotionRetargetDependencies(false))
			repo.queueTask(motionRetarget.getAsyncBuild(platform), true, false);
	}

	/**
	 * First adds the configured extra maps that a material lacks, copying UV offset and tiling
	 * from its diffuse map if present. Only when textureAssets is true does it also apply material
	 * edits and the geometry-to-repository-material assignments for the platform.
	 */
	public final void applyMaterialsTo(Model model, String platform, boolean textureAssets) {
		for (Map.Entry<String, TreeSet<ModelOptions.TextureType>> entry : options.materialAdditionalMaps.entrySet()) {
			String materialName = entry.getKey();
			TreeSet<ModelOptions.TextureType> additionalMaps = entry.getValue();
			MaterialStandard material = model.getMaterial(materialName);
			if (material == null)
				continue;
			MapList maps = material.getSurfaceDefault().getMapList();
			for (ModelOptions.TextureType mapType : additionalMaps) {
				com.ixledex.material.Map diffuse = maps.get(com.ixledex.material.Map.MapType.Diffuse);
				// A map of that type already present is kept, so options never overwrite imported
				// maps.
				if (maps.get(mapType.type) != null)
					continue;
				com.ixledex.material.Map additionalMap = new com.ixledex.material.Map(mapType.type);
				additionalMap.setTexture(model.assets, mapType.textureName + "." + repo.textureFormat);
				if (diffuse != null) {
					additionalMap.uOffset = diffuse.uOffset;
					additionalMap.vOffset = diffuse.vOffset;
					additionalMap.uTile = diffuse.uTile;
					additionalMap.vTile = diffuse.vTile;
				}
				maps.put(additionalMap);
			}
		}
		if (!textureAssets)
			return;
		applyMaterialStandardsTo(model);
		for (Map.Entry<ModelOptions.GeometryId, String> entry : options.geometryToMaterial.entrySet()) {
			ModelOptions.GeometryId geometryId = entry.getKey();
			String materialName = entry.getValue();
			// A mapping whose geometry is no longer in the model, or whose material is unknown to
			// the repository, is skipped.
			GeometryData geom = geometryId.find(model);
			MaterialInRepo mat = repo.findMaterial(materialName);
			if (geom == null || mat == null)
				continue;
			Material result = mat.getMaterial(platform);
			if (model.assets.materials != null && !model.assets.materials.contains(mat.getID()))
				model.assets.materials.add(result);
			geom.setMaterialKey(result.getKey());
		}
	}

	/**
	 * Each materialDiff key encodes a material name and a parameter; the value is parsed as a
	 * color, float or boolean to match the parameter. A map value with no texture name removes
	 * that map and unreferences its assets. Replacements run afterwards and need both named
	 * materials to exist.
	 */
	private void applyMaterialStandardsTo(Model model) {
		for (Map.Entry<String, String> entry : options.materialDiff.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			String materialName = ModelOptions.MaterialParam.readMaterialName(key);
			MaterialStandard material = model.getMaterial(materialName);
			if (material == null)
				continue;
			SurfaceStandard std = material.getSurfaceDefault();
			switch (ModelOptions.MaterialParam.readParam(key)) {
			case ambient:
				std.ambient.set(TagUtil.parseColor3(value));
				break;
			case diffuse:
				std.diffuse.set(TagUtil.parseColor3(value));
				break;
			case emission:
				std.emission.set(TagUtil.parseColor3(value));
				break;
			case specular:
				std.specular.set(TagUtil.parseColor3(value));
				break;
			case shininess:
				std.setShininess(ParserUtils.parseFloat(value));
				break;
			case transparency:
				std.setTransparency(ParserUtils.parseFloat(value));
				break;
			case twoSided:
				std.setTwoSided(ParserUtils.parseBool(value));
				break;
			case receiveLight:
				std.setReceiveLight(ParserUtils.parseBool(value));
				break;
			case forceAlphaTest:
				std.setForceAlphaTest(ParserUtils.parseBool(value));
				break;
			case useDiffuseAlpha:
				std.setUseDiffuseAlpha(ParserUtils.parseBool(value));
				break;
			case map:
				com.ixledex.material.Map map = ModelOptions.MaterialParam.readMap(model.assets, value);
				if (map.getTextureName() != null)
					std.getMapList().put(map);
				else {
					map = std.getMapList().remove(map.type);
					if (map != null)
						map.unreferenceAssets();
				}
				break;
			}
		}
		for (Map.Entry<String, String> entry : options.materialReplacement.entrySet()) {
			String victimName = entry.getKey();
			String finalName = entry.getValue();
			MaterialStandard victim = model.getMaterial(victimName);
			MaterialStandard finale = model.getMaterial(finalName);
			if (victim == null || finale == null)
				continue;
			Utils.removeAndReplaceMaterial(model, victim, finale);
		}
	}

	/**
	 * Splits old and new motion lists into removed, added and kept. Example: old [A, B], new [B,
	 * C]: toDestroy starts [A, B] and loses B; toRegister [B, C] loses A and B giving [C];
	 * toUpdate [B, C] loses A, then C, giving [B].
	 */
	private void registerMotionReferences(MotionAssetInRepo[] newMotions, long timestamp) {
		MotionAssetInRepo[] oldMotions = motionReferences;
		Array<MotionAssetInRepo> toDestroy = new Array<MotionAssetInRepo>();
		Array<MotionAssetInRepo> toRegister = new Array<MotionAssetInRepo>();
		Array<MotionAssetInRepo> toUpdate = new Array<MotionAssetInRepo>();
		// toDestroy: oldList - newList
		toDestroy.addAll(Arrays.asList(oldMotions));
		for (MotionAssetInRepo motion : newMotions) {
			toDestroy.remove(motion);
			toRegister.add(motion);
			toUpdate.add(motion);
		}
		// toRegister: newList - oldList
		for (MotionAssetInRepo motion : oldMotions)
			toRegister.remove(motion);
		// toUpdate: oldList and newList - toDestroy - toRegister
		toUpdate.removeAll(toDestroy);
		toUpdate.removeAll(toRegister);
		// Assigned before the notifications so listeners already see the new list.
		motionReferences = newMotions;
		if (!Arrays.equals(newMotions, oldMotions))
			writeJson(timestamp);
		for (MotionAssetInRepo motion : toDestroy)
			repo.unregisterMotionAsset(motion);
		for (MotionAssetInRepo motion : toRegister)
			repo.notifyMotionSync(motion, null, IAssetListener.SyncEvent.add);
		for (MotionAssetInRepo motion : toUpdate)
			repo.notifyMotionSync(motion, null, IAssetListener.SyncEvent.refresh);
	}

	/**
	 * Stale unless the built file exists and its stamp equals the current timestamp exactly; an
	 * output older or newer than the sources both count as stale.
	 */
	public boolean isBuilded(String platform) {
		Stream modelStream = getModelInBuild(platform);
		File modelFile = new File(modelStream.getPath());
		if (!modelFile.exists())
			return false;
		long timestamp = TimestampUtil.timestampOf(modelFile);
		return timestamp == getTimestamp();
	}

	/**
	 * Waits for a pending JSON write so its file time is final, then takes the newest time over
	 * every LOD source and the JSON.
	 */
	private long getTimestamp() {
		waitWriteJson();
		ModelReaderSettings modelStream = repo.accessModelInSrc(this);
		// Checks all LOD models
		Array<Stream> deps = new Array<Stream>();
		for (ModelReaderSettings settings : AssetRepository.settingsLods(modelStream))
			deps.add(settings.stream);
		return TimestampUtil.maxTimestampOf(deps, getJsonStream());
	}

	/**
	 * Motion files are stamped from the first LOD and the JSON only, so edits to other LODs do not
	 * change their stamp.
	 */
	private long getTimestampForMotion() {
		waitWriteJson();
		ModelReaderSettings modelStream = repo.accessModelInSrc(this);
		// Checks just the first LOD model
		return TimestampUtil.maxTimestampOf(modelStream.stream, getJsonStream());
	}

	public final void cleanAll() {
		for (String platform : repo.getPlatforms())
			clean(platform);
	}

	final void clean(String platform) {
		clean(platform, true);
	}

	/**
	 * The build task itself cleans without resetting (its motions build with it): a computing task
	 * that is reset runs again, so a failing build would run without end.
	 */
	private void clean(String platform, boolean resetBuild) {
		// Dependents are cleaned before the model file is deleted; the loaded model is dropped
		// only for the current platform, the one asyncLoad reads.
		for (MotionRetargetInRepo motionRetarget : getMotionRetargetDependencies(false))
			motionRetarget.clean(platform);
		for (MotionInRepo motion : getMotions(false))
			motion.clean(platform, resetBuild);
		FileUtils.delete(getModelInBuild(platform));
		if (resetBuild)
			getAsyncBuild(platform).reset();
		AssetRepository.logClean(this, platform);
		if (!repo.isCurrentPlatform(platform))
			return;
		unload();
	}

	public final Array<MotionRetargetInRepo> getMotionRetargetDependencies() {
		return getMotionRetargetDependencies(true);
	}

	/**
	 * Retargets count when they target this model or use one of its motions.
	 */
	private Array<MotionRetargetInRepo> getMotionRetargetDependencies(boolean waitBuild) {
		Array<MotionRetargetInRepo> deps = new Array<MotionRetargetInRepo>();
		Array<MotionAssetInRepo> motions = getMotions(waitBuild);
		for (MotionRetargetInRepo retarget : repo.getMotionRetargetsInternal()) {
			if (retarget.getModelInRepo() == this || motions.contains(retarget.getMotionInRepo()))
				deps.add(retarget);
		}
		return deps;
	}

	public final ModelReaderSettings getSettingsInRepo() {
		return repo.accessModelInSrc(this);
	}

	public final Model loadAsync() {
		return asyncModel.get();
	}

	/**
	 * unload resets the load task and clears the AsyncModel, so the following get starts a fresh
	 * read.
	 */
	final void reloadAsync() {
		unload();
		loadAsync();
	}

	final boolean isLoaded() {
		return getAsyncModel().getIfLoaded() != null;
	}

	/**
	 * Reads the built file with the repository writer key, then recomputes motionOnly from the
	 * loaded model and the known motions, writing the JSON and sending a refresh only when it
	 * changed.
	 */
	private Model load(String platform) throws Throwable {
		checkAsync();
		AssetManager loader = repo.assets;
		ModelReaderSettings readerSettings = new ModelReaderSettings();
		readerSettings.id = getID();
		readerSettings.stream = getModelInBuild(platform);
		readerSettings.key = repo.modelWriterSettings.key;
		Model model = IxleDex.get().read(loader, readerSettings);
		boolean motionOnly = model.getMeshes(0).isEmpty() && !model.hasChilds() && !getMotions(false).isEmpty();
		if (this.motionOnly != motionOnly) {
			setMotionOnly(motionOnly);
			repo.notifyModelSync(this, null, IAssetListener.SyncEvent.refresh);
		}
		repo.onModelLoad(ModelInRepo.this, platform);
		return model;
	}

	private void unload() {
		// The stopAsync field is true only after the asset is stopped for removal; then the model
		// also leaves the asset manager and its references are released.
		boolean complete = stopAsync;
		if (complete) {
			repo.assets.models.remove(getID());
			unreferenceAssets();
		}
		getAsyncLoad().reset();
		Model removed = asyncModel.set(null);
		// Listeners are told when the asset is removed or a model was actually dropped; the
		// dropped model goes to the repository unloader.
		if (complete || removed != null)
			repo.notifyModelSync(this, null, IAssetListener.SyncEvent.refresh);
		if (removed != null)
			repo.assetUnloader.unload(removed);
	}

	@Deprecated
	public final boolean isMotionOnly(boolean waitBuild) {
		if (waitBuild)
			waitForBuild();
		return motionOnly;
	}

	/**
	 * Returns a new Array built from the current reference array, so changes to it leave
	 * motionReferences untouched; a null array gives an empty list.
	 */
	public final Array<MotionAssetInRepo> getMotions(boolean waitBuild) {
		if (waitBuild)
			waitForBuild();
		MotionAssetInRepo[] list = motionReferences;
		Array<MotionAssetInRepo> motions;
		if (list != null) {
			motions = new Array<MotionAssetInRepo>(list.length);
			motions.addAll(Arrays.asList(list));
		} else
			motions = new Array<MotionAssetInRepo>(0);
		return motions;
	}

	public final Array<TextureInRepo> getTextureAssets(boolean waitBuild) {
		if (waitBuild)
			waitForBuild();
		TextureInRepo[] list = textureReferences;
		Array<TextureInRepo> textures;
		if (list != null) {
			textures = new Array<TextureInRepo>(list.length);
			textures.addAll(Arrays.asList(list));
		} else
			textures = new Array<TextureInRepo>(0);
		return textures;
	}

	/**
	 * Distinct repository materials named by the geometry mapping; names the repository does not
	 * know are skipped.
	 */
	final HashSet<MaterialInRepo> getMaterials() {
		HashSet<MaterialInRepo> materials = new HashSet<MaterialInRepo>();
		for (String materialName : options.geometryToMaterial.values()) {
			MaterialInRepo m = repo.findMaterial(materialName);
			if (m != null)
				materials.add(m);
		}
		return materials;
	}

	/**
	 * The export task rethrows the exception of the first failed dependency, then copies the built
	 * model into dest plus the relative directory. With textures, a helper task waits for the
	 * build and adds each texture export as a further dependency of the export task.
	 */
	final AssetExport exportAsync(final File dest, final boolean textures, final String platform) {
		checkAsync();

		final AssetExport export = new AssetExport();
		export.asyncTask = new Task<Boolean>(new Task.Callable<Boolean>() {
			@Override
			public Boolean call(Task task) throws Throwable {
				checkAsync();

				for (Task dependency : export.asyncTask.getDependencies())
					if (dependency.getState() == Task.TaskState.Failed)
						throw dependency.getException();

				File dir = new File(dest, getRelDir());
				FileUtils.mkdirs(dir);
				// Model
				try {
					File model = getModelInBuild(platform).copyTo(dir, false);
					export.models.add(new Stream(model.getAbsolutePath()));
				} catch (Throwable t) {
					export.exception = t;
					throw t;
				} finally {
					// Marks the end whether the copy succeeds or throws, with the exception stored
					// first.
					export.asyncEnded = true;
				}
				return true;
			}
		});
		dependsOnBuild(export.asyncTask);
		if (textures) {
			// Texture exports become dependencies of the model export
			Task<Boolean> textureAssets = new Task<Boolean>(new Task.Callable<Boolean>() {
				@Override
				public Boolean call(Task task) throws Throwable {
					checkAsync();

					for (TextureInRepo texture : getTextureAssets(true)) {
						AssetExport textureExport = texture.exportAsync(dest, platform);
						export.asyncTask.addDependency(textureExport.getAsyncTask());
					}
					return true;
				}
			});
			repo.queueTask(textureAssets, false, false);
			// Makes the model export wait for the helper, which is what registers the texture
			// exports on it.
			export.asyncTask.addDependency(textureAssets);
		}
		repo.queueTask(export.asyncTask, false, false);
		return export;
	}

	/**
	 * Animations whose name differs, ignoring case, from the id name with slashes removed get that
	 * name as a suffix, and all are lowercased. Example: if getIdName returns "chars/hero", an
	 * animation "Run" becomes "run.charshero".
	 */
	private com.ixledex.model.writer.ModelWriterSettings write(String platform, Model model, File dir, IStreamAccessListener listener) throws IOException {
		if (model == null)
			throw new IOException();
		// Change names of all animations.
		String name = getIdName();
		name = name.replace("/", "");
		for (int i = 0; i < model.getNumAnimations(); i++) {
			Animation animation = model.getAnimation(i);
			if (!animation.name.equalsIgnoreCase(name))
				animation.name += "." + name;
			animation.name = animation.name.toLowerCase();
		}
		ModelBuildOptions platformBuild = options.getPlatformOptions(platform);
		com.ixledex.model.writer.ModelWriterSettings modelWriterSettings = repo.modelWriterSettings.clone();
		// When the repository uses an optimizer, the clone gets the best options for this model,
		// OR'ed with the repository's flags; for example 0b01 | 0b10 gives 0b11.
		if (modelWriterSettings.optimizer != null) {
			modelWriterSettings.optimizer = Optimizer.getBestOptions(model);
			int optimizeOptions = modelWriterSettings.optimizer.getOptimizations() | repo.modelWriterSettings.optimizer.getOptimizations();
			modelWriterSettings.optimizer.setOptimizations(optimizeOptions);
		}
		modelWriterSettings.setTextureWriterIgnore();
		modelWriterSettings.lzmaCompression = platformBuild.lzma;
		modelWriterSettings.stream = getModelInDir(dir);
		// Separate motion files go under the build directory plus the relative directory; null
		// keeps them out of a separate directory.
		modelWriterSettings.motionsDir = repo.writeSeparateMotions ? new Stream(dir.getAbsolutePath(), getRelDir()) : null;
		if (listener != null)
			modelWriterSettings.addStreamListener(listener);
		// For a model without meshes or children, unused skeleton attributes are kept by the
		// optimizer.
		if (model.getMeshes().isEmpty() && !model.hasChilds() && modelWriterSettings.optimizer != null)
			modelWriterSettings.optimizer.setRemoveUnusedSkeletonAttributes(false);
		repo.getModelWriter().write(model, modelWriterSettings);
		return modelWriterSettings;
	}

	/**
	 * Yields until no build, load or commit task of this asset is computing.
	 */
	private void waitForTasks() {
		while (isAsyncBuildComputing() || asyncLoad.isComputing() || (asyncCommit != null && asyncCommit.isComputing()))
			ParserUtils.yield();
	}

	private boolean isAsyncBuildComputing() {
		for (Task<Boolean> build : asyncBuilds.values())
			if (build.isComputing())
				return true;
		return false;
	}

	/**
	 * Waits for this asset's tasks and then each motion's, and only then sets the flag that unload
	 * checks before stopping the motions.
	 */
	private void stopAsync() {
		waitForTasks();
		for (MotionInRepo motion : getMotions(false))
			motion.waitForTasks();
		stopAsync = true;
		for (MotionInRepo motion : getMotions(false))
			motion.stopAsync();
	}

	@Override
	protected final void onRemoved() {
		// Stopping comes first so cleaning does not run beside active tasks; the clean of the
		// current platform then takes the removal branch in unload.
		stopAsync();
		cleanAll();
		deleteJson();
	}

	final void unreferenceAssets() {
		if (unreferenced)
			throw new IllegalStateException();
		asyncModel.release();
		unreferenced = true;
	}

	@Override
	protected Stream getJsonStream() {
		// The JSON lives in the repository JSON directory as the id plus ".modelasset.json".
		return new Stream(repo.getJsonDir().getPath(), id + ".modelasset.json");
	}

	@Override
	protected Stream runWriteJsonTask() throws IOException {
		// Takes the current fields through getters that pass false, so writing the JSON never
		// waits for a build.
		String id = getID();
		ModelReaderSettings srcModel = getSettingsRelToRepo();
		ModelOptions options = getOptions();
		boolean motionOnly = isMotionOnly(false);
		Array<TextureInRepo> textures = getTextureAssets(false);
		String[] textureIDs = new String[textures.size()];
		for (int i = 0; i < textureIDs.length; i++)
			textureIDs[i] = textures.get(i).getID();
		Array<MotionAssetInRepo> motions = getMotions(false);
		Stream[] motionHomePaths = new Stream[motions.size()];
		for (int i = 0; i < motionHomePaths.length; i++)
			motionHomePaths[i] = motions.get(i).motionRelToRepo.stream;
		ModelIO modelIO = new ModelIO(id, srcModel, options, motionOnly, textureIDs, motionHomePaths);
		return modelIO.write(repo);
	}
}
