/*
 * Draws the in-scene gizmo that moves, scales or rotates the transform that the ManipulatorService
 * exposes, and draws it a second way for picking. Each render call reads the camera, derives a
 * zoom-dependent viewScale from the distance to the service position, turns off depth testing, and
 * sends work to one of three builders. Each builder collects shapes into an Array, places them at
 * the service position (with the transform's rotation in local modes), and hands them to
 * ShapeRenderer. When a Picker is set, handle colours carry pick ids instead of display colours,
 * and the drag indicators are skipped. Drag endpoints arrive through the pick setters, are drawn
 * only when their whole group is non-null, and are all cleared by lockEvents and unlockEvents.
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.plugin.renderer.PluggableSceneViewRenderable;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Ellipse;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

/**
 * An in-world transform manipulator allowing to resize, rotate and translate the {@link Transformable}'s transform.
 *
 */
public class ManipulatorRenderer implements PluggableSceneViewRenderable.PluggableRenderer, IViewable {

    /**
     * Capability codes passed to glEnable and glDisable around the gizmo passes.
     */
    private static final int GL_DEPTH_TEST = 2929;
    private static final int GL_BLEND = 3042;

    /**
     * Indicator sizes are multiplied by getViewScaleAt at the point drawn, so the arrow and the
     * cube keep a similar size on screen at any zoom.
     */
    private static final float INDICATOR_ARROW_SIZE = 0.13333334f;
    private static final int INDICATOR_CIRCLE_SLICES = 40;
    private static final float INDICATOR_CUBE_SIZE = 0.1f;
    /**
     * Minimum distance the guide lines of a drag indicator reach past each end, so the line leaves
     * the view instead of stopping visibly.
     */
    private static final int INDICATOR_LINE_LENGTH = 1000;

    private static final float LINE_WIDTH_POS = 5f;
    private static final float LINE_WIDTH_ROT = 7f;
    /**
     * Colour for a hovered handle and for the drag indicator lines. It is shared, so callers must
     * not modify it.
     */
    private static final Color4b SELECTED_COLOR = new Color4b().set(0.2f, 0.7f, 0.5f, 1.0f);

    /**
     * NONE makes render draw nothing and cancel any pick in progress, so the gizmo stays hidden
     * until a type is set.
     */
    private ManipulatorType manipulatorType = ManipulatorType.NONE;
    /**
     * Stays 1.0 until the first render. After that it holds the value worked out for the current
     * frame and scales every handle length and size.
     */
    private float viewScale = 1.0f;
    private PluggableSceneViewRenderable.EventController eventController;
    private ManipulatorService manipulatorService;
    private final ManipulatorComponent manipulatorComponent;
    private final ManipulatorPicker manipulatorPicker;
    private final ManipulatorAction manipulatorAction;
    private View view;
    private Picker picker;

    // actions
    private Vec3 pickPosOrigin;
    private Vec3 pickPosStart;
    private Vec3 pickPosEnd;

    private Vec3 pickSclStart;
    private Vec3 pickSclEnd;

    private Vec3 pickRotOrigin;
    private Vec3 pickRotDirStart;
    private Vec3 pickRotDirEnd;

    /**
     * The component, picker and action are fixed for the renderer's life. The service, the Picker
     * and the event controller come later through setters and must be set before render or
     * lockEvents uses them.
     */
    public ManipulatorRenderer(ManipulatorComponent component, ManipulatorPicker picker, ManipulatorAction action) {
        manipulatorComponent = component;
        manipulatorPicker = picker;
        manipulatorAction = action;
    }

    public ManipulatorComponent getManipulatorComponent() {
        return manipulatorComponent;
    }

    public ManipulatorAction getManipulatorAction() {
        return manipulatorAction;
    }

    public ManipulatorService getManipulatorService() {
        return manipulatorService;
    }

    public void setManipulatorService(ManipulatorService service) {
        manipulatorService = service;
    }

    public ManipulatorType getManipulatorType() {
        return manipulatorType;
    }

    public void setManipulatorType(ManipulatorType type) {
        manipulatorType = type;
    }

    @Override
    public void setEventController(PluggableSceneViewRenderable.EventController controller) {
        eventController = controller;
    }

    /**
     * A non-null Picker switches the builders into picking mode: handles get id colours from the
     * Picker and drag indicators are not drawn.
     */
    public void setPicker(Picker picker) {
        this.picker = picker;
    }

    public Vec3 getPickPosEnd() {
        return pickPosEnd;
    }

    public Vec3 getPickPosOrigin() {
        return pickPosOrigin;
    }

    public Vec3 getPickPosStart() {
        return pickPosStart;
    }

    public void setPickPosEnd(Vec3 value) {
        pickPosEnd = value;
    }

    public void setPickPosOrigin(Vec3 value) {
        pickPosOrigin = value;
    }

    public void setPickPosStart(Vec3 value) {
        pickPosStart = value;
    }

    public Vec3 getPickRotDirEnd() {
        return pickRotDirEnd;
    }

    public Vec3 getPickRotDirStart() {
        return pickRotDirStart;
    }

    public Vec3 getPickRotOrigin() {
        return pickRotOrigin;
    }

    public void setPickRotDirEnd(Vec3 value) {
        pickRotDirEnd = value;
    }

    public void setPickRotDirStart(Vec3 value) {
        pickRotDirStart = value;
    }

    public void setPickRotOrigin(Vec3 value) {
        pickRotOrigin = value;
    }

    public Vec3 getPickSclEnd() {
        return pickSclEnd;
    }

    public Vec3 getPickSclStart() {
        return pickSclStart;
    }

    public void setPickSclEnd(Vec3 value) {
        pickSclEnd = value;
    }

    public void setPickSclStart(Vec3 value) {
        pickSclStart = value;
    }

    /**
     * Holds the view from the latest render call, so it is null before the first frame.
     */
    public View getView() {
        return view;
    }

    @Override
    public Pickable getPickable() {
        return manipulatorPicker;
    }

    @Override
    public void bindToSurface(Widget surface) {
        surface.addKeyListener(manipulatorAction);
        surface.addMouseListener(manipulatorAction);
        surface.addMouseMotionListener(manipulatorAction);
    }

    @Override
    public void render(IGLApi api, SceneView sceneView) {
        // With no manipulator type, any drag in progress is cancelled so it cannot continue once a
        // type is chosen again.
        if (manipulatorType == ManipulatorType.NONE) {
            manipulatorAction.cancelPicking();
            return;
        }

        // This must run first because every builder reads view and viewScale.
        updateFromView(sceneView);

        IGL gl = api.getGL();
        // Depth testing is off so the handles draw on top of scene geometry even when they are
        // inside it. It is turned back on at the end of this method.
        gl.glDisable(GL_DEPTH_TEST);

        switch (manipulatorType) {
            case TRANSLATE_WORLD:
                renderTranslate(api, true);
                break;
            case SCALE_LOCAL:
            case SCALE_WORLD:
                renderScale(api, manipulatorType == ManipulatorType.SCALE_WORLD);
                break;
            case ROTATE_LOCAL:
            case ROTATE_WORLD:
                renderRotate(api, manipulatorType == ManipulatorType.ROTATE_WORLD);
                break;
            default:
                // no rendering
                break;
        }

        gl.glEnable(GL_DEPTH_TEST);
    }

    @Override
    public void destroy(IGLApi api) {
        // nothing to do
    }

    @Override
    public Mat4x4 getLookAt(Mat4x4 out) {
        // Depends on the view stored by the last render, so calling it before any frame would
        // dereference a null view.
        out.set(view.modelview.getMatrix());
        return out;
    }

    private void updateFromView(SceneView sceneView) {
        view = sceneView.getView();

        // the view scale is used when it comes to render depending on camera zoom
        viewScale = getViewScaleAt(manipulatorService.getPosition());
    }

    /**
     * The divisor sets how fast the gizmo grows with distance, and the floor of 1 stops it
     * shrinking up close. For example, a distance of 30 gives 5 and a distance of 3 gives 1.
     */
    private float getViewScaleAt(Vec3 pointOfInterest) {
        return MathFunc.max(1.0f, getDistanceToView(pointOfInterest) / 6.0f);
    }

    private final float getDistanceToView(Vec3 pointOfInterest) {
        float distance = Utils.getDistanceToViewAlongForwardAxis(view.modelview.getMatrix(), pointOfInterest);
        Projection projection = view.projection;
        // Moving an orthographic camera closer does not enlarge anything, so its zoom factor is
        // folded into the distance to keep the gizmo scaling with what is seen.
        if (projection.isOrthographic()) {
            distance *= projection.getOrthographic().getZoom();
        }
        return distance;
    }

    private void renderTranslate(IGLApi api, boolean world) {
        final IGL gl = api.getGL();

        final float viewScale = this.viewScale;
        // Plane squares have edges of a quarter of viewScale, and the centre box and arrow cones
        // use a tenth. At viewScale 5, the squares are 1.25 and the cones are 0.5.
        final float distance = viewScale * 0.25f;
        final float invPointSize = viewScale / 10.0f;

        // A drag counts as started only once both start and end exist. This also makes isActive
        // hide handles that do not show with an indicator.
        final boolean hasPick = pickPosStart != null && pickPosEnd != null;
        final boolean showT = isActive(hasPick, ManipulatorPickID.TRANSLATE);
        final boolean showTx = isActive(hasPick, ManipulatorPickID.TRANSLATE_X);
        final boolean showTy = isActive(hasPick, ManipulatorPickID.TRANSLATE_Y);
        final boolean showTz = isActive(hasPick, ManipulatorPickID.TRANSLATE_Z);
        final boolean showTxy = isActive(hasPick, ManipulatorPickID.TRANSLATE_XY);
        final boolean showTyz = isActive(hasPick, ManipulatorPickID.TRANSLATE_YZ);
        final boolean showTzx = isActive(hasPick, ManipulatorPickID.TRANSLATE_XZ);

        Array shapes = new Array<>();
        Vec3 position = manipulatorService.getPosition();
        // In world mode the shared identity rotation is used. Otherwise the rotation is copied
        // from the transform into a fresh Quat.
        Quat rotation = world ? Quat.IDENTITY : getTransform().getRotation(new Quat());

        if (showTxy) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE_XY);
            shapes.add(new Box(getPoint(ManipulatorPickID.TRANSLATE_XY, false), new Vec3(distance, distance, 0), null).withColor(color));
        }

        if (showTyz) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE_YZ);
            shapes.add(new Box(getPoint(ManipulatorPickID.TRANSLATE_YZ, false), new Vec3(0, distance, distance), null).withColor(color));
        }

        if (showTzx) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE_XZ);
            shapes.add(new Box(getPoint(ManipulatorPickID.TRANSLATE_XZ, false), new Vec3(distance, 0, distance), null).withColor(color));
        }

        // The translucent plane squares are drawn in a blended pass of their own only when not
        // picking. In picking mode they are not cleared here, so they join the axis shapes in the
        // next batch and are drawn without blending.
        if (!shapes.isEmpty() && picker == null) {
            gl.glEnable(GL_BLEND);
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes).at(position, rotation));
            gl.glDisable(GL_BLEND);

            shapes.clear();
        }

        if (showT) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE);
            // The free-move handle is a small cube at the gizmo origin.
            shapes.add(new Box(getPoint(ManipulatorPickID.ORIGIN, false), new Vec3(invPointSize, invPointSize, invPointSize), null).withColor(color));
        }

        if (showTx) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE_X);
            // Each axis handle is a line from the origin to the tip at viewScale along that axis,
            // capped by a cone at the tip. The placement of the whole aggregation supplies
            // position and rotation.
            Vec3 point = new Vec3().multiply(Vec3.AXIS_X, viewScale);
            shapes.add(Lines.line(getPoint(ManipulatorPickID.TRANSLATE_X, false), point).withColor(color));
            shapes.add(new Cone(invPointSize, invPointSize / 2.0f, 0, null, 4, true).withColor(color).at(point, Orientation.AXIS_X));
        }

        if (showTy) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE_Y);
            Vec3 point = new Vec3().multiply(Vec3.AXIS_Y, viewScale);
            shapes.add(Lines.line(getPoint(ManipulatorPickID.TRANSLATE_Y, false), point).withColor(color));
            shapes.add(new Cone(invPointSize, invPointSize / 2.0f, 0, null, 4, true).withColor(color).at(point, Orientation.AXIS_Y));
        }

        if (showTz) {
            Color4b color = getPickColor(ManipulatorPickID.TRANSLATE_Z);
            Vec3 point = new Vec3().multiply(Vec3.AXIS_Z, viewScale);
            shapes.add(Lines.line(getPoint(ManipulatorPickID.TRANSLATE_Z, false), point).withColor(color));
            shapes.add(new Cone(invPointSize, invPointSize / 2.0f, 0, null, 4, true).withColor(color).at(point, Orientation.AXIS_Z));
        }

        if (!shapes.isEmpty()) {
            // Line width is multiplied by UI.SCALE to follow the interface scale and is reset to 1
            // afterwards, so later GL drawing is not affected.
            gl.glLineWidth(LINE_WIDTH_POS * UI.SCALE);
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes).at(position, rotation));
            gl.glLineWidth(1.0f);

            shapes.clear();
        }

        // Indicators are drawn in world space, not relative to the gizmo, and never in picking
        // mode.
        if (picker == null) {
            if (hasPick) {
                renderIndicatorFromTo(api, pickPosOrigin, pickPosStart, pickPosEnd);
            }
        }
    }

    /**
     * Draws a drag from start to end. Guide lines run beyond both ends along the drag direction,
     * and a coloured shaft with an arrow head runs from start to end.
     */
    private void renderIndicatorFromTo(IGLApi api, Vec3 pointOfInterest, Vec3 start, Vec3 end) {
        final IGL gl = api.getGL();

        Array shapes = new Array<>();

        Vec3 d = new Vec3().subtract(end, start);
        // normalize turns d into a unit direction and returns the original length, which is later
        // used to decide whether an arrow is drawn.
        float length = d.normalize();
        float farLength = MathFunc.max(length, INDICATOR_LINE_LENGTH); // to ensure it is visible, it ends out of the viewing frustum
        Vec3 farStart = new Vec3();
        Vec3 farEnd = new Vec3();

        // Extending by at least the far length in both directions turns the guide into a line
        // through start and end that runs past the view.
        farStart.addScale(start, d, -farLength);
        farEnd.addScale(end, d, farLength);

        // The pick id of the action chooses both whether guides are drawn and the shaft colour
        // through getDefaultColor.
        ManipulatorPickID pickId = manipulatorAction.getPickId();
        // render a line along the translation (that may be normalized by a translation plane normal)
        // if the translation was not done on a plane
        if (pickId != ManipulatorPickID.TRANSLATE_XY && pickId != ManipulatorPickID.TRANSLATE_XZ && pickId != ManipulatorPickID.TRANSLATE_YZ) {
            shapes.add(Lines.line(farStart, start).withColor(SELECTED_COLOR));
            shapes.add(Lines.line(end, farEnd).withColor(SELECTED_COLOR));

            // render point of interest if present
            if (pointOfInterest != null) {
                // The cube's edge is 0.1 times the view scale at the point of interest, so at
                // viewScale 4 it is 0.4 on each axis.
                shapes.add(new Box(pointOfInterest, new Vec3().multiply(Vec3.ONE, getViewScaleAt(pointOfInterest) * INDICATOR_CUBE_SIZE), null)
                    .withColor(SELECTED_COLOR));
            }
        }

        // render the direction only when the translation has an affect
        if (length != 0f) {
            // scale the arrow depending on the view scale
            float connectionEndSize = getViewScaleAt(end) * INDICATOR_ARROW_SIZE;

            // adjust the cone length (the line is hidden by the cone if the cone is longer than the length)
            float connectionAdjustedEndLength = MathFunc.min(connectionEndSize, length);
            // Cone lengths below 1 are dropped to 0, so small arrows draw a bare shaft to end. For
            // example, an arrow size of 0.4 on a drag of 10 gives min(0.4, 10) = 0.4, which
            // becomes 0. An arrow size of 2 keeps a cone of length 2 that ends at end.
            if (connectionAdjustedEndLength < 1) {
                connectionAdjustedEndLength = 0f;
            }

            // The shaft stops where the cone begins, at end minus the cone length along d, so line
            // and cone do not overlap.
            Vec3 arrowPosition = new Vec3().addScale(end, d, -connectionAdjustedEndLength);
            shapes.add(Lines.line(start, arrowPosition).withColor(getDefaultColor(pickId)));

            // render the arrow
            if (connectionAdjustedEndLength > 0) {
                // The cone is built along Y, so it is turned from the Y axis onto the drag
                // direction.
                Quat rotation = new Quat().setVectorRotation(Vec3.AXIS_Y, d);
                Cone arrow = new Cone(connectionAdjustedEndLength, connectionEndSize / 2.0f, 0, null, 4, true).withColor(getDefaultColor(pickId));
                shapes.add(arrow.at(arrowPosition, rotation));
            }
        }

        if (!shapes.isEmpty()) {
            gl.glLineWidth(LINE_WIDTH_POS * UI.SCALE);
            // No placement is applied, because start, end and the point of interest are already
            // world coordinates.
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes));
            gl.glLineWidth(1.0f);

            shapes.clear();
        }
    }

    private void renderRotate(IGLApi api, boolean world) {
        final IGL gl = api.getGL();

        Vec3 position = manipulatorService.getPosition();
        Quat rotation = world ? Quat.IDENTITY : getTransform().getRotation(new Quat());

        float viewScale = this.viewScale;
        // A rotation drag needs the centre and both unit directions before its indicator can be
        // drawn.
        final boolean hasPick = pickRotOrigin != null && pickRotDirStart != null && pickRotDirEnd != null;
        final boolean showRx = isActive(hasPick, ManipulatorPickID.ROTATE_X);
        final boolean showRy = isActive(hasPick, ManipulatorPickID.ROTATE_Y);
        final boolean showRz = isActive(hasPick, ManipulatorPickID.ROTATE_Z);

        Array shapes = new Array<>();
        // The plain white axes are a reference shown only before a drag starts. Once the indicator
        // exists they are left out.
        if (!hasPick) {
            if (showRx || showRy || showRz) {
                shapes.add(new Axis(viewScale).withColor(getUnpickableColor()));
            }
        }

        if (!shapes.isEmpty()) {
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes).at(position, rotation));
            shapes.clear();
        }

        if (showRx) {
            Color4b color = getPickColor(ManipulatorPickID.ROTATE_X);
            // Each ring is a wire circle of radius viewScale about the origin, turned to face its
            // axis. Its radius matches the length of the indicator spokes below.
            shapes.add(new Ellipse(viewScale, viewScale, null, INDICATOR_CIRCLE_SLICES).withColor(color).wired().at(getPoint(ManipulatorPickID.ORIGIN, false), Orientation.AXIS_X));
        }
        if (showRy) {
            Color4b color = getPickColor(ManipulatorPickID.ROTATE_Y);
            shapes.add(new Ellipse(viewScale, viewScale, null, INDICATOR_CIRCLE_SLICES).withColor(color).wired().at(getPoint(ManipulatorPickID.ORIGIN, false), Orientation.AXIS_Y));
        }
        if (showRz) {
            Color4b color = getPickColor(ManipulatorPickID.ROTATE_Z);
            shapes.add(new Ellipse(viewScale, viewScale, null, INDICATOR_CIRCLE_SLICES).withColor(color).wired().at(getPoint(ManipulatorPickID.ORIGIN, false), Orientation.AXIS_Z));
        }

        if (!shapes.isEmpty()) {
            gl.glLineWidth(LINE_WIDTH_ROT * UI.SCALE);
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes).at(position, rotation));
            gl.glLineWidth(1.0f);

            shapes.clear();
        }

        // Outside picking mode, the rotation indicator is a path of four points: centre to the
        // start direction tip, then centre to the end direction tip. Both tips are scaled by
        // viewScale.
        if (picker == null) {
            if (hasPick) {
                LocalMemory memory = LocalMemory.get();

                Vec3Array path = new Vec3Array(4);
                path.set(0, pickRotOrigin);
                path.set(1, memory.vec_1.addScale(pickRotOrigin, pickRotDirStart, viewScale));
                path.set(2, pickRotOrigin);
                path.set(3, memory.vec_1.addScale(pickRotOrigin, pickRotDirEnd, viewScale));

                shapes.add(new Lines(path));
            }
        }

        if (!shapes.isEmpty()) {
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes));
            shapes.clear();
        }
    }

    private void renderScale(IGLApi api, boolean world) {
        Vec3 position = manipulatorService.getPosition();
        Quat rotation = world ? Quat.IDENTITY : getTransform().getRotation(new Quat());

        final boolean hasPick = pickSclStart != null && pickSclEnd != null;
        final boolean showS = isActive(hasPick, ManipulatorPickID.SCALE);
        final boolean showSxy = isActive(hasPick, ManipulatorPickID.SCALE_XY);
        final boolean showSyz = isActive(hasPick, ManipulatorPickID.SCALE_YZ);
        final boolean showSy = isActive(hasPick, ManipulatorPickID.SCALE_Y);
        final boolean showSzx = isActive(hasPick, ManipulatorPickID.SCALE_XZ);
        final boolean showSx = isActive(hasPick, ManipulatorPickID.SCALE_X);
        final boolean showSz = isActive(hasPick, ManipulatorPickID.SCALE_Z);

        // Axis and uniform scale handles are cubes a tenth of viewScale on a side, and plane
        // handles are half that size. At viewScale 5 that gives 0.5 and 0.25.
        Vec3 invPointSize = new Vec3().multiply(Vec3.ONE, viewScale / 10f);
        Vec3 halfInvPointSize = new Vec3().multiply(invPointSize, .5f);

        Array shapes = new Array<>();

        // The white axes show the lines that the axis scale cubes sit on.
        if (showSx || showSy || showSz) {
            shapes.add(new Axis(viewScale).withColor(getUnpickableColor()));
        }

        if (showSxy) {
            // Each plane handle hangs on a white line from the origin to its diagonal point from
            // getPoint.
            shapes.add(Lines.line(getPoint(ManipulatorPickID.ORIGIN, false), getPoint(ManipulatorPickID.SCALE_XY, false))
                    .withColor(getUnpickableColor()));
        }

        if (showSyz) {
            shapes.add(Lines.line(getPoint(ManipulatorPickID.ORIGIN, false), getPoint(ManipulatorPickID.SCALE_YZ, false))
                    .withColor(getUnpickableColor()));
        }

        if (showSzx) {
            shapes.add(Lines.line(getPoint(ManipulatorPickID.ORIGIN, false), getPoint(ManipulatorPickID.SCALE_XZ, false))
                    .withColor(getUnpickableColor()));
        }

        if (showS) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE, false), invPointSize, null).withColor(color)
                    .at(-invPointSize.x / 2, -invPointSize.y / 2, -invPointSize.z / 2));
        }

        if (showSx) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE_X);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE_X, false), invPointSize, null).withColor(color)
                    .at(-invPointSize.x / 2, -invPointSize.y / 2, -invPointSize.z / 2));
        }

        if (showSy) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE_Y);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE_Y, false), invPointSize, null).withColor(color)
                    .at(-invPointSize.x / 2, -invPointSize.y / 2, -invPointSize.z / 2));
        }

        if (showSz) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE_Z);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE_Z, false), invPointSize, null).withColor(color)
                    .at(-invPointSize.x / 2, -invPointSize.y / 2, -invPointSize.z / 2));
        }

        if (showSxy) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE_XY);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE_XY, false), halfInvPointSize, null).withColor(color)
                    .at(-halfInvPointSize.x / 2, -halfInvPointSize.y / 2, -halfInvPointSize.z / 2));
        }

        if (showSyz) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE_YZ);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE_YZ, false), halfInvPointSize, null).withColor(color)
                    .at(-halfInvPointSize.x / 2, -halfInvPointSize.y / 2, -halfInvPointSize.z / 2));
        }

        if (showSzx) {
            Color4b color = getPickColor(ManipulatorPickID.SCALE_XZ);
            shapes.add(new Box(getPoint(ManipulatorPickID.SCALE_XZ, false), halfInvPointSize, null).withColor(color)
                    .at(-halfInvPointSize.x / 2, -halfInvPointSize.y / 2, -halfInvPointSize.z / 2));
        }

        if (!shapes.isEmpty()) {
            ShapeRenderer.renderShape(api, true, null, Aggregation.of(shapes).at(position, rotation));
            shapes.clear();
        }

        if (picker == null) {
            if (hasPick) {
                // A null point of interest means the scale indicator draws only the guide lines
                // and the arrow, with no cube.
                renderIndicatorFromTo(api, null, pickSclStart, pickSclEnd);
            }
        }
    }

    private Transform getTransform() {
        // When the transformable returns no transform, a new default Transform stands in so
        // rotation reads still succeed.
        Transform transform = manipulatorService.getTransformable().getTransform(new Transform());
        return transform == null ? new Transform() : transform;
    }

    private Color4b getPickColor(ManipulatorPickID pickId) {
        Picker picker = this.picker;
        // In picking mode each handle is drawn in a colour that the Picker derives from its pick
        // id, so reading a pixel tells which handle is under it.
        if (picker != null) {
            int colorId = picker.getColorId(pickId);
            return new Color4b().set(colorId);
        }

        // The highlight is shown only while hovering. During an active drag the handle keeps its
        // default colour.
        if (manipulatorAction.isOverOrPicking(pickId) && !manipulatorAction.isPicking()) {
            return SELECTED_COLOR;
        }

        return getDefaultColor(pickId);
    }

    private Color4b getDefaultColor(ManipulatorPickID pickId) {
        switch (pickId) {
            case TRANSLATE:
                return new Color4b().set(0.6f, 0.6f, 0.6f, 1.0f);
            case TRANSLATE_X:
            case ROTATE_X:
            case SCALE_X:
                return Color4b.RED;
            case TRANSLATE_Y:
            case ROTATE_Y:
            case SCALE_Y:
                return Color4b.GREEN;
            case TRANSLATE_Z:
            case ROTATE_Z:
            case SCALE_Z:
                return Color4b.BLUE;
            // Plane handles use a colour at 0.25 alpha. This is why renderTranslate draws them
            // with blending enabled.
            case TRANSLATE_YZ:
                return new Color4b().set(1.0f, 0.0f, 0.0f, 0.25f);
            case TRANSLATE_XZ:
                return new Color4b().set(0.0f, 1.0f, 0.0f, 0.25f);
            case TRANSLATE_XY:
                return new Color4b().set(0.0f, 0.0f, 1.0f, 0.25f);
            case SCALE_XY:
            case SCALE_XZ:
            case SCALE_YZ:
            case SCALE:
                return  Color4b.LIGHT_DARK_GREY;
        }
        // Any id without a case here, such as ORIGIN, gets the white used for non-pickable parts.
        return getUnpickableColor();
    }

    private static Color4b getUnpickableColor() {
        return Color4b.WHITE;
    }

    /**
     * Returns a handle's position relative to the gizmo origin, or in world space when absolute is
     * true. For example, SCALE_XY at viewScale 6 gives (2, 2, 0), and with absolute set the
     * service position is added to that. Ids with no case throw IllegalStateException.
     */
    public Vec3 getPoint(ManipulatorPickID pickId, boolean absolute) {
        Vec3 result;
        float distance = viewScale / 3f;

        switch (pickId) {
            case ORIGIN:
            case TRANSLATE:
            case TRANSLATE_X:
            case TRANSLATE_Y:
            case TRANSLATE_Z:
            case TRANSLATE_XY:
            case TRANSLATE_XZ:
            case TRANSLATE_YZ:
            case SCALE:
            case ROTATE_X:
            case ROTATE_Y:
            case ROTATE_Z:
                // The shared ZERO constant is returned only when nothing changes it. In the
                // absolute case the position is added into result, so a fresh vector is needed.
                result = absolute ? new Vec3() : Vec3.ZERO;
                break;

            case SCALE_X:
                result = new Vec3(viewScale, 0, 0);
                break;

            case SCALE_Y:
                result = new Vec3(0, viewScale, 0);
                break;

            case SCALE_Z:
                result = new Vec3(0, 0, viewScale);
                break;

            case SCALE_XY:
                result = new Vec3(distance, distance, 0);
                break;

            case SCALE_XZ:
                result = new Vec3(distance, 0, distance);
                break;

            case SCALE_YZ:
                result = new Vec3(0, distance, distance);
                break;

            default:
                throw new IllegalStateException("Not supported: " + pickId);
        }

        if (absolute)
            result.add(manipulatorService.getPosition());

        return result;
    }

    void lockEvents() {
        // Both methods reset all drag indicators, so no stale lines from a previous drag remain
        // after events are locked or unlocked.
        eventController.lockEvents(this);
        clearIndicators();
    }

    void unlockEvents() {
        eventController.unlockEvents(this);
        clearIndicators();
    }

    private void clearIndicators() {
        pickPosOrigin = pickPosStart = pickPosEnd = null;
        pickRotOrigin = pickRotDirStart = pickRotDirEnd = null;
        pickSclStart = pickSclEnd = null;
    }

    /**
     * When nothing is being picked, every handle is shown. During a pick, only the picked handle
     * is shown, and once the drag has its endpoints it stays visible only if its id says to show
     * it with the indicator.
     */
    public boolean isActive(boolean hasPick, ManipulatorPickID pickId) {
        return !manipulatorAction.isPicking() ||
            (manipulatorAction.isPicking(pickId) && (!hasPick || pickId.isShowWithIndicator()));
    }

}
