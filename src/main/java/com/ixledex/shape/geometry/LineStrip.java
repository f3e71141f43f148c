/*
 * Draws a polyline through the given points in order as line segments that share vertices,
 * optionally closed back to the first point.
 */
package com.ixledex.shape.geometry;

import com.ixledex.io.log.Check;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class LineStrip extends AbstractGeometry<LineStrip> {
    private com.ixledex.visibility.Box bounds;
    private final Vec3Array points;
    private final boolean closed;

    public LineStrip(Vec3Array points, boolean closed) {
        this.points = points;
        this.closed = closed;
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        // At least two points are needed. n points give n - 1 segments, plus a closing one when
        // the strip is closed and n > 2, so 4 closed points take 8 indices.
        Check.checkArgument(points.length >= 2);
        sb.reserve(points.length, ((points.length - 1) << 1)
                + (closed && points.length > 2 ? 2 : 0), Batch.PolygonType.LINES);
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        IShapeCuller culler = sb.getCuller();
        if (culler != null) {
            // Bounds are computed on first use and kept for later calls.
            if (bounds == null)
                bounds = Points.computeBounds(points);
            if (culler.isCulled(bounds))
                return;
        }
        BatchUtil u = BatchUtil.get();
        int offset = sb.offset(Batch.PolygonType.LINES);
        for (int i = 0; i < points.length; i++) {
            points.get(i, u.pos);
            sb.vertex(u.pos, null, null, color);
        }
        for (int i = 0; i < points.length - 1; i++)
            sb.line(offset + i, offset + i + 1);
        // With only two points the closing segment would repeat the single existing one, so it is
        // skipped.
        if (closed && points.length > 2)
            sb.line(offset + points.length - 1, offset);
    }
}
