/*
 * Draws the viewer's scene once per frame. render() first lets the renderer controller apply
 * pending requests and lets the viewer controller update. It then stops early while an import or
 * export is running, and draws a loading animation when there is no model. Otherwise it hands the
 * frame to the buffering helper, which calls back into renderModel. renderModel detects model
 * changes, updates camera, lights, LOD, visibility and assets, then draws the grid, the model,
 * optional light gizmos and optional joint names. The axis and camera helpers are built in
 * postConstruct, so the getters, bindToSurface, render and destroy depend on it having run first.
 */
package ixledex.viewer.renderer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnContextLostEvent;
import ixledex.tool.plugin.event.OnShaderLoadEvent;
import ixledex.tool.plugin.event.OnTextureLoadEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.renderer.AssetManagerUpdater;
import ixledex.tool.plugin.renderer.PluggableSceneViewRenderable;
import ixledex.tool.plugin.renderer.loading.MorphAnim;
import ixledex.tool.plugin.renderer.with.WithAxis;
import ixledex.tool.plugin.renderer.with.WithBuffering;
import ixledex.tool.plugin.renderer.with.WithCameraManipulator;
import ixledex.tool.plugin.renderer.with.WithLight;
import ixledex.tool.plugin.renderer.with.WithVisibility;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.tool.ui.importer.ModelImport;
import ixledex.tool.util.GLUtil;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.controller.ViewerController;
import ixledex.viewer.ui.ViewerUi;

import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.font.IFont;
import com.ixledex.light.Lights;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.renderer.JointNameRenderer;
import com.ixledex.renderer.LightRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.TimerSystem;

public class ViewerRenderer implements PluggableSceneViewRenderable.PluggableRenderer {
	private final JointNameRenderer jointNameRenderer = new JointNameRenderer();
	private final LightRenderer lightRenderer = new LightRenderer();

	private final WithLight withLight = new WithLight();
	/**
	 * The model is never drawn directly from render(); withBuffering.render is given this
	 * callback, and all model drawing happens inside renderModel when the helper invokes it.
	 */
	private final WithBuffering withBuffering = new WithBuffering((api, view) -> renderModel(api, view));
	private final WithVisibility withVisibility = new WithVisibility();

	private final PluginTool tool;
	private final ViewerModule viewerModule;
	private final ViewerPicking viewerPicking;
	private final ViewerRendererController rendererController;
	private final AssetManagerUpdater assetManagerUpdater;
	private final ViewerController viewerController;
	private final ViewerUi viewerUi;
	private final Settings settings;
	/**
	 * This and withCameraManipulator stay null until postConstruct assigns them, so getWithAxis
	 * and getCamera are only usable after injection completes.
	 */
	private WithAxis withAxis;
	private WithCameraManipulator withCameraManipulator;
	/**
	 * Created lazily on the first renderLights call and released in destroy, which resets it to
	 * null so a later call can rebuild it.
	 */
	private LightRenderer.LightRenderData lightRendererData;

	public ViewerRenderer(final PluginTool tool, final ViewerModule viewerModule, final ViewerPicking viewerPicking,
			final ViewerRendererController rendererController, final AssetManagerUpdater assetManagerUpdater,
			final ViewerController viewerController, final ViewerUi viewerUi, final Settings settings) {
		this.tool = tool;
		this.viewerModule = viewerModule;
		this.viewerPicking = viewerPicking;
		this.rendererController = rendererController;
		this.assetManagerUpdater = assetManagerUpdater;
		this.viewerController = viewerController;
		this.viewerUi = viewerUi;
		this.settings = settings;
	}

	public VolumeManipulator getCamera() {
		return withCameraManipulator.getCamera();
	}

	WithCameraManipulator getWithCameraManipulator() {
		return withCameraManipulator;
	}

	public ClippingManager getClippingManager() {
		return withVisibility.getClippingManager();
	}

	public WithVisibility getWithVisibility() {
		return withVisibility;
	}

	public WithAxis getWithAxis() {
		return withAxis;
	}

	@PostConstruct
	private void postConstruct(final ComponentConfiguration c) {
		withAxis = new WithAxis(c);

		withCameraManipulator = new WithCameraManipulator(tool);
		withCameraManipulator.setFlushPerspective(true);

		withCameraManipulator.getCamera().setProjectionParameters(0.1f, -1, 25, -1);

		// The gesture reads and writes the projection mode through the viewer settings rather than
		// keeping its own copy, so the UI and the camera share one source of truth.
		withCameraManipulator.getGesture()
				.setProjectionController(new VolumeManipulator.DefaultEventGesture.ProjectionController() {
			@Override
			public boolean isOrtho() {
				return viewerModule.getSettings().isOrthographic();
			}

			@Override
			public void setOrtho(final boolean ortho) {
				// Ortho is stored as the negated perspective flag, and cameraInit re-applies the
				// camera so the new projection takes effect right away.
				viewerModule.getSettings().setPerspective(!ortho);
				withCameraManipulator.cameraInit();
			}
		});
	}

	@EventListener(OnTextureLoadEvent.class)
	public void onTextureLoaded() {
		rendererController.onTextureLoaded();
	}

	@EventListener(OnShaderLoadEvent.class)
	public void onShaderLoaded() {
		rendererController.onShaderLoaded();
	}

	@Override
	public void bindToSurface(final Widget surface) {
		withCameraManipulator.bindToWidget(surface);
	}

	@Override
	public void render(final IGLApi api, final SceneView view) {
		final UI ui = tool.getUI();
		final TimerSystem timer = tool.getTimer();

		final Model model = viewerModule.getModel();

		// This runs before every early return, so GPU reload and alpha requests, settings sync and
		// projection adjustment still happen during import, export or while no model is loaded.
		rendererController.processNotifications(api);

		viewerController.update();

		final ModelImport modelImport = viewerUi.getModelImport();
		final boolean isImporting = modelImport.isActive();
		// The import panel's visibility is recomputed every frame from whether the import is
		// active, so it hides itself as soon as the import ends.
		modelImport.getContents().setVisible(isImporting);
		if (isImporting || viewerModule.isExporting()) {
			return;
		}

		if (model == null) {
			// no model loaded, render the loading animation
			MorphAnim.render(api, view, timer.getTimePassedMillis());
			return;
		}

		// freeze when opening a popup or dialog.
		final boolean freezed = ui.getPopup() == viewerUi.getMenu().getPopup() || ui.getNumDialogs() > 0;

		withBuffering.setBackground(freezed);
		withBuffering.detectLowFps(timer);
		withBuffering.render(api, view);

	}

	private void renderModel(final IGLApi api, final SceneView view) {
		final TimerSystem timer = tool.getTimer();
		// rendering

		final Model model = viewerModule.getModel();
		final RenderOptions renderOptions = settings.getRenderOptions();

		if (model == null) {
			return;
		}

		// processInit compares this model with the last one it saw; on a change it unloads the old
		// model and resyncs selection and picking before anything below uses the model.
		rendererController.processInit(api, model);
		rendererController.processInputs();

		// initCamera
		final View v = view.getView();
		if (settings.isPerspective()) {
			v.projection.getPerspectiveMatrix();
		} else {
			v.projection.getOrthographicMatrix();
		}

		withCameraManipulator.setVolume(rendererController.getSelectionVolume());
		withCameraManipulator.update(view);
		withCameraManipulator.render(api, view);

		// render model
		withLight.setLightRelToCamera(!settings.isLightRelToModel());
		withLight.update(view, withCameraManipulator.getCamera(), settings.getLights());
		model.update(timer.getTimePassedMillis());

		// Runs after model.update; if the LOD level changes, updateLod triggers a mesh LOD sync in
		// the viewer controller.
		rendererController.updateLod(model);

		withVisibility.setFrustumCulling(settings.isFrustumCulling());
		withVisibility.update(view, model, renderOptions);

		assetManagerUpdater.update(api, model.assets);

		// Rewrites the skeleton and joint bits of renderOptions just before renderer.render uses
		// them, so settings changes apply in the same frame.
		rendererController.updateFromSettings(model);

		if (settings.isDrawGridAndAxis()) {
			withAxis.render(api, view);
		}

		final Renderer renderer = Renderer.get();

		// Light gizmos are drawn inside the same start/end pass as the model; joint names are
		// drawn only after end(), straight through the GL api with the viewer font.
		renderer.start(api);

		renderer.render(model, renderOptions);

		if (settings.isRenderLights()) {
			renderLights(renderer);
		}

		renderer.end();

		if (settings.isRenderJointName()) {
			renderJointNames(api, view, model);
		}
	}

	private void renderLights(final Renderer renderer) {
		if (lightRendererData == null) {
			lightRendererData = new LightRenderer.LightRenderData();
			lightRenderer.setRenderData(lightRendererData);
		}
		lightRenderer.setSizeAtInfinite(settings.getRenderLightSize());
		final Lights lights = settings.getLights();
		lightRenderer.render(renderer, lights);
	}

	private void renderJointNames(final IGLApi api, final SceneView view, final Model model) {
		final IFont font = viewerModule.getFont();
		jointNameRenderer.render(api, font, view, model);
	}

	public final void setDirty() {
		withBuffering.setDirty(true);
	}

	@EventListener(OnContextLostEvent.class)
	public void onContextLost() {
		// Only acts when a model is loaded; with no model there is nothing to hand to GLUtil.
		final Model model = viewerModule.getModel();
		if (model != null) {
			GLUtil.onContextLost(model);
		}
	}

	@Override
	public Pickable getPickable() {
		return viewerPicking;
	}

	@Override
	public void destroy(final IGLApi api) {
		// Requires postConstruct to have run, since withCameraManipulator is dereferenced here.
		withLight.destroy(api);
		withCameraManipulator.destroy(api);
		withVisibility.destroy(api);

		// The light renderer is detached from its data before that data is destroyed, so it keeps
		// no reference to freed resources.
		lightRenderer.setRenderData(null);
		if (lightRendererData != null) {
			lightRendererData.destroy(api);
			lightRendererData = null;
		}
	}
}
