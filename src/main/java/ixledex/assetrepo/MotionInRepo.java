/*
 * Common base for motions in the asset repository, handling their built files, in-memory loading
 * and export. Subclasses supply the load task, the build tasks and their waits, and must call
 * initAsyncMotion once their load task exists. That call registers an AsyncMotion in the repo's
 * motion table under this id. Loading reads the built file for a platform. Cleaning deletes that
 * file, resets the build, and unloads the motion when the platform is the current one.
 */
package ixledex.assetrepo;

import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;

import java.io.File;

/**
 * Base class of {@link MotionAssetInRepo} and {@link MotionRetargetInRepo}. This represents a
 * {@link Motion} in the asset repository.
 */
public abstract class MotionInRepo extends AssetInRepo {
	private AsyncMotion asyncMotion;
	/**
	 * Holds the motion's repo-relative stream, which is used both for the id and for locating the
	 * file under each platform's build directory.
	 */
	final ReaderSettings motionRelToRepo;

	public AsyncMotion getAsyncMotion() {
		return asyncMotion;
	}

	protected MotionInRepo(AssetRepository repo, ReaderSettings motionRelToRepo) {
		super(repo, AssetRepository.toPathId(motionRelToRepo.stream.getPath()), false);

		this.motionRelToRepo = motionRelToRepo;
	}

	final void initAsyncMotion() {
		// Must run exactly once, and only after the subclass has created its load task.
		if (asyncMotion != null || getAsyncLoad() == null)
			throw new IllegalStateException();

		// Any earlier entry with this id is replaced; a motion it had already loaded is carried
		// over, so re-registering does not force a reload.
		final AsyncMotion existingAsyncMotion = repo.assets.motions.remove(getID());

		asyncMotion = new AsyncMotion(repo.assets, id, getAsyncLoad());

		if (existingAsyncMotion != null) {
			final Motion loadedMotion = existingAsyncMotion.getIfLoaded();

			if (loadedMotion != null)
				asyncMotion.set(loadedMotion);
		}

		repo.assets.motions.add(motionRelToRepo, asyncMotion);
	}

	final Stream getMotionInBuild(String platform) {
		return repo.accessAssetInBuild(repo.getPlatformBuildDir(platform), motionRelToRepo.stream);
	}

	/**
	 * Cleans this motion for all the supported platforms.
	 */
	public final void cleanAll() {
		for (String platform : repo.getPlatforms())
			clean(platform);
	}

	final void clean(String platform) {
		clean(platform, true);
	}

	/**
	 * Without resetBuild for the build task itself: a computing task that is reset runs again, so
	 * a failing build would run without end.
	 */
	final void clean(String platform, boolean resetBuild) {
		FileUtils.delete(getMotionInBuild(platform));
		if (resetBuild)
			getAsyncBuild(platform).reset();

		AssetRepository.logClean(this, platform);

		// Only the current platform's motion can be in memory, so other platforms need only the
		// file deletion and build reset.
		if (!repo.isCurrentPlatform(platform))
			return;

		unload();
	}

	/**
	 * Up-to-date list of all dependencies of this motion. Allocates at every call.
	 */
	public final Array<MotionRetargetInRepo> getDependencies() {
		final Array<MotionRetargetInRepo> dependencies = new Array<MotionRetargetInRepo>();

		for (MotionRetargetInRepo cur : repo.getMotionRetargetsInternal())
			if (cur.getMotionInRepo() == this)
				dependencies.add(cur);

		return dependencies;
	}

	/**
	 * @see {@link #getAsyncMotion()}.
	 */
	public final Motion loadAsync() {
		return asyncMotion.get();
	}

	/**
	 * @return True if the motion is loaded.
	 */
	final boolean isLoaded() {
		return getAsyncMotion().getIfLoaded() != null;
	}

	final Motion load(String platform) throws Throwable {
		checkAsync();

		// Decodes the built file with the repository's motion key and tags the result with this
		// asset's id before notifying the repo of the load.
		final ReaderSettings motionReaderSettings = new ReaderSettings(getMotionInBuild(platform));
		motionReaderSettings.key = repo.motionWriterSettings.key;
		motionReaderSettings.id = getID();
		final Motion motion = new JafReader().read(motionReaderSettings);

		repo.onMotionLoad(this, platform);

		return motion;
	}

	final void unload() {
		// The stopAsync flag, set by stopAsync(), marks removal; in that case the entry is also
		// dropped from the repo's motion table.
		final boolean isAsyncMotionRemoved = stopAsync;

		if (isAsyncMotionRemoved)
			repo.assets.motions.remove(getID());

		getAsyncLoad().reset();
		final Motion wasMotion = asyncMotion.set(null);

		// Listeners are told only when the asset was removed or a loaded motion was actually
		// dropped.
		if (isAsyncMotionRemoved || wasMotion != null)
			repo.notifyMotionSync(this, null, IAssetListener.SyncEvent.refresh);
	}

	final AssetExport exportAsync(File relDir, String platform) {
		checkAsync();

		final AssetExport assetExport = new AssetExport();

		// Copies the built file into relDir plus this asset's relative directory and records it on
		// the export. On failure the exception is stored and rethrown, and asyncEnded is set in
		// every case so callers polling the export see it finish.
		final Task<Boolean> exportAssetTask = new Task<Boolean>(task -> {
			boolean result = true;

			final File exportDir = new File(relDir, getRelDir());
			FileUtils.mkdirs(exportDir);

			try {
				final File exportedMotionFile = getMotionInBuild(platform).copyTo(exportDir, false);
				assetExport.motions.add(new Stream(exportedMotionFile.getAbsolutePath()));
			}
			catch (Throwable t) {
				assetExport.exception = t;
				throw t;
			}
			finally {
				assetExport.asyncEnded = true;
			}

			return result;
		});

		// Tied to the build before queueing, so the copy runs against a finished build.
		dependsOnBuild(exportAssetTask);

		assetExport.asyncTask = exportAssetTask;
		repo.queueTask(exportAssetTask, false, false);
		return assetExport;
	}

	final void stopAsync() {
		// Pending tasks are waited out first, so none of them still runs once the flag is set.
		waitForTasks();
		stopAsync = true;
	}

	protected abstract boolean waitForBuild();

	protected abstract Task<Motion> getAsyncLoad();

	protected abstract void waitForTasks();
	protected abstract void forceRebuild(String platform);
	public abstract boolean isBuilded(String platform);
	public abstract boolean isImported();
}
