/*
 * Builds a parallelogram with one corner at the origin and edges along corner1 and corner2, filled
 * as one quad or outlined by four lines. Its fourth corner is corner1 + corner2. uvRange sets the
 * texture coordinates reached at the far edges.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Quad extends AbstractGeometry<Quad> {
    private Vec3 corner1, corner2;
    private Vec2 uvRange;

    public Quad(Vec3 corner1, Vec3 corner2, Vec2 uvRange) {
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.uvRange = uvRange;
    }

    private Batch.PolygonType polygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        // Filled needs two triangles (6 indices); the outline needs four edges (8 indices).
        sb.reserve(4, fill ? 6 : 8, polygonType());
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        IShapeCuller culler = sb.getCuller();
        if (culler != null) {
            // The box must hold all four corners, origin, corner1, corner2 and their sum, so it
            // takes the componentwise min and max over them.
            Vec3 sum = new Vec3().add(corner1, corner2);
            Vec3 lo = new Vec3().min(corner1, corner2);
            Vec3 hi = new Vec3().max(corner1, corner2);
            lo.min(lo, sum).min(lo, Vec3.ZERO);
            hi.max(hi, sum).max(hi, Vec3.ZERO);
            com.ixledex.visibility.Box box = new com.ixledex.visibility.Box(lo, hi);
            if (culler.isCulled(box))
                return;
        }
        int offset = sb.offset(polygonType());
        // Without a uvRange the texture runs from 0 to 1 on both axes.
        float u1 = uvRange != null ? uvRange.x : 1;
        float v1 = uvRange != null ? uvRange.y : 1;

        BatchUtil u = BatchUtil.get();
        Vec3 normal = u.nrm.normal(corner1, corner2);

        // The order goes around the parallelogram: corner2, origin, corner1, then the far corner.
        // This way consecutive indices are adjacent corners for both the quad and the edge loop.
        sb.vertex(corner2, u.uv(0, v1), normal, color);
        sb.vertex(Vec3.ZERO, u.uv(0, 0), normal, color);
        sb.vertex(corner1, u.uv(u1, 0), normal, color);
        sb.vertex(u.pos.add(corner1, corner2), u.uv(u1, v1), normal, color);

        if (fill)
            sb.quad(offset, offset + 1, offset + 2, offset + 3);
        else {
            sb.line(offset, offset + 1);
            sb.line(offset + 1, offset + 2);
            sb.line(offset + 2, offset + 3);
            sb.line(offset + 3, offset);
        }
    }
}
