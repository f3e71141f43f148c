/*
 * Generates a textured box whose six faces sample one image laid out as a grid of four columns by
 * three rows. The sides fill the middle row, and the top and bottom sit above and below the second
 * column. It always emits 24 vertices as six separate quads with per-face normals, whatever the
 * fill flag. It emits nothing when the builder's culler rejects the bounds.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

@SuppressWarnings("rawtypes")
public class Cubemap2d extends AbstractGeometry<Cubemap2d> {

  private com.ixledex.visibility.Box bounds;

  public Cubemap2d(Vec3 pos, Vec3 size) {
    bounds = new com.ixledex.visibility.Box(pos, size);
    // Same corner setup as Box: the max corner is shifted by pos.
    bounds.getMax().add(pos);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void reserve(IShapeBuilder<?> target) {
    // Fixed counts: 6 faces × 4 vertices, and 6 quads × 2 triangles × 3 indices.
    target.reserve(24, 36, Batch.PolygonType.TRIANGLES);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void triangulate(IShapeBuilder<?> target) {

    IShapeCuller culler = target.getCuller();
    if (culler != null && culler.isCulled(bounds)) {
      return;
    }

    BatchUtil util = BatchUtil.get();

    // Get offset where we will add our vertices
    int offset = target.offset(Batch.PolygonType.TRIANGLES);

    // Columns are quarters of u and rows are thirds of v. In the band from v 2/6 to 4/6 the sides
    // run Z+, X+, Z-, X- from u 0 to 1; the top takes u 0.25 to 0.5 above that band and the bottom
    // the same columns below it.
    float minx = bounds.getMin().x;
    float miny = bounds.getMin().y;
    float minz = bounds.getMin().z;
    float maxx = bounds.getMax().x;
    float maxy = bounds.getMax().y;
    float maxz = bounds.getMax().z;

    // X+ , side texture
    target.vertex(util.pos.set(maxx, maxy, maxz), util.uv(0.25f, 4f / 6f), Vec3.AXIS_X, color);
    target.vertex(util.pos.set(maxx, miny, maxz), util.uv(0.25f, 2f / 6f), Vec3.AXIS_X, color);
    target.vertex(util.pos.set(maxx, miny, minz), util.uv(0.50f, 2f / 6f), Vec3.AXIS_X, color);
    target.vertex(util.pos.set(maxx, maxy, minz), util.uv(0.50f, 4f / 6f), Vec3.AXIS_X, color);

    // Z- , side texture
    target.vertex(util.pos.set(maxx, maxy, minz), util.uv(0.50f, 4f / 6f), Vec3.AXIS_NEG_Z, color);
    target.vertex(util.pos.set(maxx, miny, minz), util.uv(0.50f, 2f / 6f), Vec3.AXIS_NEG_Z, color);
    target.vertex(util.pos.set(minx, miny, minz), util.uv(0.75f, 2f / 6f), Vec3.AXIS_NEG_Z, color);
    target.vertex(util.pos.set(minx, maxy, minz), util.uv(0.75f, 4f / 6f), Vec3.AXIS_NEG_Z, color);

    // X- , side texture
    target.vertex(util.pos.set(minx, maxy, minz), util.uv(0.75f, 4f / 6f), Vec3.AXIS_NEG_X, color);
    target.vertex(util.pos.set(minx, miny, minz), util.uv(0.75f, 2f / 6f), Vec3.AXIS_NEG_X, color);
    target.vertex(util.pos.set(minx, miny, maxz), util.uv(1.00f, 2f / 6f), Vec3.AXIS_NEG_X, color);
    target.vertex(util.pos.set(minx, maxy, maxz), util.uv(1.00f, 4f / 6f), Vec3.AXIS_NEG_X, color);

    // Z+ , side texture
    target.vertex(util.pos.set(minx, maxy, maxz), util.uv(0.00f, 4f / 6f), Vec3.AXIS_Z, color);
    target.vertex(util.pos.set(minx, miny, maxz), util.uv(0.00f, 2f / 6f), Vec3.AXIS_Z, color);
    target.vertex(util.pos.set(maxx, miny, maxz), util.uv(0.25f, 2f / 6f), Vec3.AXIS_Z, color);
    target.vertex(util.pos.set(maxx, maxy, maxz), util.uv(0.25f, 4f / 6f), Vec3.AXIS_Z, color);

    // Y+ , top texture
    target.vertex(util.pos.set(minx, maxy, maxz), util.uv(0.25f, 1.00f), Vec3.AXIS_Y, color);
    // The top's edge along maxx at v 4/6 matches the X+ face's upper edge, so the texture stays
    // continuous across that fold.
    target.vertex(util.pos.set(maxx, maxy, maxz), util.uv(0.25f, 4f / 6f), Vec3.AXIS_Y, color);
    target.vertex(util.pos.set(maxx, maxy, minz), util.uv(0.50f, 4f / 6f), Vec3.AXIS_Y, color);
    target.vertex(util.pos.set(minx, maxy, minz), util.uv(0.50f, 1.00f), Vec3.AXIS_Y, color);

    // Y- , bottom texture
    target.vertex(util.pos.set(maxx, miny, maxz), util.uv(0.25f, 2f / 6f), Vec3.AXIS_NEG_Y, color);
    // Likewise, the bottom shares the X+ face's lower edge at v 2/6, and its far edge reaches v 0.
    target.vertex(util.pos.set(minx, miny, maxz), util.uv(0.25f, 0.00f), Vec3.AXIS_NEG_Y, color);
    target.vertex(util.pos.set(minx, miny, minz), util.uv(0.50f, 0.00f), Vec3.AXIS_NEG_Y, color);
    target.vertex(util.pos.set(maxx, miny, minz), util.uv(0.50f, 2f / 6f), Vec3.AXIS_NEG_Y, color);

    // Vertices are separated for separate texture coords. Use rect for each side
    for (int i = 0; i < 6; i++) {
      // Each face uses its own four consecutive vertices, so the offset advances by 4 per face.
      target.quad(offset, offset + 1, offset + 2, offset + 3);
      offset += 4;
    }
  }
}
