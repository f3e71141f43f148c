/*
 * Draws the plugin tool's frame on the GL thread and keeps GL capability flags for other code to
 * read. init records shader and fixed pipeline support, chooses the clear color from the target's
 * opacity and enables depth testing. Each render runs queued GL actions and pending texture loads
 * and clears the buffers. It then shows loading progress until the tool is initialized, and after
 * that draws the current module followed by the plugin UI. onContextLost sends an event, notifies
 * the assets and sets listener registration and the clear-color upload to run again.
 */
package ixledex.tool.plugin.renderer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnContextLostEvent;
import ixledex.tool.plugin.event.OnDestroyEvent;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.renderer.loading.LoadingProgress;

import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.AsyncGL;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.TimerSystem;

/**
 * Implementation of SceneView for plugin. Provides initialization for
 * {@link PluginTool}, processes asynchronous instructions and general rendering.
 */
public class PluginSceneView implements ISceneViewRenderable, IDestroyable {
	private final AsyncGL asyncGL = new AsyncGL();
	private final PluginTool tool;
	/**
	 * onContextLost sets this again, so the next initialized frame registers the UI listeners on
	 * the target component once more.
	 */
	private volatile boolean requestInit = true;
	/**
	 * When set, the next render sends clearColor to GL. setClearColor alone does not do this, so
	 * call flushClearColor after it.
	 */
	private boolean flushClearColor = true;
	private boolean glslSupported = true;
	private boolean fixedPipelineSupported = true;
	private final Color4 clearColor = new Color4();
	private final LoadingProgress loadingProgress = new LoadingProgress(true, false);
	/**
	 * Set only while the module and the plugin UI render, so code they call can reach the GL API;
	 * null at all other times.
	 */
	private volatile IGLApi currentGLApi;

	public IGLApi getCurrentGLApi() {
		return currentGLApi;
	}

	public boolean isGlslSupported() {
		return glslSupported;
	}

	public boolean isFixedPipelineSupported() {
		return fixedPipelineSupported;
	}

	public PluginSceneView(PluginTool application) {
		this.tool = application;
	}
	
	@PostConstruct
	private void postConstruct() {
		loadingProgress.setIsLoading(() -> !tool.isInitialized());
	}

	public void init(IGLApi gl) {
		IGL api = gl.getGL();
		final DisplayCapabilities displayCapabilities = gl.getSceneTarget().getCapabilities();
		
		this.glslSupported = api.isSupported(GLApiExt.shader);
		this.fixedPipelineSupported = api.isSupported(GLApiExt.fixedPipeline);

		// If there is no capabilities object the target counts as opaque and gets dark grey; a
		// non-opaque target gets transparent.
		if((displayCapabilities == null || displayCapabilities.isOpaque()))
			Color4b.DARK_GREY.get(clearColor);
		else
			Color4b.TRANSPARENT.get(clearColor);

		api.glClearDepth(1.0);
		api.glDepthFunc(IGL.GL_LEQUAL);
		api.glEnable(IGL.GL_DEPTH_TEST);
	}

	public void setClearColor(Color4 color) {
		clearColor.set(color);
	}
	
	public void flushClearColor() {
		flushClearColor = true;
	}

	@Override
	public void render(IGLApi gl, SceneView sceneView) {
		IGL api = gl.getGL();
		final TimerSystem timer = tool.getTimer();
		UI ui = tool.getUI();

		tool.getCursorService().update();
		// GL actions queued by runInGLThread and pending texture loads run before the clear, so
		// they also run while the loading screen shows.
		asyncGL.update(gl);
		processAsyncLoading(gl);
		
		sceneView.getView().setViewport(api);
		
		if(flushClearColor) {
			flushClearColor = false;
			api.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
		}
		api.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT

		// Until the tool is initialized, the frame shows only loading progress and skips listener
		// registration, the module and the UI.
		if(!tool.isInitialized()) {
			loadingProgress.update(timer);
			loadingProgress.render(gl, sceneView.getViewport(), ui);
			return;
		}

		/*-[ Initialization ]------------------------------------------------*/
		
		if(requestInit) {
			requestInit = false;
			ui.registerListeners(tool.getApplication().getSceneTarget().getComponent());
		}
		
		currentGLApi = gl;
		try {
			/*-[ Module rendering ]-------------------------------------------*/
	
			IModule module = tool.getCurrentModule();
			if(module != null) {
				module.render(gl, sceneView);
			}
			
			/*-[ Tool rendering ]---------------------------------------------*/
			
			tool.getPluginUi().render(gl, sceneView);
		} finally {
			currentGLApi = null;
		}

	}

	private void processAsyncLoading(IGLApi gl) {
		AssetManager assets = tool.getUI().getAssets();
		
		if(assets.textures.hasPendingLoading())
			tool.loadInGLThread(gl, assets.textures::load);
	}

	public void reshape(IGLApi gl) {
		SceneView sceneView = tool.getMainSceneView();
		// Width over height of the main scene view's viewport, for example 1920 by 1080 gives
		// about 1.78.
		float ratio = sceneView.getViewport().width / (float)sceneView.getViewport().height;
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}

	public void onContextLost(IGLApi gl) {
		tool.dispatchEvent(new OnContextLostEvent(gl));
		tool.getUI().getAssets().onContextLost();
		requestInit = true;
		flushClearColor = true;
	}

	@Override
	public void destroy(IGLApi gl) {
		tool.dispatchEvent(new OnDestroyEvent(gl));
	}

	public void runInGLThread(GLAction action) {
		asyncGL.runInGLContext(action);
	}
}
