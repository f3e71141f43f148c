/*
 * Hosts a model preview in a 3D panel and adds a popup menu of view and render-mode toggles, while
 * a ModelPreviewPanel3DDecorator holds the model, camera, light and loading state. The panel is
 * its own renderable, so drawing goes through render. Render waits for init to supply the tool,
 * syncs the menu once the model has finished loading, feeds input, runs any pending pick and then
 * draws the preview. Menu changes are written as render-mode bits on the instance's RenderOptions,
 * and syncUiWithRenderOptions reads the same bits back into the checkboxes. A left click only
 * records a point; the pick itself runs later in render and reports the hit geometry through the
 * GeometryPickCallback.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

import java.util.Set;

public class ModelPreviewPanel extends Panel3D implements ISceneViewRenderable, IDestroyable {

        /**
         * Receives the geometry under a left click; picks are only queued while a callback is set.
         */
        public interface GeometryPickCallback {
                public void onGeometryPicked(GeometryData geo);
        }

        /**
         * Owns the model instance, camera selector and light; most preview getters and setters
         * below just forward to it.
         */
        private final ModelPreviewPanel3DDecorator modelPreview = new ModelPreviewPanel3DDecorator();

        /**
         * Null disables picking: onMouseClicked queues no pick request unless this is set.
         */
        private GeometryPickCallback pickCallback;

        /**
         * Reached only through pickOptions: renderObjects draws the loaded model with those
         * options so the picker can identify geometry, and the hits arrive in processPicked.
         */
        private final Picker picker = new Picker(new Pickable() {

                @Override
                public void renderObjects(IGLApi gl, SceneView view, Picker picker) {
                        final ModelInstance modelInstance = modelPreview.getModelInstance();
                        // Both the instance and its model may still be missing while loading;
                        // nothing is drawn for picking then.
                        if (modelInstance != null) {
                                final Model intModel = modelInstance.getModelIfLoaded();
                                if (intModel != null) {
                                        Renderer.render(gl, intModel, pickOptions);
                                }
                        }
                }

                @Override
                public boolean pickEvent(IGLApi gl, PickingEvent event, Area viewport) {
                        // Only left-click picks are accepted, which is the event render passes to
                        // processPicking.
                        return event == PickingEvent.LeftClick;
                }

                @Override
                public void processPicked(IGLApi gl, PickingEvent event, Area viewport, Object obj, Set<Object> hits) {
                        // Hits that are not GeometryData are ignored; the callback gets the single
                        // picked object, not the whole hit set.
                        if (obj instanceof GeometryData) {
                                final GeometryData geo = (GeometryData) obj;
                                pickCallback.onGeometryPicked(geo);
                        }
                }

                @Override
                public void pickMissed(IGLApi gl, PickingEvent event, Area viewport) {
                }
        });
        /**
         * Assigned in the constructor; the anonymous Pickable above reads it only at pick time,
         * after construction has finished.
         */
        private final RenderOptions pickOptions;

        /**
         * Panel coordinates of a click waiting to be picked; set by onMouseClicked, consumed and
         * cleared in render.
         */
        private Point requestPick;

        public void setPickCallback(GeometryPickCallback pickCallback) {
                this.pickCallback = pickCallback;
        }

        /**
         * Set by init; render draws nothing while it is null.
         */
        protected PluginTool tool;

        protected final Label resetCamera = new Label(TTxt.adjustView);
        private final CheckBox transparent;
        private final CheckBox showSkeleton;
        private final CheckBox showJointAxis;
        private final CheckBox showJointName;
        private final CheckBox lightRelToModelCB;
        protected final RadioButton perspective;
        protected final RadioButton orthographic;

        /**
         * Attached only after the model has finished loading; syncUiWithRenderOptions attaches or
         * detaches it.
         */
        protected final MenuPopup popup;

        public ModelPreviewPanel() {
                super();

                transparent = new CheckBox(new Label(TTxt.transparent));
                transparent.setCheckStyle("menuCheckButton-default");
                showSkeleton = new CheckBox(new Label(TTxt.renderSkeleton));
                showSkeleton.setCheckStyle("menuCheckButton-default");
                showJointAxis = new CheckBox(new Label(TTxt.renderJointAxis));
                showJointAxis.setCheckStyle("menuCheckButton-default");
                showJointName = new CheckBox(new Label(TTxt.renderJointName));
                showJointName.setCheckStyle("menuCheckButton-default");
                lightRelToModelCB = new CheckBox(new Label(TTxt.lightRelToModel));
                lightRelToModelCB.setCheckStyle("menuCheckButton-default");
                perspective = new RadioButton(new Label(TTxt.perspective));
                perspective.setCheckStyle("menuRadioButton-default");
                orthographic = new RadioButton(new Label(TTxt.orthographic));
                orthographic.setCheckStyle("menuRadioButton-default");

                // Perspective is selected before the change listener is added below, so this
                // initial choice is not sent to the camera selector, which only exists after init.
                final RadioGroup cameraGroup = new RadioGroup();
                cameraGroup.add(perspective);
                cameraGroup.add(orthographic);
                cameraGroup.setSelected(perspective);

                popup = new MenuPopup();
                popup.add(resetCamera);
                popup.add(perspective);
                popup.add(orthographic);
                popup.add(lightRelToModelCB);
                popup.addSeparator();
                popup.add(transparent);
                popup.add(showSkeleton);
                popup.add(showJointAxis);
                popup.add(showJointName);

                setInsets(0, 0, 0, 0);
                // The panel is its own renderable, so Panel3D draws through render below.
                setRenderable(this);
                setClearDepth(true);

                resetCamera.addActionListener((ev) -> resetView());
                // Maps the selected radio button onto the camera selector's orthographic flag.
                cameraGroup.addChangeListener((ev) -> {
                        if (cameraGroup.getSelected() == perspective) {
                                modelPreview.getWithCameraSelector().setOrthographic(false);
                        } else if (cameraGroup.getSelected() == orthographic) {
                                modelPreview.getWithCameraSelector().setOrthographic(true);
                        }
                });
                // Routes through setLightRelToModel so the decorator flag and the checkbox stay in
                // step.
                lightRelToModelCB.addChangeListener((ev) -> setLightRelToModel(lightRelToModelCB.isSelected()));

                transparent.addChangeListener((ev) -> syncRenderOptionsWithUi());
                showSkeleton.addChangeListener((ev) -> syncRenderOptionsWithUi());
                showJointAxis.addChangeListener((ev) -> syncRenderOptionsWithUi());
                // Joint names are a flag on the decorator, not a render-mode bit like the three
                // checkboxes above.
                showJointName.addChangeListener((ev) -> modelPreview.setShowJointNames(showJointName.isSelected()));

                // Separate options for the pick pass: picking is on, routed to this panel's
                // picker, and not limited to the root model, so geometry below the root can be
                // hit.
                pickOptions = new RenderOptions();
                pickOptions.setBoundingVolumeOptions(0);
                pickOptions.setPicking(true);
                pickOptions.setPickingPicker(picker);
                pickOptions.setPickingRootModelOnly(false);
        }

        /**
         * Rebuilds the instance's render-mode bit field from the three render checkboxes, changing
         * only their bits and keeping all others. Bits 8 and 1 always move in opposite directions:
         * mode 1 with transparent checked becomes 8, and unchecking turns 8 back into 1. Expects a
         * model instance to be set.
         */
        private void syncRenderOptionsWithUi() {
                int renderMode = modelPreview.getModelInstance().renderOptions.getRenderMode();

                if (transparent.isSelected()) {
                        renderMode |= 8;
                        renderMode &= ~1;
                } else {
                        renderMode &= ~8;
                        renderMode |= 1;
                }

                // Bit 0x2000 follows the skeleton checkbox and bit 0x8000 the joint-axis checkbox;
                // syncUiWithRenderOptions reads the same bits back.
                if (showSkeleton.isSelected()) {
                        renderMode |= 0x2000;
                } else {
                        renderMode &= ~0x2000;
                }

                if (showJointAxis.isSelected()) {
                        renderMode |= 0x8000;
                } else {
                        renderMode &= ~0x8000;
                }

                modelPreview.getModelInstance().renderOptions.setRenderMode(renderMode);
        }

        /**
         * Pushes model state into the menu: no popup until the model has finished loading or
         * failed, then checkbox visibility from the model's contents and checked state from the
         * render-mode bits.
         */
        private void syncUiWithRenderOptions() {
                final boolean modelLoaded = modelPreview.isModelLoaded();
                setMenuPopup(modelLoaded ? popup : null);
                if (!modelLoaded) {
                        return;
                }
                final Model model = modelPreview.getInternalModel();
                final boolean hasSkeleton = model.skeleton != null;

                // Transparency is offered only when getMeshes(0) is non-empty and the render
                // options have lights.
                transparent
                                .setVisible(!model.getMeshes(0).isEmpty() && modelPreview.getRenderOptions().getLights() != null);
                // The skeleton, joint-axis and joint-name options are hidden when the model has no
                // skeleton.
                showSkeleton.setVisible(hasSkeleton);
                showJointAxis.setVisible(hasSkeleton);
                showJointName.setVisible(hasSkeleton);

                final int renderMode = modelPreview.getRenderOptions().getRenderMode();

                // Reads the bits syncRenderOptionsWithUi writes, so the menu shows the instance's
                // current mode.
                transparent.setSelected((renderMode & 8) != 0);
                showSkeleton.setSelected((renderMode & 0x2000) != 0);
                showJointAxis.setSelected((renderMode & 0x8000) != 0);
                showJointName.setSelected(modelPreview.isShowJointNames());
        }

        /**
         * Must run before the panel draws anything: it supplies the tool and hands the instance to
         * the decorator, which creates the camera selector on its first call. A null instance is
         * allowed and leaves the menu detached.
         */
        public void init(PluginTool tool, ModelInstance modelInstance) {
                this.tool = tool;
                this.modelPreview.setModelInstance(tool, this, modelInstance);
                syncUiWithRenderOptions();
        }

        public final void setShowLoading(boolean showLoading) {
                this.modelPreview.setShowLoading(showLoading);
        }

        public final boolean isShowLoading() {
                return modelPreview.isShowLoading();
        }

        /**
         * Called by the checkbox listener; writing the checkbox back keeps it equal to the
         * decorator's flag.
         */
        private void setLightRelToModel(boolean lightRelToModel) {
                this.modelPreview.setLightRelToModel(lightRelToModel);
                lightRelToModelCB.setSelected(lightRelToModel);
        }

        public final boolean isLightRelToModel() {
                return modelPreview.isLightRelToModel();
        }

        public final boolean isPaused() {
                return modelPreview.isPaused();
        }

        public final void setPaused(boolean paused) {
                this.modelPreview.setPaused(paused);
        }

        /**
         * When set, this controller instead of Panel3D decides whether input is active; see
         * isInputActive.
         */
        public void setCameraInputController(ICameraInputController cameraInputController) {
                this.modelPreview.setCameraInputController(cameraInputController);
        }

        public final void resetView() {
                this.modelPreview.resetView();
        }

        public WithCameraSelector getCameraSelector() {
                return modelPreview.getWithCameraSelector();
        }

        @Override
        protected void notifyEvent(UI ui, NotifyEvent event) {
                super.notifyEvent(ui, event);
                // On resize the decorator delays its camera fit.
                if (event == NotifyEvent.resized) {
                        this.modelPreview.onResize();
                }
        }

        @Override
        public void render(IGLApi gl, SceneView sceneView) {
                if (tool == null) {
                        return;
                }

                // A null popup after loading means the menu has not been synced for this instance;
                // syncing attaches the popup, so this runs once for each init that came before
                // loading finished.
                if (modelPreview.isModelLoaded() && (getMenuPopup() == null)) {
                        // load data after preview is loaded
                        syncUiWithRenderOptions();
                }

                // The decorator reads this flag in its own render to stop camera events while
                // input is inactive.
                boolean active = isInputActive(tool.getUI());
                modelPreview.setInputActive(active);
                if (active) {
                        processInput(sceneView, tool.getInput());
                }

                // A queued click is picked only after loading finishes and stays queued until
                // then. The area is the click point with zero size, and clearing the request makes
                // each click pick once.
                if (requestPick != null && modelPreview.isModelLoaded()) {
                        picker.processPicking(gl, sceneView, PickingEvent.LeftClick,
                                        new Area(requestPick.x, requestPick.y, 0, 0));
                        requestPick = null;
                }

                // The preview is drawn after picking, with the same GL api and scene view.
                this.modelPreview.render(gl, sceneView);
        }

        /**
         * Empty hook that render calls only while input is active; subclasses can read input here.
         */
        public void processInput(SceneView sceneView, IInput input) {
        }

        @Override
        public void destroy(IGLApi gl) {
                modelPreview.destroy(gl);
        }

        /**
         * A camera input controller, when present, replaces Panel3D's own check completely: a
         * controller that reports inactive gives false even if Panel3D would say true.
         */
        @Override
        protected boolean isInputActive(UI ui) {
                final ICameraInputController cameraInputController = modelPreview.getCameraInputController();
                return ((cameraInputController != null) && cameraInputController.isCameraInputActive(ui))
                                || ((cameraInputController == null) && super.isInputActive(ui));
        }

        public final ModelInstance getModelInstance() {
                return modelPreview.getModelInstance();
        }

        /**
         * Base handling runs first and its result is kept. A single click with button 1 over the
         * panel, with a callback set, only queues the point, because picking needs the GL api that
         * render receives.
         */
        @Override
        protected boolean onMouseClicked(UI ui, MouseEvent event) {
                boolean res = super.onMouseClicked(ui, event);

                if (isMouseOver() && (event.getClickCount() == 1) && (event.getButton() == 1)
                                && (pickCallback != null)) {
                        requestPick = event.getPoint();
                }

                return res;
        }
}
