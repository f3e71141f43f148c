/*
 * Lets the plane take part in picking by drawing it through the shared PlaneRenderer with a Picker
 * attached. renderObjects sets up the camera for picking, gives the renderer the picker for one
 * render and then clears it. pickEvent always returns false, and the other picking callbacks make
 * no changes.
 */
package ixledex.tool.plugin.ui.component.plane;

import ixledex.tool.util.GLUtil;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.SceneView;

import java.util.Set;

public class PlanePicker implements Pickable {
    private final PlaneRenderer planeRenderer;

    public PlanePicker(PlaneRenderer planeRenderer) {
        this.planeRenderer = planeRenderer;
    }

    @Override
    public void renderObjects(IGLApi gl, SceneView sceneView, Picker picker) {
        GLUtil.setCameraForPicking(gl.getGL(), sceneView);
        // The picker is set only around this render, so ordinary rendering runs with a null
        // picker.
        this.planeRenderer.setPicker(picker);
        this.planeRenderer.render(gl, sceneView);
        this.planeRenderer.setPicker(null);
    }

    @Override
    public boolean pickEvent(IGLApi gl, PickingEvent event, Area pickingArea) {
        return false;
    }

    @Override
    public void processPicked(IGLApi gl, PickingEvent event, Area pickingArea, Object picked, Set<Object> computed) {
        if (!(picked instanceof PlaneObject)) {
        }
    }

    @Override
    public void pickMissed(IGLApi gl, PickingEvent event, Area pickingArea) {
    }
}
