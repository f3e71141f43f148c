/*
 * Represents a motion produced by retargeting another motion, referenced by id, onto the skeleton
 * of a seed model, using a retarget info and per-platform options. Each platform has its own build
 * task, which rebuilds only when the output file's timestamp differs from the newest of its
 * inputs. Those inputs are the seed model's build, the source motion's build and this asset's
 * JSON. syncTasks wires each build task after the load tasks of both referenced assets. Changes to
 * references, options or the retarget info rewrite the JSON and clean the affected builds, so that
 * the next build picks them up.
 */
package ixledex.assetrepo;

import ixledex.assetrepo.io.MotionRetargetIO;
import ixledex.assetrepo.motion.MotionRetargetBuildOptions;
import ixledex.assetrepo.motion.MotionRetargetOptions;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.tool.io.TimestampUtil;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Represents a retargeted motion in the asset repository.
 */
public final class MotionRetargetInRepo extends MotionInRepo {
	/**
	 * These are held as ids rather than objects and resolved through the repo on each use, so they
	 * survive renames, moves and missing assets.
	 */
	private String modelInRepoID, motionInRepoID;
	private String retargetInfoID;
	private MotionRetargetOptions options;
	/**
	 * Keyed by platform name, with one entry per platform known to the repo at construction.
	 */
	private final HashMap<String, Task<Boolean>> asyncBuilds;
	private final Task<Motion> asyncLoad;

	public String getModelInRepoID() {
		return modelInRepoID;
	}

	public String getMotionInRepoID() {
		return motionInRepoID;
	}

	public String getRetargetInfoID() {
		return retargetInfoID;
	}

	@Override
	protected Task<Motion> getAsyncLoad() {
		return asyncLoad;
	}

	MotionRetargetInRepo(AssetRepository repo, String id, String modelInRepoID, String motionInRepoID, String retargetInfoID, MotionRetargetOptions options) {
		// The built motion lives at the id plus ".jaf", relative to each platform's build
		// directory.
		super(repo, new ReaderSettings(new Stream(id + ".jaf")));

		if (options == null)
			throw new IllegalArgumentException();

		asyncBuilds = new HashMap<String, Task<Boolean>>();

		for (final String cur : repo.getPlatforms()) {
			final String platform = cur;

			// Because the task skips work when the output is already up to date, queueing it
			// repeatedly is cheap.
			asyncBuilds.put(platform, new Task<Boolean>(task -> {
					if (!isBuilded(platform))
						rebuild(platform);

					return true;
				}
			));
		}

		asyncLoad = new Task<Motion>(task -> load(repo.getCurrentPlatform()));

		// The load is tied to the build before initAsyncMotion registers it, which requires
		// asyncLoad to be set.
		dependsOnBuild(asyncLoad);

		initAsyncMotion();

		this.modelInRepoID = modelInRepoID;
		this.motionInRepoID = motionInRepoID;
		this.retargetInfoID = retargetInfoID;
		this.options = options;

		// Runs last, once the ids and options that the JSON serializes have been assigned.
		initJson();
	}

	/**
	 * @return The up-to-date retarget options.
	 */
	public final MotionRetargetOptions getOptions() {
		return options;
	}

	/**
	 * To be called each time {@link MotionRetargetOptions} of this retarget motion has changed.
	 * @param buildedPlatforms Platforms to clean.
	 */
	public final void onOptionsChanged(Array<String> buildedPlatforms) {
		writeJson();

		// A reload is needed only if the current platform is among those cleaned and the motion
		// was loaded or loading. For example, with [current, other] and a loaded motion, both
		// platforms are cleaned, then the motion is unloaded and loaded again with the new
		// options.
		final boolean asyncMotionChanged = getAsyncMotion().isLoaded() || getAsyncMotion().isLoading();
		boolean motionChanged = false;

		for (final String platform : buildedPlatforms) {
			if (repo.isCurrentPlatform(platform))
				motionChanged |= asyncMotionChanged;

			clean(platform);
		}

		if (motionChanged) {
			unload();
			loadAsync();
		}
	}

	public final void set(ModelInRepo seed, MotionInRepo overwriter, String retargetInfoID, MotionRetargetOptions options) {
		this.modelInRepoID = seed.getID();
		this.motionInRepoID = overwriter.getID();
		this.retargetInfoID = retargetInfoID;
		this.options = options;

		// The JSON is written before cleaning, so the rebuild's timestamp check sees the new JSON.
		writeJson();

		cleanAll();
	}

	final void onAssetMove(String movedAssetId, Array<String> descAssetIDs, String newDirId, String movedDirId) {
		boolean seedModelChanged = false;

		// The seed model is matched only against the moved asset itself, while the source motion
		// is searched among the descendant ids. For example, with "chars/hero", moved directory
		// "chars" and new directory "npc", the id becomes "npc/hero".
		if (modelInRepoID.equals(movedAssetId)) {
			modelInRepoID = movedAssetId.replaceFirst(movedDirId, newDirId);
			seedModelChanged = true;
		}

		boolean overwriterMotionChanged = false;

		for (final String descAssetID : descAssetIDs) {
			if (motionInRepoID.equals(descAssetID)) {
				motionInRepoID = descAssetID.replaceFirst(movedDirId, newDirId);
				overwriterMotionChanged = true;
				break;
			}
		}

		if (seedModelChanged || overwriterMotionChanged) {
			writeJson();
			// Passing null rewires the build dependencies to the new ids without starting any
			// loads.
			syncTasks(null);
		}
	}

	final void onRetargetInfoRename(String newId, String oldId) {
		if (retargetInfoID.equals(oldId)) {
			retargetInfoID = newId;
			writeJson();
		}
	}

	final void onRetargetInfoChanged(String retargetInfoID) {
		if (this.retargetInfoID.equals(retargetInfoID))
			cleanAll();
	}

	/**
	 * For every platform, the build task's old dependencies are dropped and it is made to wait on
	 * both inputs' load tasks. Only the platform named by preserveTaskDep also has both inputs
	 * loaded right away.
	 */
	private void syncTasks(String preserveTaskDep) {
		final ModelInRepo modelInRepo = getModelInRepo();
		final MotionInRepo motionInRepo = getMotionInRepo();

		for (final String platform : repo.getPlatforms()) {
			final boolean preserve = platform.equals(preserveTaskDep);

			final Task<?> buildTask = getAsyncBuild(platform);
			buildTask.removeDependencies();

			// 'modelInRepo' or 'motionInRepo' may not be found and be null.
			if (modelInRepo != null) {
				modelInRepo.dependsOnBuild(buildTask);
				buildTask.addDependency(modelInRepo.getAsyncLoad());

				if (preserve)
					modelInRepo.loadAsync();
			}

			if (motionInRepo != null) {
				motionInRepo.dependsOnBuild(buildTask);
				buildTask.addDependency(motionInRepo.getAsyncLoad());

				if (preserve)
					motionInRepo.loadAsync();
			}
		}
	}

	final void unreferenceAssets() {
		// Nothing to do.
	}

	public final ModelInRepo getModelInRepo() {
		return repo.findModel(modelInRepoID);
	}

	public final MotionInRepo getMotionInRepo() {
		return repo.findMotion(motionInRepoID);
	}

	public final RetargetInfo getRetargetInfo() {
		return repo.findRetargetInfo(retargetInfoID);
	}

	@Override
	public final void forceRebuild(String platform) {
		AssetRepository.logForceRebuild(this, platform);

		checkAsync();
		// clean resets this platform's build task before the dependencies are rewired and the task
		// is queued.
		clean(platform);
		syncTasks(platform);
		repo.queueTask(getAsyncBuild(platform), true, false);
	}

	private void rebuild(String platform) throws IOException {
		checkAsync();
		// The build is not reset, because this runs inside the build task itself.
		clean(platform, false);

		// getSync blocks until the seed model is loaded, and retargeting needs its skeleton.
		final Model seedModel = getModelInRepo().getAsyncModel().getSync();

		if (seedModel.skeleton == null)
			throw new IllegalStateException();

		final Motion overwriterMotion = getMotionInRepo().getAsyncMotion().getSync();
		final RetargetInfo retargetInfo = getRetargetInfo();
		// The timestamp is taken before writing and then stamped onto the output, so isBuilded
		// finds them equal afterwards.
		final long maxTimestamp = getTimestamp(platform);

		// The instance supplies a working model copy; it is destroyed in the finally block even if
		// retargeting or writing throws.
		final ModelInstance seedModelInstance = new ModelInstance(getID());
		seedModelInstance.instanciate(new AsyncModel(seedModel));

		try {
			final Model seedModelCpy = seedModelInstance.getInternalModelIfLoaded();

			// Work on a duplicate of the skeleton so the loaded model's skeleton stays unchanged.
			seedModelCpy.skeleton = seedModelCpy.skeleton.duplicate();

			// Remove all motions from the duplicated skeleton.
			while (seedModelCpy.skeleton.getNumMotions() > 0)
				seedModelCpy.skeleton.removeMotion(seedModelCpy.skeleton.getMotion(0));

			// The retarget info supplies the joint-name mapping and the set of joints that keep
			// their bind pose.
			final TreeMap<String, String> modelToMotion = retargetInfo.getModelToMotion();

			final TreeSet<String> scaleBypass = retargetInfo.getKeepBindPose();

			final Motion retargetedOverwriterMotionCpy = seedModelCpy.skeleton.retarget(
				seedModelCpy, overwriterMotion, overwriterMotion.jointMotion, modelToMotion,
				scaleBypass, options.isIgnoreFirstFrame(), retargetInfo.isReorientLastJoint(),
				true, getID());

			final MotionRetargetBuildOptions platformOptions = getOptions().getPlatformOptions(platform);

			// The shared writer settings are cloned so that the per-platform compression and
			// output stream do not leak into them.
			final WriterSettings writerSettings = repo.motionWriterSettings.clone();
			writerSettings.lzmaCompression = platformOptions.lzma;
			writerSettings.stream = getMotionInBuild(platform);

			repo.getMotionWriter().write(retargetedOverwriterMotionCpy, writerSettings);
			TimestampUtil.setTimestamp(writerSettings.stream, maxTimestamp);
		}
		finally {
			seedModelInstance.destroyAsync();
		}

		AssetRepository.logBuild(this, platform);
	}

	@Override
	public boolean isBuilded(String platform) {
		// A file stamped 250 counts as built when the inputs' maximum is 250. If the JSON is later
		// rewritten at 300, the maximum becomes 300 and the file is stale.
		final File retargetMotionFile = new File(getMotionInBuild(platform).getPath());
		if (!retargetMotionFile.exists())
			return false;

		final long fileTimestamp = TimestampUtil.timestampOf(retargetMotionFile);
		return fileTimestamp == getTimestamp(platform);
	}

	private long getTimestamp(String platform) {
		// Any pending JSON write is awaited first so that its timestamp is included.
		waitWriteJson();

		final long maxTimestamp = TimestampUtil.maxTimestampOf(
				getModelInRepo().getModelInBuild(platform),
				getMotionInRepo().getMotionInBuild(platform),
				getJsonStream());

		return maxTimestamp;
	}

	@Override
	protected final Task<?> getAsyncBuild(String platform) {
		return asyncBuilds.get(platform);
	}

	@Override
	protected final boolean waitForBuild() {
		final String platform = repo.getCurrentPlatform();
		final Task<?> buildTask = getAsyncBuild(platform);

		// If the build task is idle and the output is stale, a rebuild is queued before waiting.
		// The wait gives up after Shared's build timeout and then returns false.
		if (!buildTask.isComputing())
			if (!isBuilded(platform))
				forceRebuild(platform);

		return Shared.waitForTaskBuild(buildTask);
	}

	@Override
	protected final void waitForTasks() {
		// Waits until no platform's build task and no load task is computing.
		while (isAsyncBuildComputing() || asyncLoad.isComputing())
			ParserUtils.yield();
	}

	private boolean isAsyncBuildComputing() {
		for (final Task<Boolean> curBuild : asyncBuilds.values())
			if (curBuild.isComputing())
				return true;

		return false;
	}

	@Override
	protected final void onRemoved() {
		stopAsync();
		cleanAll();
		deleteJson();
	}

	@Override
	protected Stream getJsonStream() {
		// The JSON lives in the repo's JSON directory, named after the id.
		return new Stream(repo.getJsonDir().getPath(), id + ".motionretargetasset.json");
	}

	@Override
	protected Stream runWriteJsonTask() throws IOException {
		return new MotionRetargetIO(getID(), getModelInRepoID(), getMotionInRepoID(), getRetargetInfoID(), getOptions()).write(repo);
	}

	@Override
	public final boolean isImported() {
		return false;
	}
}
