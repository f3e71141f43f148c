/*
 * Central object of a plugin tool, owning its UI, scene, platform, worker and an InjectorManager
 * that holds modules, dispatches events and fills fields marked @Inject. doInitialize collects
 * themes from every registered module and queues one init task on the global worker. That task
 * initialises the platform, reads themes, opens the first module, reloads the UI, loads settings
 * and starts Actions. openNextModule replaces initTask with a task chained after any still
 * running, and closeCurrent tears the current module down on the GL thread.
 */
package ixledex.tool.plugin;

import ixledex.tool.api.AnswerSync;
import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.event.ModuleStateEvent;
import ixledex.tool.plugin.event.OnDestroyEvent;
import ixledex.tool.plugin.event.OnExit;
import ixledex.tool.plugin.i18n.Lang;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.service.InjectorManager;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.module.ModuleConfiguration;
import ixledex.tool.plugin.module.ModuleState;
import ixledex.tool.plugin.renderer.PluginSceneView;
import ixledex.tool.plugin.service.CursorService;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.settings.Settings;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.PluginUi;
import ixledex.tool.util.PlatformFactory;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Check;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.opengl.helper.LoaderGL;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiListener;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public final class PluginTool implements PluginToolAccessor {
	//--- Platform ---//
	public static final boolean DEV = Boolean.getBoolean("ixledex.dev");
	private static final boolean DEBUG_UI = Boolean.getBoolean("ixledex.debugui");
	public static final boolean ANDROID = GLc.android || Boolean.getBoolean("ixledex.android");

	//--- Injected modules ---//
	@Inject
	private Actions actions;

	@Inject
	private CursorService cursorService;

	@Inject
	private Hud hud;

	@Inject
	private Lang lang;

	@Inject
	private PluginLogger logger;

	@Inject
	private PluginUi pluginUi;

	@Inject
	private PluginUiResources pluginUiResources;

	@Inject
	private PluginSceneView sceneView;

	@Inject
	private Settings settings;

	//--- Merged modules ---//
	private final UI ui;
	private final Scene scene;
	private final IPlatform platform;
	private final IWorker worker;
	private final InjectorManager injectorManager;
	/**
	 * Used as a weak set: values are always null and a tool drops out once nothing else references
	 * it.
	 */
	private final WeakHashMap<PluginTool, Object> externalModules = new WeakHashMap<PluginTool, Object>();
	/**
	 * Holds the latest initialization or module-opening task; openNextModule replaces it.
	 */
	private Task<Boolean> initTask;

	//--- Getters ---//
	public Scene getScene() {
		return scene;
	}

	public IWorker getWorker() {
		return worker;
	}

	public IPlatform getPlatform() {
		return platform;
	}

	public InjectorManager getInjectorManager() {
		return injectorManager;
	}

	public Lang getLang() {
		return lang;
	}

	public PluginUi getPluginUi() {
		return pluginUi;
	}

	public PluginUiResources getPluginUiResources() {
		return pluginUiResources;
	}

	public PluginSceneView getSceneView() {
		return sceneView;
	}

	public Settings getSettings() {
		return settings;
	}

	public Hud getHud() {
		return hud;
	}

	public Actions getActions() {
		return actions;
	}

	public CursorService getCursorService() {
		return cursorService;
	}

	public PluginLogger getLogger() {
		return logger;
	}

	//--- Constructor ---//
	public PluginTool(Scene scene) {
		this.scene = scene;

		// use a single rendering context
		IxleDex.get().setMultipleRenderingContext(false);

		// The global worker is installed only when none exists, yet each tool still creates its
		// own worker below, which forceQuit stops.
		if (IxleDex.get().getWorker() == null) {
			IxleDex.get().setWorker(new WorkerDispatcher(2));
		}

		ui = new UI(new Theme(), UI.createAssets());
		platform = PlatformFactory.create();
		worker = new WorkerDispatcher(2);
		injectorManager = new InjectorManager(this);
	}

	public WeakHashMap<PluginTool, Object> getExternalModules() {
		return externalModules;
	}

	public Task getInitTask() {
		return initTask;
	}

	public final UI getUI() {
		return ui;
	}

	public final IApplication getApplication() {
		return scene.getSceneTarget().getApplication();
	}

	public final TimerSystem getTimer() {
		return scene.getTimer();
	}

	public final IInput getInput() {
		return scene.getInput();
	}

	public final SceneView getMainSceneView() {
		return scene.getSceneView();
	}

	//--- Initialize ---//
	public boolean isInitialized() {
		// Because openNextModule replaces initTask, this turns false again while a new module is
		// being opened.
		return initTask != null && initTask.isReady();
	}

	/**
	 * Step 1 for initialisation from scene, should queue an init for themes.
	 */
	public <T extends IModule> void doInitialize(Class<T> openFirst, IToolAction<T> action) {
		// Refuses to run once a module is already current.
		Check.checkState(injectorManager.currentModule() == null, "Already initialized");

		// A set means a theme named by several modules is read only once; getConfigurations throws
		// if any module lacks its annotation.
		Set<String> themes = new HashSet<String>();

		for (ModuleConfiguration conf : getConfigurations()) {
			themes.addAll(Arrays.asList(conf.themes()));
		}

		initTask = createInitTask(themes, openFirst, action);
		IxleDex.get().requestWorker().queue(initTask);
	}

	/**
	 * Step 2 for initialisation from scene, init all modules.
	 * 
	 * @param action
	 */
	private <T extends IModule> Task<Boolean> createInitTask(final Set<String> themes, final Class<T> openFirst,
			final IToolAction<T> action) {
		// Step order matters: the first module must be open before pluginUi.reload, and
		// actions.start comes last so queued actions only run once settings are loaded.
		return new Task<Boolean>(task -> {
			final IApplication app = getApplication();
			app.setTitle("Powered by Bonzai Engine: ixledex.com");

			platform.doInit(app);
			initUiInTask(themes);
			T first = openModule(openFirst);

			pluginUi.reload();
			initToolInTask();

			if (action != null) {
				action.run(first);
			}

			return true;
		});
	}

	/**
	 * Step 3, Loading the theme resources.
	 */
	private void initUiInTask(Set<String> themes) {
		// The try wraps the whole loop, so one failing theme stops the remaining ones from being
		// read; the default font load still starts afterwards.
		try {
			for (String theme : themes) {
				ThemeIO.read(new Stream(theme), ui.getAssets(), ui.getTheme());
			}
		} catch (Throwable e) {
			logger.logException(PluginLogger.LogMessage.Error, e);
		}

		ui.getTheme().asyncLoadDefaultFont();

		// soft keyboard handling is delegated to the platform
		ui.setUiListener(new UiListener() {
			@Override
			public void showKeyboard() {
				getPlatform().showSoftKeyboard();
			}

			@Override
			public void hideKeyboard() {
				getPlatform().hideSoftKeyboard();
			}
		});
	}

	private void initToolInTask() {
		settings.loadSettings();

		// A tool sharing its context does not attach its logger.
		if (!actions.isContextShared()) {
			logger.attachLogger();
		}

		actions.start();
	}

	/**
	 * Opening a new module. This will either load it as standalone, or use an
	 * external viewer.
	 * 
	 * @param tool
	 * @param action
	 */
	public <T extends IModule> void openNextModule(final Class<T> tool, final IToolAction<T> action,
			boolean tryExternal) {
		if (tryExternal) {
			// A successful external open queues nothing and leaves initTask unchanged.
			if (platform.openExternalModule(this, tool, action)) {
				return;
			}
		}

		final Task<Boolean> previous = initTask;
		initTask = new Task<Boolean>(task -> {
			T current = openModule(tool);
			dispatchEvent(new LoadUiEvent());
			pluginUi.syncMenu();
			action.run(current);

			return true;
		});
		// The module opens over the one still being opened, once that is done.
		if (previous != null && previous.isComputing()) {
			initTask.addDependency(previous);
		}
		IxleDex.get().requestWorker().queue(initTask);
	}

	/**
	 * Called by Actions when closing back to a previous module; ACTIVE is dispatched after
	 * injectorManager.closeCurrent, so it reaches the module now current.
	 */
	void closeCurrent() {
		final AnswerSync<Boolean> sync = new AnswerSync<Boolean>();

		// dispatch the destroy event in the GL thread and wait for it
		runInGLThread(gl -> {
			try {
				dispatchEvent(new OnDestroyEvent(gl));
			} finally {
				sync.onValid(true);
			}
		});

		sync.get();

		dispatchEvent(new OnExit());
		injectorManager.closeCurrent();
		dispatchEvent(new ModuleStateEvent(ModuleState.ACTIVE));
	}

	public Array<ModuleConfiguration> getConfigurations() {
		Array<ModuleConfiguration> ret = new Array<ModuleConfiguration>();

		for (Class<? extends IModule> module : injectorManager.getModules()) {
			ret.add(getConfiguration(module));
		}

		return ret;
	}

	public ModuleConfiguration getCurrentConfiguration() {
		Class<? extends IModule> module = injectorManager.currentModule().getClass();
		return getConfiguration(module);
	}

	private ModuleConfiguration getConfiguration(Class<? extends IModule> module) {
		ModuleConfiguration conf = module.getAnnotation(ModuleConfiguration.class);

		// Every module class must carry @ModuleConfiguration.
		if (conf == null) {
			throw new IllegalArgumentException("Module is missing configuration : " + module.getName());
		}

		return conf;

	}

	public void registerModule(Class<? extends IModule> tool) {
		injectorManager.registerModule(tool);
	}

	private <T extends IModule> T openModule(Class<T> tool) {
		// The outgoing module is told it is INACTIVE before the switch; the first open has nothing
		// to notify.
		if (getCurrentModule() != null) {
			dispatchEvent(new ModuleStateEvent(ModuleState.INACTIVE));
		}
		return injectorManager.openModule(tool);
	}

	/**
	 * The cast is unchecked: asking for the wrong T fails with ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IModule> T getCurrentModule() {
		return (T) injectorManager.currentModule();
	}

	@SuppressWarnings("unchecked")
	public <T extends IModule> T getPreviousModule() {
		return (T) injectorManager.previousModule();
	}

	public void inject(Object input) {
		injectorManager.inject(input);
	}

	public void initExternal(Object ext) {
		injectorManager.initExternal(ext);
	}

	/**
	 * Synchronized, so events from different threads are dispatched one at a time per tool.
	 */
	public synchronized void dispatchEvent(IEvent event) {
		injectorManager.dispatchEvent(event, null);
	}

	public synchronized void dispatchEvent(IEvent event, Runnable onEnd) {
		injectorManager.dispatchEvent(event, onEnd);
	}

	public void registerExternalModule(PluginTool plugged) {
		// Registering itself would make closeExternalModules force-quit this tool.
		if (this == plugged) {
			throw new IllegalArgumentException("Cannot register self");
		}
		externalModules.put(plugged, null);
	}

	public void closeExternalModules() {
		// Each external tool is fully force-quit before the set is cleared.
		for (PluginTool module : externalModules.keySet()) {
			module.getActions().forceQuit();
		}
		externalModules.clear();
	}

	public IGLApi getCurrentGLApi() {
		return sceneView.getCurrentGLApi();
	}

	public void runInGLThread(GLAction action) {
		sceneView.runInGLThread(action);
	}

	public void loadInGLThread(IGLApi api, GLAction action) {
		staticLoadInGLThread(api, action);
	}

	/**
	 * Static so code without a PluginTool can still load in a GL context.
	 */
	public static void staticLoadInGLThread(IGLApi api, GLAction action) {
		LoaderGL.loadInGLContext(api, action);
	}

	@Override
	public PluginTool getTool() {
		return this;
	}

}
