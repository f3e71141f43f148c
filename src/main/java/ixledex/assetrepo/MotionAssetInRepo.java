/*
 * Represents an imported motion that is stored inside a model's build, so it has no build step or
 * JSON of its own. Building, rebuilding, build checks and build waits are all delegated to the
 * owning ModelInRepo. Only loading is handled here: a load task reads the motion from the current
 * platform's build and is tied to the model's build. Removal waits for the load, cleans the built
 * files on every platform, then deletes the JSON.
 */
package ixledex.assetrepo;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.threading.Task;
import com.ixledex.util.ReaderSettings;

/**
 * Motion in repo API that is imported from a model.
 */
public final class MotionAssetInRepo extends MotionInRepo {
	private final ModelInRepo modelInRepo;
	private final Task<Motion> asyncLoad;

	public ModelInRepo getModelInRepo() {
		return modelInRepo;
	}

	@Override
	protected Task<Motion> getAsyncLoad() {
		return asyncLoad;
	}

	public MotionAssetInRepo(ModelInRepo modelInRepo, Stream motionInBuild) {
		// The given stream is the motion's location in the build, and the base class derives this
		// asset's id from its path.
		super(modelInRepo.repo, new ReaderSettings(motionInBuild));

		this.modelInRepo = modelInRepo;

		// The platform is read when the task runs, not when it is created.
		asyncLoad = new Task<Motion>(task -> load(repo.getCurrentPlatform()));

		// asyncLoad must be assigned before initAsyncMotion, which throws IllegalStateException
		// while getAsyncLoad() returns null.
		modelInRepo.dependsOnBuild(asyncLoad);
		initAsyncMotion();
	}

	@Override
	public final void forceRebuild(String platform) {
		modelInRepo.forceRebuild(platform);
	}

	@Override
	protected final boolean waitForBuild() {
		return modelInRepo.waitForBuild();
	}

	@Override
	protected final Task<?> getAsyncBuild(String platform) {
		return modelInRepo.getAsyncBuild(platform);
	}

	@Override
	public boolean isBuilded(String platform) {
		return modelInRepo.isBuilded(platform);
	}

	@Override
	protected final void waitForTasks() {
		// Only the load task is polled, because the build tasks belong to the model.
		while (asyncLoad.isComputing())
			ParserUtils.yield();
	}

	final void unreferenceAssets() {
		// Nothing to do.
	}

	@Override
	protected final void onRemoved() {
		stopAsync();
		cleanAll();
		deleteJson();
	}

	@Override
	protected Stream runWriteJsonTask() {
		// An imported motion has no JSON to write, and getJsonStream returns null for the same
		// reason.
		throw new IllegalStateException();
	}

	@Override
	protected Stream getJsonStream() {
		return null;
	}

	@Override
	public final boolean isImported() {
		return true;
	}
}
