/*
 * Connects the manipulator to the scene picking pass. pickEvent decides whether to pick at all.
 * renderObjects draws the manipulator with a picker attached so its handles can be identified.
 * processPicked and pickMissed pass the outcome to the renderer's manipulator action: hovering
 * reports a handle through onOver, a left press through onPick.
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.util.GLUtil;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.SceneView;

import java.util.Set;

public class ManipulatorPicker implements Pickable {

    private final ManipulatorRenderer manipulatorRenderer;

    public ManipulatorPicker(ManipulatorRenderer manipulatorRenderer) {
        this.manipulatorRenderer = manipulatorRenderer;
    }

    @Override
    public boolean pickEvent(IGLApi gl, PickingEvent event, Area viewport) {
        // Picks only while a manipulator is shown, no handle is held by the action, and the event
        // is a left press or a pointer move.
        return manipulatorRenderer.getManipulatorType() != ManipulatorType.NONE
                && !manipulatorRenderer.getManipulatorAction().isPicking()
                && (event == PickingEvent.LeftPress || event == PickingEvent.Move);
    }

    @Override
    public void renderObjects(IGLApi gl, SceneView sceneView, Picker picker) {
        GLUtil.setCameraForPicking(gl.getGL(), sceneView);
        manipulatorRenderer.setPicker(picker);
        manipulatorRenderer.render(gl, sceneView);
        // Detached after drawing, so later renders by the renderer run without a picker.
        manipulatorRenderer.setPicker(null);
    }

    @Override
    public void processPicked(IGLApi gl, PickingEvent event, Area viewport, Object lastPicked, Set<Object> picked) {
        // Hits on anything other than a manipulator handle are ignored.
        if (lastPicked instanceof ManipulatorPickID) {
            ManipulatorPickID manipulatorPickID = (ManipulatorPickID) lastPicked;
            if (event == PickingEvent.Move) {
                manipulatorRenderer.getManipulatorAction().onOver(manipulatorPickID);
            } else if (event == PickingEvent.LeftPress) {
                manipulatorRenderer.getManipulatorAction().onPick(manipulatorPickID);
            }
        }
    }

    @Override
    public void pickMissed(IGLApi gl, PickingEvent event, Area viewport) {
        manipulatorRenderer.getManipulatorAction().cancelPicking();
    }
}
