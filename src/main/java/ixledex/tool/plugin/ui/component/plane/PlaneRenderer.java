/*
 * Draws the active cutting plane as a pluggable scene renderer and supplies PlanePicker as its
 * pickable. render draws nothing unless the PlaneComponent is active. Otherwise it builds a normal
 * line and a square in local space, both sized by the configured unit, and places them with the
 * PlaneObject's transform.
 */
package ixledex.tool.plugin.ui.component.plane;

import ixledex.tool.plugin.renderer.PluggableSceneViewRenderable;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.util.Array;

public class PlaneRenderer implements PluggableSceneViewRenderable.PluggableRenderer {
    /**
     * Set by PlanePicker only for the length of a picking render, and null otherwise.
     */
    private Picker picker;
    private final PlaneComponent planeComponent;
    private final PlanePicker planePicker;
    private final ComponentConfiguration componentConfiguration;

    public PlaneRenderer(PlaneComponent planeComponent, PlanePicker planePicker, ComponentConfiguration componentConfiguration) {
        this.planeComponent = planeComponent;
        this.planePicker = planePicker;
        this.componentConfiguration = componentConfiguration;
    }

    public PlaneComponent getPlaneComponent() {
        return this.planeComponent;
    }

    public PlanePicker getPlanePicker() {
        return this.planePicker;
    }

    public ComponentConfiguration getComponentConfiguration() {
        return this.componentConfiguration;
    }

    public void setPicker(Picker picker) {
        this.picker = picker;
    }

    @Override
    public Pickable getPickable() {
        return this.planePicker;
    }

    @Override
    public void render(IGLApi gl, SceneView sceneView) {
        // An inactive plane draws nothing, in both normal and picking passes.
        if (this.planeComponent.isActive()) {
            renderPlane(gl, this.planeComponent.getPlaneObject());
        }
    }

    /**
     * Local X is the plane normal, as in PlaneObject. With unit 10 this gives a line from the
     * origin to (10,0,0) and a quad built from (0,10,0) and (0,0,10) placed at (0,-5,-5); the
     * whole group is then moved by the plane's transform.
     */
    private void renderPlane(IGLApi gl, PlaneObject planeObject) {
        Transform t = planeObject.getTransform(new Transform());
        int unit = this.componentConfiguration.getUnit();
        Vec3 from = Vec3.ZERO;
        Vec3 line = Vec3.AXIS_X;
        Vec3 to = new Vec3();

        float f = (float) unit;
        // to becomes from plus line times unit, the tip of the normal line one unit along X.
        to = to.addScale(from, line, f);
        Array shapeGeometries = new Array<>();
        shapeGeometries.add(Lines.line(from, to));
        Quad quad = new Quad(new Vec3(0.0f, f, 0.0f), new Vec3(0.0f, 0.0f, f), null);
        // f changes meaning here, from the full size to minus half of it, and is then used as the
        // quad's Y and Z offset.
        f = -f / 2.0f;
        shapeGeometries.add(quad.at(0.0f, f, f));
        ShapeRenderer.renderShape(gl, true, null, Aggregation.of(shapeGeometries).at(t));
    }

    @Override
    public void destroy(IGLApi gl) {
    }
}
