/*
 * Renders the world editor scene setup and manages the GL side of editor assets. After injection
 * it sets the clear color and registers itself as an asset listener. On each frame it first
 * processes pending shader and texture work for both the module and UI asset managers, then
 * applies the view projection. Context loss is passed on to the project assets, the levels and the
 * UI assets. The teardown methods queue GL resource destruction on the tool's GL thread.
 */
package ixledex.editor.gl;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnContextLostEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Color4;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.util.Array;

public class WorldEditorRenderer implements ISceneViewRenderable, Notifier.IAssetListener {

	private static final Color4 CLEAR_COLOR = new Color4(0.3f, 0.3f, 0.3f, 1f);

	private final PluginTool tool;
	private final WorldEditorModule worldEditorModule;
	private final ScreenController screenController;
	private final Editor editor;

	public WorldEditorRenderer(PluginTool tool, WorldEditorModule worldEditorModule, ScreenController screenController,
			Editor editor) {
		super();
		this.tool = tool;
		this.worldEditorModule = worldEditorModule;
		this.screenController = screenController;
		this.editor = editor;
	}

	@PostConstruct
	private void postConstruct() {

		tool.getSceneView().setClearColor(CLEAR_COLOR);
		worldEditorModule.getNotifier().addAssetListener(this);
	}

	@EventListener(OnContextLostEvent.class)
	public void onContextLost() {

		Project project = worldEditorModule.getProject();
		if (project != null) {
			AssetManager assets = project.getAssetRepository().getAssetManager();
			assets.onContextLost();

			Level level = worldEditorModule.getLevel();
			if (level != null) {
				level.onContextLost();
			}
			Level simulation = worldEditorModule.getEditLevel();
			// The edit level can be the same object as the level, and this check keeps that object
			// from being notified twice.
			if (simulation != null && simulation != level) {
				simulation.onContextLost();
			}
		}
		tool.getUI().getAssets().onContextLost();
	}

	@Override
	public void render(IGLApi api, SceneView view) {

		// Asset loading runs before the projection is applied, so work queued this frame starts
		// before drawing.
		processAsyncLoading(api);

		IInput input = tool.getInput();
		// The soft menu is reset when button 2 is released or clicked at least once.
		if (input.isButtonReleased(2) || input.isButtonClicked(2) > 0) {
			editor.resetSoftMenu();
		}

		IGL gl = api.getGL();
		view.getView().setProjection(gl);
	}

	private void processAsyncLoading(final IGLApi api) {

		// Only the module asset manager sends shader add notifications; the UI manager loads
		// silently.
		processAsyncAssetLoading(api, worldEditorModule.getAssets(), true);
		processAsyncAssetLoading(api, tool.getUI().getAssets(), false);
	}

	private void processAsyncAssetLoading(final IGLApi api, final AssetManager assets, final boolean addNotify) {

		// A manager that is null is skipped.
		if (assets == null) {
			return;
		}

		final IGL gl = api.getGL();
		if (assets.shaders.hasUnreferencedShaders()) {
			// Shaders that are no longer referenced are destroyed before any new loading is
			// queued.
			assets.shaders.destroyUnreferenced(api);
		}

		if (assets.textures.hasPendingLoading()) {
			tool.loadInGLThread(api, assets.textures::load);
		}

		if (assets.shaders.hasPendingLoading()) {

			// The shader list is captured before the load is queued, so it can be compared with
			// the list read after loading.
			final Array<AssetNode<Shader>> shaders = worldEditorModule.getShaders();

			tool.loadInGLThread(api, (pi) -> {
				// The expected count passed to the shader load is 1 when the fixed pipeline is
				// supported and -1 otherwise.
				int expectedCount = gl.isSupported(GLApiExt.fixedPipeline) ? 1 : -1;
				int count = assets.shaders.load(api, expectedCount);

				if (addNotify && count > 0) {
					Array<AssetNode<Shader>> assetNodes = worldEditorModule.getShaders();
					// Nodes that were already in the earlier list are removed, and the nodes left
					// over are announced with add events.
					assetNodes.removeAll(shaders);
					for (AssetNode<Shader> assetNode : assetNodes) {
						worldEditorModule.getNotifier().syncShader(assetNode, null, IAssetListener.SyncEvent.add);
					}
				}
			});
		}
	}

	@Override
	public void onModelUpdate(ModelInRepo model, ModelInRepo changes, IAssetListener.SyncEvent event) {

		// Only refresh events reload game objects for the model; every other event is ignored.
		switch (event) {
		case refresh:
			worldEditorModule.getActions().reloadGameObjectForModel(model);
			break;
		default:
			break;
		}
	}

	/**
	 * Destroys the specified project and sets the answer as valid (null) as soon as
	 * the project was destroyed
	 * 
	 * @param project The project to destroy
	 * @param answer  Can't be NULL
	 */
	public final void destroyProjectForClose(Project project, IAnswer<Void> answer) {

		AssetRepository assetRepository = project.getAssetRepository();
		AssetManager assets = assetRepository.getAssetManager();

		// The level is read on the calling thread before the task is queued, so the task destroys
		// that level even if the module's level changes in the meantime.
		Level level = worldEditorModule.getLevel();
		tool.runInGLThread(api -> {
			try {
				screenController.destroy(api);

				if (level != null) {
					// The editor lets go of the level first: frames drawn before the project is
					// dropped must not render it destroyed.
					editor.setLevel(null);
					level.destroy(api);
				}
				assetRepository.unreferenceAssets();
				assets.destroy(api);
				assets.destroy(api, true);

				editor.resetCameras();
			} finally {
				// Because this runs in finally, the answer is completed even if part of the
				// destruction throws.
				answer.onValid(null);
			}
		});
	}

	public void destroyInstance(final ModelInstance instance) {
		tool.runInGLThread(api -> destroyInstance(api, instance));
	}

	public void destroyInstances(final Array<ModelInstance> instances) {
		// An empty collection returns without queuing a GL-thread task.
		if (instances.isEmpty()) {
			return;
		}

		tool.runInGLThread(api -> {
			for (ModelInstance modelInstance : instances) {
				destroyInstance(api, modelInstance);
			}
		});
	}

	private void destroyInstance(IGLApi api, ModelInstance modelInstance) {
		modelInstance.destroy(api);
	}

	public void unloadModel(final Model model) {
		// The model's GL resources are destroyed on the GL thread, like the instance teardown
		// above.
		tool.runInGLThread(api -> model.destroy(api));
	}
}
