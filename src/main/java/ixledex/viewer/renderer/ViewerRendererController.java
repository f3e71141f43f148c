/*
 * Holds renderer-side viewer state and is driven each frame by ViewerRenderer.
 * processNotifications consumes volatile request flags that may be set from another thread, and it
 * syncs file-browser settings and the projection. processInit detects a new model by reference,
 * unloads the old one, and resets picking, the selection volume and the grid unit. updateLod and
 * updateFromSettings push UI and settings choices into the model and its render options. It also
 * exposes the objects it was built with, and wraps the camera gesture for reset, fit and
 * projection adjustment.
 */
package ixledex.viewer.renderer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.util.GLUtil;
import ixledex.viewer.ClipboardManager;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.controller.ViewerController;
import ixledex.viewer.ui.ViewerUi;

import com.ixledex.io.input.IInput;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class ViewerRendererController {
	/**
	 * A single ObjectsPicked instance is reused for the controller's whole life; it is reset with
	 * restore() on model changes and before each new selection.
	 */
	private final ViewerPicking.ObjectsPicked objectPicked = new ViewerPicking.ObjectsPicked();

	private final PluginTool tool;
	private final ViewerModule viewerModule;
	private final ViewerUi viewerUi;
	private final ViewerController viewerController;
	private final ViewerRenderer viewerRenderer;
	private final ClipboardManager clipboardManager;
	private final Settings settings;
	private final FileBrowserComponent fileBrowserComponent;
	private final ComponentConfiguration componentConfiguration;
	/**
	 * Either the current model or a fallback that builds an empty volume; after postConstruct it
	 * is never null.
	 */
	private IBoundable selectionVolume;
	/**
	 * The last model processInit accepted, compared by reference and not by equality.
	 */
	private Model currentModel;
	/**
	 * Each request flag is volatile because setters may run off the render thread;
	 * processNotifications reads and clears each flag once.
	 */
	private volatile boolean gpuReload;
	private volatile boolean applyUseDiffuseAlpha;
	private volatile boolean applyTextureAlphaTest;
	private volatile boolean unapplyTextureAlpha;

	public ViewerRendererController(final PluginTool tool, final ViewerModule viewerModule, final ViewerUi viewerUi,
			final ViewerController viewerController, final ViewerRenderer viewerRenderer,
			final ClipboardManager clipboardManager, final Settings settings,
			final FileBrowserComponent fileBrowserComponent, final ComponentConfiguration componentConfiguration) {
		this.tool = tool;
		this.viewerModule = viewerModule;
		this.viewerUi = viewerUi;
		this.viewerController = viewerController;
		this.viewerRenderer = viewerRenderer;
		this.clipboardManager = clipboardManager;
		this.settings = settings;
		this.fileBrowserComponent = fileBrowserComponent;
		this.componentConfiguration = componentConfiguration;
	}

	public PluginTool getTool() {
		return tool;
	}

	public ViewerModule getViewerModule() {
		return viewerModule;
	}

	public ViewerUi getViewerUi() {
		return viewerUi;
	}

	public ViewerController getViewerController() {
		return viewerController;
	}

	public ViewerRenderer getViewerRenderer() {
		return viewerRenderer;
	}

	public ClipboardManager getClipboardManager() {
		return clipboardManager;
	}

	public Settings getSettings() {
		return settings;
	}

	public FileBrowserComponent getFileBrowserComponent() {
		return fileBrowserComponent;
	}

	public ComponentConfiguration getComponentConfiguration() {
		return componentConfiguration;
	}

	public IBoundable getSelectionVolume() {
		return selectionVolume;
	}

	public ViewerPicking.ObjectsPicked getObjectPicked() {
		return objectPicked;
	}

	public Model getCurrentModel() {
		return currentModel;
	}

	public boolean isApplyUseDiffuseAlpha() {
		return applyUseDiffuseAlpha;
	}

	public void setApplyUseDiffuseAlpha(final boolean doIt) {
		applyUseDiffuseAlpha = doIt;
	}

	public boolean isApplyTextureAlphaTest() {
		return applyTextureAlphaTest;
	}

	public void setApplyTextureAlphaTest(final boolean applyTextureAlphaTest) {
		this.applyTextureAlphaTest = applyTextureAlphaTest;
	}

	public boolean isUnapplyTextureAlpha() {
		return unapplyTextureAlpha;
	}

	public void setUnapplyTextureAlpha(final boolean unapplyTextureAlpha) {
		this.unapplyTextureAlpha = unapplyTextureAlpha;
	}

	public boolean isGpuReload() {
		return gpuReload;
	}

	@PostConstruct
	private void postConstruct() {
		syncSelectionVolume();
	}

	private void syncSelectionVolume() {
		final Model model = viewerModule.getModel();
		if (model != null) {
			selectionVolume = model;
		} else {
			// Without a model, the fallback creates a new volume of the requested type so that
			// camera code calling getSelectionVolume still gets a usable bound.
			selectionVolume = (type) -> {
				return Volumes.createVolume(VolumeOptions.getType(type), 0);
			};
		}

		final Box box = model == null ? null : Volumes.asBox(model.getVolume(VolumeOptions.oriented(VolumeType.BOX)));

		if (box != null) {
			final Vec3 dist = box.getSize(new Vec3());
			// The grid unit comes from the box's smallest side. A 250×40×500 box gives d = 40, so
			// the unit is 10, while a 150×200×300 box gives 100. A side of exactly 100 gives 10
			// because the comparisons are strict.
			final float d = MathFunc.min(MathFunc.min(dist.x, dist.y), dist.z);
			componentConfiguration.setUnit(d > 100 ? 100 : d > 10 ? 10 : 1);
		} else {
			componentConfiguration.setUnit(1);
		}
	}

	public void resetView() {
		// Resets the gesture view, then refits so the reset view frames the current selection
		// volume.
		viewerRenderer.getWithCameraManipulator().getGesture().view(1);
		fitToFrustum();
	}

	public void fitToFrustum() {
		viewerRenderer.getWithCameraManipulator().getGesture().fit();
	}

	public void adjustProjection() {
		viewerRenderer.getWithCameraManipulator().getGesture().adjustProjection();
	}

	public void processInputs() {
		final IInput input = tool.getInput();
		// The Ctrl state is refreshed only while the mouse is over or pressed on the render
		// widget; otherwise it keeps its last value.
		if (viewerUi.getRender().isMouseOverOrDown()) {
			// 17: control key
			objectPicked.ctrlIsDown = input.isKeyPressed(17) > 0;
		}
	}

	public void processInit(final IGLApi api, final Model model) {
		// Returning on the same reference means external modules are closed and the old model is
		// unloaded only once per model change.
		if (currentModel == model) {
			return;
		}

		tool.closeExternalModules();

		if (currentModel != null) {
			GLUtil.unloadModel(api, currentModel);
		}

		currentModel = model;

		onModelChanged();
	}

	private void onModelChanged() {
		objectPicked.restore();
		syncSelectionVolume();
		viewerController.onModelChanged();
	}

	public void updateLod(final Model model) {
		final int oldLod = model.getLodLevel();
		// Index 0 or below lets the visibility system choose the level. A selected index of 3, for
		// example, forces level 2.
		int newLod = viewerUi.getLod().getSelectedIndex();
		if (newLod <= 0) {
			viewerRenderer.getWithVisibility().getVisibility().lodLevel(model);
		} else {
			// index 0 is the automatic selection, explicit levels follow
			newLod--;
			model.setLodLevel(newLod);
		}
		// The mesh LOD sync runs only when the level actually changed this frame, whether the
		// change came from automatic or explicit selection.
		if (model.getLodLevel() != oldLod) {
			viewerController.syncMeshLods();
		}

	}

	public void updateFromSettings(final Model model) {
		final RenderOptions renderOptions = viewerModule.getSettings().getRenderOptions();
		// The skeleton is drawn when requested, or when the model has a skeleton but no meshes at
		// level 0; the joint overlays go with it, each cleared when its setting is off.
		final boolean isRenderSkinning = settings.isRenderSkeleton()
				|| model.skeleton != null && model.getMeshes(0).isEmpty();
		int renderMode = renderOptions.getRenderMode();
		// render mode flags: 0x2000 skeleton, 0x8000 joint axis, 0x20000 joint bounding volume
		renderMode = isRenderSkinning ? renderMode | 0x2000
				: renderMode & ~0x2000;
		renderMode = isRenderSkinning && settings.isRenderJointAxis() ? renderMode | 0x8000
				: renderMode & ~0x8000;
		renderMode = isRenderSkinning && settings.isRenderJointBv() ? renderMode | 0x20000
				: renderMode & ~0x20000;
		renderOptions.setRenderMode(renderMode);
		renderOptions.setLights(settings.getLights());

	}

	public void onTextureLoaded() {
		viewerController.syncTextures();
		// The user is asked about the alpha channel only when at least one diffuse texture carries
		// alpha.
		if (Utils.getNumTextureWithDiffuseAlphaChannel(viewerModule.getModel()) > 0) {
			viewerController.askUseAlphaChannel();
		}
	}

	public void onShaderLoaded() {
		viewerController.syncShaders();
	}

	public void requestGpuReload() {
		gpuReload = true;
	}

	public final void selectObjects(final Iterable<?> objects) {
		objectPicked.restore();
		if (objects != null) {
			objectPicked.select(objects);
		}
	}

	public void processNotifications(final IGLApi api) {
		final Model model = viewerModule.getModel();
		// Each flag is cleared before the model check, so a request made while no model is loaded
		// is dropped, not deferred.
		if (gpuReload) {
			gpuReload = false;
			if (model != null) {
				// GPU resources are destroyed first, and the assets are then notified as if the GL
				// context had been lost.
				model.destroy(api);
				model.assets.onContextLost(model);
			}
		}

		if (applyUseDiffuseAlpha) {
			applyUseDiffuseAlpha = false;
			if (model != null) {
				Utils.setMaterialsUseDiffuseAlpha(model, true);
				viewerUi.getCancelDiffuseAlpha().setVisible(true);
			}
		}
		if (applyTextureAlphaTest) {
			applyTextureAlphaTest = false;
			if (model != null) {
				// The alpha test and unapply paths also regenerate shaders asynchronously, and
				// each one shows the opposite toggle button in the UI.
				Utils.setMaterialsForceAlphaTest(model, true);
				viewerUi.getCancelDiffuseAlpha().setVisible(true);
				model.assets.generateShadersAsync(model);
			}
		}
		if (unapplyTextureAlpha) {
			unapplyTextureAlpha = false;
			if (model != null) {
				Utils.setMaterialsUseDiffuseAlpha(model, false);
				Utils.setMaterialsForceAlphaTest(model, false);
				viewerUi.getUseDiffuseAlpha().setVisible(true);
				model.assets.generateShadersAsync(model);
			}
		}
		// Both calls run every frame regardless of the request flags.
		syncSettings();
		adjustProjection();
	}

	private void syncSettings() {
		// The file browser's current folder and filter are copied into the settings every frame,
		// so the settings always mirror the last browsing state.
		settings.setModelImportFolder(fileBrowserComponent.getOpenFolder());
		settings.setModelImportFilter(fileBrowserComponent.getOpenFilter());
	}

}
