/*
 * Draws each given point as a single point primitive, one vertex and one index per point. Its
 * computeBounds helper is also used by Lines and LineStrip for culling.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Points extends AbstractGeometry<Points> {
    private com.ixledex.visibility.Box bounds;
    private final Vec3Array points;

    public Points(Vec3Array points) {
        this.points = points;
    }

    /**
     * Starts from an uninitialized box and widens its min and max corners by every point; an empty
     * array returns the box unchanged.
     */
    static com.ixledex.visibility.Box computeBounds(Vec3Array points) {
        com.ixledex.visibility.Box box = com.ixledex.visibility.Box.notInitialized();
        // One scratch vector is reused to read each point.
        Vec3 p = new Vec3();
        for (int i = 0; i < points.length; i++) {
            points.get(i, p);
            box.getMin().min(box.getMin(), p);
            box.getMax().max(box.getMax(), p);
        }
        return box;
    }

    public static Points point(Vec3 p) {
        Vec3Array array = new Vec3Array(1);
        array.set(0, p);
        return new Points(array);
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        sb.reserve(points.length, points.length, Batch.PolygonType.POINTS);
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        IShapeCuller culler = sb.getCuller();
        if (culler != null) {
            // Bounds are cached after the first draw that has a culler.
            if (bounds == null)
                bounds = computeBounds(points);
            if (culler.isCulled(bounds))
                return;
        }
        BatchUtil u = BatchUtil.get();
        int offset = sb.offset(Batch.PolygonType.POINTS);
        for (int i = 0; i < points.length; i++) {
            points.get(i, u.pos);
            sb.vertex(u.pos, null, null, color);
            // Vertex and index are written in the same pass, so point i uses vertex offset + i.
            sb.point(offset + i);
        }
    }
}
