/*
 * Builds an ellipse, circular arc or circle lying in the XZ plane around the origin, either as a
 * filled polygon or as a line outline depending on the inherited fill flag. The shape is sized by
 * reserve and written by triangulate, and both must see the same fill setting. This matters
 * because triangulate writes segments + 1 rim vertices, plus a centre vertex when filled, starting
 * at the offset the builder returns.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.visibility.Cylinder;

public class Ellipse extends AbstractGeometry<Ellipse> {
    private float radiusX;
    private float radiusY;
    /**
     * Fractions of a full turn, x the start and y the end; null means the whole ellipse from 0 to
     * 1.
     */
    private Vec2 arcRange; // null for full ellipse
    private int segments;

    public Ellipse(float radiusX, float radiusY, Vec2 arcRange, int segments) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.arcRange = arcRange;
        this.segments = segments;
    }

    private Batch.PolygonType polygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    /**
     * Both fractions must lie in 0..1 and anything outside is rejected; a start past the end is
     * allowed and wraps through 0.
     */
    public static Ellipse arc(float radius, Vec2 angleRange, int segments) {
        float ar0 = angleRange.x, ar1 = angleRange.y;
        if (ar0 < 0 || ar0 > 1)
            throw new IllegalArgumentException("Invalid start angle ("
                    + ar0 + "), must be in range 0..1");
        if (ar1 < 0 || ar1 > 1)
            throw new IllegalArgumentException("Invalid end angle ("
                    + ar1 + "), must be in range 0..1");
        return new Ellipse(radius, radius, angleRange, segments);
    }

    public static Ellipse circle(float radius, int segments) {
        return new Ellipse(radius, radius, null, segments);
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        int numVertex, numIndex;
        if (fill) {
            // Filled: one centre vertex plus segments + 1 rim vertices, closed into one polygon.
            numVertex = segments + 2;
            numIndex = IShapeBuilder.polygonIndices(segments + 2);
        } else {
            // Outline: the rim vertices alone, joined by segments lines of two indices each.
            numVertex = segments + 1;
            numIndex = segments * 2;
        }
        sb.reserve(numVertex, numIndex, polygonType());
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        IShapeCuller culler = sb.getCuller();
        if (culler != null) {
            // Culls against a flat cylinder at the origin wide enough for the larger radius;
            // nothing is emitted when it is culled.
            Cylinder cyl = new Cylinder(Vec3.ZERO, MathFunc.max(radiusX, radiusY), 0.01f);
            if (culler.isCulled(cyl))
                return;
        }
        BatchUtil u = BatchUtil.get();
        int offset = sb.offset(polygonType());
        float arcFrom = arcRange != null ? arcRange.x : 0;
        float arcTo = arcRange != null ? arcRange.y : 1;

        float angleFrom = arcFrom * (2f * MathFunc.PI);
        // A start past the end wraps forward one turn: 0.75 to 0.25 spans 0.5 of a turn, so with 4
        // segments each step is PI/4. For a full ellipse, 0 to 1, the last rim vertex lands on the
        // first.
        float anglePerSeg = ((arcTo < arcFrom ? arcTo + 1 : arcTo) - arcFrom) * (2f * MathFunc.PI) / segments;

        if (fill)
            sb.vertex(Vec3.ZERO, u.uv(0.5f, 0.5f), Vec3.AXIS_Y, color);

        for (int i = 0; i <= segments; i++) {
            float angle = angleFrom + anglePerSeg * i;
            float cos = MathFunc.cos(angle), sin = MathFunc.sin(angle);
            // UVs map the unit circle into 0..1 with v flipped, so angle 0 gets uv (1, 0.5).
            sb.vertex(u.pos.set(cos * radiusX, 0f, sin * radiusY),
                    u.uv(cos * 0.5f + 0.5f, -sin * 0.5f + 0.5f),
                    Vec3.AXIS_Y, color);
        }

        if (fill) {
            // Indices run from the centre at offset through every rim vertex in order.
            int[] verts = new int[segments + 2];
            for (int i = 0; i < verts.length; i++)
                verts[i] = offset + i;
            sb.polygon(verts);
        } else {
            for (int i = 0; i < segments; i++)
                sb.line(offset + i, offset + i + 1);
        }
    }
}
