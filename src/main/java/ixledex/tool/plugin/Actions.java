/*
 * Routes escape, quit and close requests for a PluginTool and runs its actions on a worker queue
 * that stays paused until start(). forceQuit shuts down in order: it saves settings, dispatches
 * OnExit, then destroys the scene view on the GL thread and waits for that. After that it quits
 * the platform app, stops the tool's own worker and stops the action queue.
 */
package ixledex.tool.plugin;

import ixledex.tool.api.AnswerSync;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.event.OnExit;
import ixledex.tool.plugin.event.SelectModelCallbackEvent;
import ixledex.tool.plugin.event.SelectTextureCallbackEvent;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.settings.Settings;
import ixledex.tool.plugin.settings.SettingsIO;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.texture.Texture;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;

public class Actions {
	private final WorkerQueue actionQueue = new WorkerQueue("actions-queue");
	private final TaskQueue<Boolean> loadingQueue = new TaskQueue<Boolean>();
	private final PluginTool tool;

	private boolean disposeOnClose, contextShared;

	public Actions(PluginTool tool) {
		this.tool = tool;
	}

	public boolean isDisposeOnClose() {
		return disposeOnClose;
	}

	public void setDisposeOnClose(boolean disposeOnClose) {
		this.disposeOnClose = disposeOnClose;
	}

	public boolean isContextShared() {
		return contextShared;
	}

	public void setContextShared(boolean contextShared) {
		this.contextShared = contextShared;
	}

	/**
	 * Pausing here means tasks queued before start() wait; PluginTool calls start() only after
	 * settings are loaded in its init task.
	 */
	@PostConstruct
	private void postConstruct() {
		actionQueue.pause(true);

	}

	public final void start() {
		actionQueue.pause(false);
	}

	/**
	 * Hides the console first, then lets the current module consume the key, and only then falls
	 * back to quitting; true means the key was handled.
	 */
	public boolean onEscape() {
		if (tool.getPluginUi().isConsoleVisible()) {
			tool.getPluginUi().setConsoleVisible(false);
			return true;
		}

		IModule current = tool.getCurrentModule();

		if (current != null) {
			if (current.onEscape()) {
				return true;
			}
		}

		return onQuit();
	}

	/**
	 * With a previous module to return to, this closes the current one; otherwise forceQuit runs
	 * only from the quit dialog's answer. It always reports the key as handled.
	 */
	public boolean onQuit() {
		if (tool.getPreviousModule() != null) {
			doClose();
		} else {

			tool.getHud().askDialog(Dialog.quit, v -> forceQuit());
		}

		return true;
	}

	public void forceQuit() {
		saveSettings();

		tool.dispatchEvent(new OnExit());

		// Blocks this thread until the GL thread finishes; the finally releases the sync even if
		// destroy throws, so get() cannot wait forever.
		final AnswerSync<Boolean> sync = new AnswerSync<Boolean>();

		tool.runInGLThread(gl -> {
			try {
				tool.getSceneView().destroy(gl);
			} finally {
				sync.onValid(true);
			}
		});

		sync.get();

		// The platform receives the opposite of disposeOnClose as its active flag.
		tool.getPlatform().doQuit(tool.getApplication(), !disposeOnClose);

		IWorker worker = tool.getWorker();
		// The global IxleDex worker is left running; only a worker this tool created itself is
		// stopped.
		if (worker != IxleDex.get().getWorker()) {
			worker.stop();
		}

		actionQueue.stop();
	}

	private void doClose() {
		tool.closeCurrent();
	}

	private void saveSettings() {
		Settings settings = tool.getSettings();
		settings.syncWithGui();

		Stream out = new Stream(Settings.DEFAULT_FILE.getAbsolutePath());
		// Write failures are logged, not rethrown, so forceQuit still completes.
		try {
			new SettingsIO(settings).write(out.openOut(), ModelLibraryIO.streamToFormat(out));
		} catch (Throwable e) {
			tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
		}
	}

	public final void queueAction(Task<Boolean> task) {
		// A task already computing is invalidated instead of being queued a second time.
		if (task.isComputing()) {
			task.invalidate();
			return;
		}

		actionQueue.queue(task);
	}

	public void queueLoading(Task task) {
		// Loading tasks execute through the action queue, so they also wait for start().
		loadingQueue.queue(task, actionQueue);
	}

	public final boolean isLoading() {
		return loadingQueue.isComputing();
	}

	public void selectTexture(IAnswer<Texture> answer, AssetManager manager) {
		// Selection is handed to event listeners, which receive the answer callback and asset
		// manager.
		tool.dispatchEvent(new SelectTextureCallbackEvent(answer, manager));
	}

	public void selectModel(IAnswer<AsyncModel> answer, AssetManager manager) {
		tool.dispatchEvent(new SelectModelCallbackEvent(answer, manager));
	}
}
