/*
 * Draws the outline of a view volume. The eight corners of the clip-space cube -1..1 are mapped
 * back through the inverse of the combined projection and modelview matrices and joined by twelve
 * lines. The inverse is computed once into this object's own matrix, so later changes to the
 * passed matrices are not picked up.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;

public class Frustum extends AbstractGeometry<Frustum> {
    private final Mat4x4 inverseViewProjection = new Mat4x4();

    public Frustum(Mat4x4 projection, Mat4x4 modelview) {
        inverseViewProjection.multiplyProjectionModelview(projection, modelview);
        // Inverts in place, turning clip coordinates back into the space the modelview maps from.
        inverseViewProjection.inverse(inverseViewProjection);
    }

    /**
     * Divides all four components of clipCoords by w in clipCoords itself, then copies the result
     * into dest; the same scratch vectors serve all eight corners.
     */
    private static Vec3 perspectiveDivide(Vec3 dest, Vec4 clipCoords) {
        clipCoords.divide(clipCoords, clipCoords.w);
        return dest.set(clipCoords);
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        // Eight corners and twelve edges of two indices each.
        sb.reserve(8, 24, Batch.PolygonType.LINES);
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        int offset = sb.offset(Batch.PolygonType.LINES);

        BatchUtil u = BatchUtil.get();
        Mat4x4 ip = inverseViewProjection;
        // Vertices 0-3 are the z = -1 face and 4-7 the z = 1 face, both in the order (-1,-1),
        // (-1,1), (1,1), (1,-1), so vertex k and vertex k + 4 are matching corners.
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(-1f, -1f, -1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(-1f, 1f, -1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(1f, 1f, -1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(1f, -1f, -1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(-1f, -1f, 1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(-1f, 1f, 1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(1f, 1f, 1f, 1f))), null, null, color);
        sb.vertex(perspectiveDivide(u.pos, ip.multiply(u.v4, u.v4.set(1f, -1f, 1f, 1f))), null, null, color);

        // Each face is closed into a loop of four edges.
        sb.line(offset, offset + 1);
        sb.line(offset + 1, offset + 2);
        sb.line(offset + 2, offset + 3);
        sb.line(offset + 3, offset);

        sb.line(offset + 4, offset + 5);
        sb.line(offset + 5, offset + 6);
        sb.line(offset + 6, offset + 7);
        sb.line(offset + 7, offset + 4);

        // Joins each corner of the first face to the matching corner of the second.
        sb.line(offset, offset + 4);
        sb.line(offset + 1, offset + 5);
        sb.line(offset + 2, offset + 6);
        sb.line(offset + 3, offset + 7);
    }
}
