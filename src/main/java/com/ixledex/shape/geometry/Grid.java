/*
 * Builds a flat grid in the XZ plane from the origin to (width, 0, height), split into divisionsX
 * by divisionsY cells and either filled as quads or drawn as cell edges. Vertices are laid out row
 * by row with divisionsX + 1 per row. Both index passes address the vertices through that layout,
 * relative to the offset the builder hands out.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Grid extends AbstractGeometry<Grid> {
    private float width, height;
    private int divisionsX, divisionsY;
    private float uvScaleX, uvScaleY;

    public Grid(float width, float height, int divisionsX, int divisionsY, float uvScaleX, float uvScaleY) {
        this.width = width;
        this.height = height;
        this.divisionsX = divisionsX;
        this.divisionsY = divisionsY;
        this.uvScaleX = uvScaleX;
        this.uvScaleY = uvScaleY;
    }

    private Batch.PolygonType polygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    @Override
    public void reserve(IShapeBuilder<?> sb) {
        int numVertex = ((divisionsX * divisionsY) << 2) + (divisionsX << 1) + (divisionsY << 1);
        // Filled: two triangles, six indices, per cell. Outline: two lines per cell plus
        // divisionsY right-edge and divisionsX far-edge lines, so 2 by 1 divisions give 8 + 4 + 2
        // = 14 indices, seven lines.
        int numIndex = fill
                ? divisionsX * divisionsY * 6
                : (divisionsX * divisionsY << 2) + (divisionsX << 1) + (divisionsY << 1);
        sb.reserve(numVertex, numIndex, polygonType());
    }

    @Override
    public void triangulate(IShapeBuilder<?> sb) {
        IShapeCuller culler = sb.getCuller();
        if (culler != null) {
            // The culling box spans the grid's extent with a small thickness along Y.
            com.ixledex.visibility.Box box = new com.ixledex.visibility.Box(Vec3.ZERO,
                    new Vec3(width, 0.01f, height));
            if (culler.isCulled(box))
                return;
        }
        BatchUtil u = BatchUtil.get();
        int offset = sb.offset(polygonType());
        float stepX = width / (float) divisionsX;
        float stepY = height / (float) divisionsY;

        for (int y = 0; y <= divisionsY; y++) {
            // UVs grow from 0 to uvScaleX and uvScaleY across the grid, so a scale of 2 covers two
            // texture widths.
            for (int x = 0; x <= divisionsX; x++)
                sb.vertex(u.pos.set(x * stepX, 0f, y * stepY),
                        u.uv(uvScaleX * x / (float) divisionsX, uvScaleY * y / (float) divisionsY),
                        Vec3.AXIS_Y, color);
        }

        if (fill) {
            for (int y = 0; y < divisionsY; y++) {
                for (int x = 0; x < divisionsX; x++) {
                    // i is the cell's lower-left vertex and j the one directly above it in the
                    // next row; the quad goes around the cell as i, i+1, j+1, j.
                    int i = (divisionsX + 1) * y + x;
                    int j = i + divisionsX + 1;
                    sb.quad(
                            i + offset,
                            i + 1 + offset,
                            j + 1 + offset,
                            j + offset);
                }
            }
        } else {
            for (int y = 0; y < divisionsY; y++)
                for (int x = 0; x < divisionsX; x++) {
                    // Each cell draws only its bottom and left edges, so an edge shared by two
                    // cells is not drawn twice.
                    int i = (divisionsX + 1) * y + x;
                    sb.line(i + offset, i + 1 + offset);
                    sb.line(i + offset, i + (divisionsX + 1) + offset);
                }

            // Adds the right edge of the last column, which no cell drew.
            for (int y = 0; y < divisionsY; y++) {
                int i = (divisionsX + 1) * y + divisionsX;
                sb.line(i + offset, i + (divisionsX + 1) + offset);
            }

            // Adds the edges along the last row, at y = divisionsY, which no cell drew.
            for (int x = 0; x < divisionsX; x++) {
                int i = divisionsY * (divisionsX + 1) + x;
                sb.line(i + offset, i + 1 + offset);
            }
        }
    }
}
