/*
 * Extends the model preview with a joint list panel bound from a UI XML layout and a
 * selected-joint overlay that reacts to hovering and clicking in the 3D view. init fills the list
 * from the skeleton's bind pose once the model loads, and render draws the overlay after the base
 * preview. The mouse handlers and isInputActive ignore the pointer while it is over the joint
 * panel or its toggle button.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/modeleditor/previewwithjoints-panel.ui.xml")
public class ModelPreviewWithJointPanel extends ModelPreviewPanel implements IDestroyable {

        /**
         * These fields are filled by name from the layout named above.
         */
        @BindToName("modelpreviewjoints-title")
        private Label title;
        @BindToName("modelpreviewjoints-joints")
        private List<Joint> joints;
        @BindToName("modelpreviewjoints-showhide")
        private SelectButton showhide;
        @BindToName("modelpreviewjoints-jointspanel")
        private Panel jointspanel;

        private final SelectJointRenderer selectedJointRenderer = new SelectJointRenderer();

        @Override
        public void init(PluginTool tool, ModelInstance modelInstance) {
                super.init(tool, modelInstance);
                // Set up after super.init, with the panel's scene view and the same instance.
                this.selectedJointRenderer.init(this.getSceneView().getView(), modelInstance);

                // Clears entries from any earlier model at once; the cast selects the array
                // overload. The list is refilled only when the new instance finishes loading and
                // has a skeleton.
                this.joints.setElements((Joint[]) null);
                if (modelInstance != null) {
                        modelInstance.onLoad((instance) -> {
                                final Model model = instance.getInternalModelIfLoaded();
                                if (model.skeleton != null) {
                                        this.joints.setElements(model.skeleton.getBindPose().joints);
                                }
                        });
                }
        }

        public final void setListener(SelectJointListener listener) {
                this.selectedJointRenderer.setListener(listener);
        }

        public List<Joint> getJoints() {
                return this.joints;
        }

        @BindAutoInit
        public final void widgetAutoInit() {
                bindTo(this);

                this.title.setTextObject(TTxt.jointList);
                // The joint panel starts hidden; the select button toggles it.
                this.jointspanel.setVisible(false);
                showhide.addChangeListener((ev) -> jointspanel.setVisible(showhide.isSelected()));
        }

        @Override
        public void render(IGLApi gl, SceneView sceneView) {
                super.render(gl, sceneView);
                // The overlay is drawn after the preview and only while its renderer is active.
                if (this.selectedJointRenderer.isActive()) {
                        this.selectedJointRenderer.render(gl);
                }
        }

        @Override
        protected boolean isInputActive(UI ui) {
                // Camera input also needs the pointer outside the joint panel and toggle, so
                // working in the list does not move the camera.
                return super.isInputActive(ui) && isOver3d();
        }

        private boolean isOver3d() {
                return !jointspanel.isMouseOver() && !jointspanel.isMouseDown() && !showhide.isMouseOver();
        }

        @Override
        protected boolean onMouseMoved(UI ui, MouseEvent event) {
                boolean res = super.onMouseMoved(ui, event);

                // Hover pre-selection; fires a change and reports the event handled only when
                // pickPreSelect returns true.
                if (isOver3d() && this.selectedJointRenderer.isActive()) {
                        if (this.selectedJointRenderer.pickPreSelect(event.getPoint())) {
                                this.fireChange();
                                res = true;
                        }
                }

                return res;
        }

        @Override
        protected boolean onMouseClicked(UI ui, MouseEvent event) {
                boolean res = super.onMouseClicked(ui, event);

                // Selection runs after the base handler, which may also queue a geometry pick for
                // the same click.
                if (isOver3d() && this.selectedJointRenderer.isActive()) {
                        if (this.selectedJointRenderer.pickSelect(event.getPoint())) {
                                this.fireChange();
                                res = true;
                        }
                }

                return res;
        }

        /**
         * Comes from the list's selection, not from the overlay's pick.
         */
        public Joint getSelectedJoint() {
                return this.joints.getSelectedElement();
        }
}
