/*
 * Draws independent line segments, each consecutive pair of points forming one segment, with every
 * point emitted as its own vertex.
 */
package com.ixledex.shape.geometry;

import com.ixledex.io.log.Check;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Lines extends AbstractGeometry<Lines> {
    private com.ixledex.visibility.Box bounds;
    private final Vec3Array points;

    public Lines(Vec3Array points) {
        this.points = points;
    }

    public static Lines line(Vec3 from, Vec3 to) {
        Vec3Array array = new Vec3Array(2);
        array.set(0, from);
        array.set(1, to);
        return new Lines(array);
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        // Points must come in pairs; six points give three segments and six indices.
        Check.checkArgument(points.length % 2 == 0);
        sb.reserve(points.length, points.length, Batch.PolygonType.LINES);
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        IShapeCuller culler = sb.getCuller();
        if (culler != null) {
            // Bounds are computed on the first draw that has a culler and then reused.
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
        // Steps by two so point 2k joins point 2k + 1 and neighbouring pairs never connect.
        for (int i = 0; i < points.length; i += 2)
            sb.line(offset + i, offset + i + 1);
    }
}
