/*
 * Holds the state behind a model preview and draws it: the model instance, a camera selector
 * created on first use and bound to the host widget, a light helper, joint-name and loading
 * overlays, and pause and input flags. setModelInstance installs or replaces the instance and
 * disposes the old one on the GL thread. Render either draws a loaded model, updating camera,
 * light and animation, or, when enabled, a loading indicator. The instance field is volatile, and
 * methods copy it to a local before using it, so each call works on one instance even if it is
 * swapped meanwhile.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.renderer.loading.LoadingProgress;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.plugin.renderer.with.WithLight;

import com.ixledex.font.IFont;
import com.ixledex.io.log.Check;
import com.ixledex.light.Lights;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.JointNameRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;

class ModelPreviewPanel3DDecorator implements IDestroyable {

        private PluginTool tool;
        /**
         * Null until setModelInstance and again after destroy.
         */
        private volatile ModelInstance modelInstance;
        /**
         * Null until the first setModelInstance; later calls reuse it, so the widget is bound only
         * once.
         */
        private WithCameraSelector withCameraSelector;
        private final JointNameRenderer jointNameRenderer = new JointNameRenderer();
        private final WithLight withLight = new WithLight();
        private boolean lightRelToModel;
        private boolean showLoading = true;
        private boolean showJointNames;
        private boolean paused = false;
        /**
         * Set by ModelPreviewPanel.render; when false, render stops camera events.
         */
        private boolean inputActive = true;
        /**
         * Read by ModelPreviewPanel.isInputActive; render here does not use it.
         */
        private ICameraInputController cameraInputController;
        private final LoadingProgress loadingProgress = new LoadingProgress(false, false);

        /**
         * @return the modelInstance
         */
        public ModelInstance getModelInstance() {
                return modelInstance;
        }

        public boolean isShowJointNames() {
                return showJointNames;
        }

        public void setShowJointNames(boolean showJointNames) {
                this.showJointNames = showJointNames;
        }

        public ModelPreviewPanel3DDecorator() {
                // The loading indicator gets isModelLoaded as its loading check.
                loadingProgress.setIsLoading(() -> this.isModelLoaded());
        }

        public boolean isLightRelToModel() {
                return lightRelToModel;
        }

        public void setLightRelToModel(boolean lightRelToModel) {
                this.lightRelToModel = lightRelToModel;
        }

        public WithCameraSelector getWithCameraSelector() {
                return withCameraSelector;
        }

        public ICameraInputController getCameraInputController() {
                return cameraInputController;
        }

        public void setCameraInputController(ICameraInputController cameraInputController) {
                this.cameraInputController = cameraInputController;
        }

        public boolean isShowLoading() {
                return showLoading;
        }

        public void setShowLoading(boolean showLoading) {
                this.showLoading = showLoading;
        }

        public boolean isPaused() {
                return paused;
        }

        public void setPaused(boolean paused) {
                this.paused = paused;
        }

        public boolean isInputActive() {
                return inputActive;
        }

        public void setInputActive(boolean active) {
                this.inputActive = active;
        }

        /**
         * Rejects an instance without render options, because render and getRenderOptions
         * dereference them. The previous instance is destroyed through runInGLThread, since
         * destroy needs the GL api. A camera fit is requested only when no instance was set
         * before, as on the first call or after destroy, not when one instance replaces another.
         */
        public void setModelInstance(PluginTool tool, Widget listenToWidget, ModelInstance modelInstance) {
                Check.checkArgument(modelInstance == null || modelInstance.renderOptions != null);

                this.tool = tool;
                if (this.withCameraSelector == null) {
                        this.withCameraSelector = new WithCameraSelector(tool);
                        this.withCameraSelector.bindToWidget(listenToWidget);
                }

                final ModelInstance previousInstance = this.modelInstance;
                if (previousInstance != null) {
                        tool.runInGLThread((gl) -> previousInstance.destroy(gl));
                }
                this.modelInstance = modelInstance;
                this.withCameraSelector.setBoundable(modelInstance);
                this.withCameraSelector.setActive(true);
                if (previousInstance == null) {
                        // first time
                        this.withCameraSelector.setRequestCamFit(true);
                }
        }

        public void onResize() {
                // Delay the camera fit while resizing; before the first instance there is no camera
                // yet, and setModelInstance requests its fit.
                if (this.withCameraSelector != null) {
                        this.withCameraSelector.setDelayCamFit(true);
                }
        }

        public void render(IGLApi gl, SceneView sceneView) {
                if (tool == null) {
                        return;
                }

                // Local copy so the whole frame uses one instance.
                final ModelInstance modelInstance = this.modelInstance;
                if ((modelInstance != null) && modelInstance.isLoaded()) {
                        // Camera events are switched only while the selector is active; an
                        // inactive selector keeps its previous setting.
                        if (this.withCameraSelector.isActive()) {
                                withCameraSelector.setEventsStopped(!inputActive);
                        }
                        this.withCameraSelector.update(sceneView, tool.getTimer().getTimePassedMillis());
                        this.withCameraSelector.render(gl, sceneView);

                        final Lights lights = modelInstance.renderOptions.getLights();
                        // The light follows the camera by default and stays with the model when
                        // lightRelToModel is set.
                        this.withLight.setLightRelToCamera(!this.lightRelToModel);
                        this.withLight.update(sceneView, this.withCameraSelector, lights);

                        // Pausing passes zero elapsed time, which freezes the instance update
                        // while camera and light still update.
                        long timePassedMillis = this.paused ? 0 : tool.getTimer().getTimePassedMillis();
                        modelInstance.update(timePassedMillis);
                        Renderer.render(gl, modelInstance.getModel(), modelInstance.renderOptions);

                        final Model intModel = modelInstance.getInternalModelIfLoaded();
                        // Joint names need both the flag and a loaded internal model.
                        if (this.showJointNames && (intModel != null)) {
                                IFont font = tool.getUI().getTheme().getFontIfLoaded("default");
                                this.jointNameRenderer.render(gl, font, sceneView, intModel);
                        }
                } else if (this.showLoading) {
                        loadingProgress.setLoadingText(hasModel() ? TTxt.loading : TTxt.noModelSelected);
                        loadingProgress.update(tool.getTimer());
                        loadingProgress.render(gl, sceneView.getViewport(), tool.getUI());
                }
        }

        @Override
        public void destroy(IGLApi gl) {
                this.withLight.destroy(gl);
                if (this.withCameraSelector != null) {
                        this.withCameraSelector.setBoundable(null);
                }
                if (this.modelInstance != null) {
                        this.modelInstance.destroy(gl);
                        this.modelInstance = null;
                }
        }

        /**
         * No-op before the first setModelInstance, since no camera selector exists yet; otherwise
         * the camera is reset and made active again.
         */
        public void resetView() {
                if (this.withCameraSelector != null) {
                        this.withCameraSelector.reset();
                        this.withCameraSelector.setActive(true);
                }
        }

        public boolean hasModel() {
                return modelInstance != null;
        }

        /**
         * Counts a failed load as finished, so ModelPreviewPanel syncs its menu and runs picks
         * once loading ends either way, while render here draws only a successfully loaded
         * instance.
         */
        public boolean isModelLoaded() {
                final ModelInstance modelInstance = this.modelInstance;
                return (modelInstance != null) && (modelInstance.isLoaded() || modelInstance.isLoadingFailed());
        }

        /**
         * Null when there is no instance or its internal model is not loaded.
         */
        public Model getInternalModel() {
                final ModelInstance modelInstance = this.modelInstance;
                return modelInstance == null ? null : modelInstance.getInternalModelIfLoaded();
        }

        public RenderOptions getRenderOptions() {
                final ModelInstance modelInstance = this.modelInstance;
                return modelInstance == null ? null : modelInstance.renderOptions;
        }
}
