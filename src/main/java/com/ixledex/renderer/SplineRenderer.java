/*
 * Draws a spline for editing or picking: optional boxes at the control points, a polyline sampled
 * between consecutive control points, and, outside picking, orientation axes and tangent segments
 * at each control point. render reads the flags, scale and camera set through the setters, and
 * draws nothing when the spline has no control points. When a picker is passed, the boxes and the
 * curve take picker id colors instead of white, and the orientation and tangent overlays are
 * skipped. When a camera is set, overlay sizes grow with the distance to the camera. Scratch
 * objects taken from MemoryStack are returned at the end, and the line width and GL color are
 * reset to 1 and opaque white.
 */
package com.ixledex.renderer;

import com.ixledex.camera.IViewable;
import com.ixledex.math.Color4b;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

public final class SplineRenderer {

    /**
     * The width stays set on the GL context for every later line draw until it is changed again,
     * which is why render resets it to 1 before returning.
     */
    private final static void setLineWidth(Renderer r, float w) {
        r.getCurrentContext().getGL().glLineWidth(w);
    }

    private IViewable camera;
    private boolean selected;
    private boolean renderPosition;
    private boolean renderTangent;
    private boolean renderOrientation;
    /**
     * Multiplies the box size, the orientation axis length and the line widths; the tangent
     * segment length does not use it.
     */
    private float scale = 1f;

    public final IViewable getCamera() {
        return camera;
    }

    public final float getScale() {
        return scale;
    }

    public final boolean isRenderOrientation() {
        return renderOrientation;
    }

    public final boolean isRenderPosition() {
        return renderPosition;
    }

    public final boolean isRenderTangent() {
        return renderTangent;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * A non-null picker turns this into a hit-testing pass that draws only pickable geometry in id
     * colors.
     */
    public final void render(Renderer r, final Spline spline, Picker picker) {
        if (spline.size() > 0) {
            // These pooled temporaries are freed at the end of this block, after every drawing
            // step that uses them.
            Transform transform = MemoryStack.useTransform();
            Vec3 pos = MemoryStack.useVec3();
            GLc gl = r.getCurrentContext().getGL().getGLc();

            boolean hitTesting = picker != null;

            int size = spline.size();

            if (renderPosition) {
                Array boxes = new Array();

                for (int n = 0; n < size; n++) {
                    ControlPoint cp = spline.getControlPoint(n);

                    cp.getTransform().getPosition(pos);
                    // The box edge is scale, times distance / 100 when a camera is set: with scale
                    // 1 and a control point 200 units ahead, the box is 2 units wide.
                    float s = scale * 1;
                    if (camera != null)
                        s *= Utils.getDistanceToViewAlongForwardAxis(camera, pos) / 100f;
                    Vec3 dim = new Vec3(s, s, s);

                    // When picking, each control point is drawn with its own id color
                    Color4b color = Color4b.WHITE;
                    if (hitTesting) {
                        color = new Color4b().set(picker.getColorId(cp));
                    }

                    // The origin is pos minus half of dim, so the box is centered on the control
                    // point.
                    boxes.add(new Box(new Vec3().addScale(pos, dim, -.5f), dim, null).withColor(color));
                }

                // All boxes go to the renderer as one aggregated shape rather than one call per
                // box.
                ShapeRenderer.renderShape(r, false, true, null, Aggregation.of(boxes));
            }

            if (selected) {
                // A selected spline draws its curve at twice the scale in width; the width is
                // restored at the end of render.
                setLineWidth(r, scale * 2);
            }

            // A curve needs at least two control points to form a segment.
            if (size > 1) {
                if (hitTesting) {
                    gl.setColor(picker.getColorId(spline));
                }

                // Each of the size - 1 segments is sampled at 15 points with t = j / 14, from 0 to
                // 1 inclusive, so 4 control points give 3 × 15 = 45 vertices; the end of one
                // segment and the start of the next are both sampled.
                final int div = 15;
                final int polys = size - 1;

                int vertices = polys * div;

                BatchUtil util = BatchUtil.get();
                Batch b = Renderer.get().getBatch();
                // Reserves one index pair for each line between consecutive vertices, (vertices -
                // 1) × 2 in all: 45 vertices need 88 indices.
                b.reserve(vertices, (vertices - 1) << 1, Batch.PolygonType.LINES);
                b.alloc(false, false, false);

                for (int i = 0; i < polys; i++) {
                    for (int j = 0; j < div; j++) {
                        // The float cast keeps j / (div - 1) from being integer division, which
                        // would give 0 for every j below 14.
                        spline.getTransform(transform, i, i + 1, j / (float) (div - 1));
                        transform.getPosition(pos);

                        b.putVertex(util.pos(pos), null, null, null);
                    }
                }

                b.putLineStrip();
                // The batch is drawn only when rewind reports success, but it is freed either way.
                if (b.rewind())
                    r.render(b, null, false, false, null, 1);
                b.free();
            }
            // Orientation axes are a visual aid only and are not drawn while hit-testing.
            if (!hitTesting && renderOrientation) {
                final int splineSize = spline.size();
                if (splineSize != 0) {
                    LocalMemory mem = LocalMemory.get();
                    Vec3 xa = MemoryStack.useVec3();
                    Quat workQuat = MemoryStack.useQuat();
                    setLineWidth(r, scale * 2.5f);

                    // Each control point adds two vertices to each array, its center and the tip
                    // of one axis, forming one line segment, so i advances by 2 per control point.
                    Vec3Array verticesX = new Vec3Array(splineSize << 1);
                    Vec3Array verticesY = new Vec3Array(splineSize << 1);
                    Vec3Array verticesZ = new Vec3Array(splineSize << 1);
                    for (int i = 0, n = 0; n < splineSize; n++) {
                        ControlPoint cp = spline.getControlPoints().getValueAt(n);
                        Transform trans = cp.getTransform();

                        Vec3 center = trans.getPosition(mem.vec_4);

                        // Axes are 3 × scale long, scaled by distance / 100 when a camera is set:
                        // with scale 1 at distance 50, each axis is 1.5 units long.
                        float s = scale * 3;
                        if (camera != null)
                            s *= Utils.getDistanceToViewAlongForwardAxis(camera, center) / 100f;

                        // xa is reused as scratch for all three axes; each tip goes into its own
                        // LocalMemory vector before being stored in the arrays.
                        trans.getRotation(workQuat).getAxisX(xa);
                        Vec3 ax = mem.vec_1.addScale(center, xa, s);
                        trans.getRotation(workQuat).getAxisY(xa);
                        Vec3 ay = mem.vec_2.addScale(center, xa, s);
                        trans.getRotation(workQuat).getAxisZ(xa);
                        Vec3 az = mem.vec_3.addScale(center, xa, s);

                        verticesX.set(i, center);
                        verticesX.set(i + 1, ax);
                        verticesY.set(i, center);
                        verticesY.set(i + 1, ay);
                        verticesZ.set(i, center);
                        verticesZ.set(i + 1, az);

                        i += 2;
                    }

                    // X axes are drawn red, Y green and Z blue, all in one aggregated shape call.
                    ShapeRenderer.renderShape(r, false, true, null,
                            Aggregation.of(new Lines(verticesX).withColor(Color4b.RED),
                                    new Lines(verticesY).withColor(Color4b.GREEN),
                                    new Lines(verticesZ).withColor(Color4b.BLUE)));

                    // Only the MemoryStack objects are freed here; the LocalMemory vectors are
                    // not.
                    MemoryStack.freeVec3(xa);
                    MemoryStack.freeQuat(workQuat);
                }
            }

            // Tangent length ignores scale: the factor is 2, or distance / 100 × 2 with a camera,
            // times the spline weight, so at distance 300 with weight 0.5 the segment is 6 × 0.5 =
            // 3 tangent units long.
            if (!hitTesting && renderTangent && size > 0) {
                LocalMemory mem = LocalMemory.get();
                setLineWidth(r, scale * 2.5f);

                Vec3Array vertices = new Vec3Array(size << 1);
                for (int i = 0, n = 0; n < size; n++) {
                    ControlPoint cp = spline.getControlPoint(n);

                    Vec3 pos1 = cp.getTransform().getPosition(mem.vec_1);
                    Vec3 tan1 = cp.getTangent();

                    float s = 2;
                    if (camera != null)
                        s = Utils.getDistanceToViewAlongForwardAxis(camera, pos1) / 100f * 2;

                    Vec3 tan2 = mem.vec_2.addScale(pos1, tan1, s * spline.getWeight());

                    vertices.set(i++, pos1);
                    vertices.set(i++, tan2);
                }

                ShapeRenderer.renderShape(r, false, true, null, new Lines(vertices).withColor(Color4b.YELLOW));
            }

            // Restores the defaults so that later drawing gets neither the selection width nor a
            // leftover picker id color.
            setLineWidth(r, 1);
            gl.setColor(1f, 1f, 1f, 1f);

            MemoryStack.freeTransform(transform);
            MemoryStack.freeVec3(pos);
        }
    }

    public final void setCamera(IViewable camera) {
        this.camera = camera;
    }

    public final void setRenderOrientation(boolean renderOrientation) {
        this.renderOrientation = renderOrientation;
    }

    public final void setRenderPosition(boolean renderPosition) {
        this.renderPosition = renderPosition;
    }

    public final void setRenderTangent(boolean renderTangent) {
        this.renderTangent = renderTangent;
    }

    /**
     * Takes effect on the next render; it scales geometry and line widths but not tangent length.
     */
    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

}
