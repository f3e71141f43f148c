/*
 * Generates a box between a min and max corner for a shape builder, in one of three forms.
 * Textured output gives each face its own normals and UVs. Untextured output shares eight corners,
 * joined by quads when filled or by twelve lines as a wireframe. Callers size the builder with
 * reserve, then triangulate writes at the offset the builder reports, and a culler set on the
 * builder can skip the whole box.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

@SuppressWarnings("rawtypes")
public class Box extends AbstractGeometry<Box> {
  /**
   * Min and max corners of the box; triangulate also passes them to the culler.
   */
  private com.ixledex.visibility.Box bounds;
  /**
   * Per-axis UV repeat; when null, triangulate uses 1 on every axis.
   */
  private Vec3 uvScale;

  public Box(Vec3 pos, Vec3 size, Vec3 uvScale) {
    bounds = new com.ixledex.visibility.Box(pos, size);
    // Shifts the max corner by pos; of() passes a min corner and a size, so the arguments are read
    // as position plus extent.
    bounds.getMax().add(pos);
    this.uvScale = uvScale;
  }

  /**
   * reserve and triangulate both call this, so the offset they use refers to the same kind of
   * primitive.
   */
  private Batch.PolygonType polygonType() {
    return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
  }

  public static Box of(com.ixledex.visibility.Box bounds) {
    return new Box(bounds.getMin(), bounds.getSize(new Vec3()), null);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void reserve(IShapeBuilder<?> target) {

    // Cube faces are lines, quads or triangles and have an optional texture
    boolean textured = (target.isHasNrm() || target.isHasUv());
    // Normals or UVs differ per face, so each of the 6 faces needs its own 4 corners (24);
    // otherwise the 8 corners are shared.
    int vertices = textured ? (6 * 4) : 8;
    // 36 indices cover 6 quads of 2 triangles with 3 indices each; 24 covers 12 wireframe edges at
    // 2 indices each.
    int indices = textured || fill ? 36 : 24;

    target.reserve(vertices, indices, polygonType());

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
    int offset = target.offset(polygonType());

    // cube faces are quads with an optional texture
    boolean textured = (target.isHasNrm() || target.isHasUv());

    float minx = bounds.getMin().x;
    float miny = bounds.getMin().y;
    float minz = bounds.getMin().z;
    float maxx = bounds.getMax().x;
    float maxy = bounds.getMax().y;
    float maxz = bounds.getMax().z;

    // Each face's UV runs from 0 to the scale of the two axes it lies on. For example, uvScale
    // (2,1,3) gives the X+ face u from 0 to 3 (along Z) and v from 0 to 1 (along Y).
    float uvScaleX = 1;
    float uvScaleY = 1;
    float uvScaleZ = 1;
    if (uvScale != null) {
      uvScaleX = uvScale.x;
      uvScaleY = uvScale.y;
      uvScaleZ = uvScale.z;
    }

    // Each face lists its corners in the order the quad loop below expects, together with its axis
    // normal; top and bottom take v from Z instead of Y.
    if (textured) {

      // X+ , side texture
      target.vertex(util.pos.set(maxx, maxy, maxz), util.uv(0, uvScaleY), Vec3.AXIS_X, color);
      target.vertex(util.pos.set(maxx, miny, maxz), util.uv(0, 0), Vec3.AXIS_X, color);
      target.vertex(util.pos.set(maxx, miny, minz), util.uv(uvScaleZ, 0), Vec3.AXIS_X, color);
      target.vertex(util.pos.set(maxx, maxy, minz), util.uv(uvScaleZ, uvScaleY), Vec3.AXIS_X, color);

      // Z- , side texture
      target.vertex(util.pos.set(maxx, maxy, minz), util.uv(0, uvScaleY), Vec3.AXIS_NEG_Z, color);
      target.vertex(util.pos.set(maxx, miny, minz), util.uv(0, 0), Vec3.AXIS_NEG_Z, color);
      target.vertex(util.pos.set(minx, miny, minz), util.uv(uvScaleX, 0), Vec3.AXIS_NEG_Z, color);
      target.vertex(util.pos.set(minx, maxy, minz), util.uv(uvScaleX, uvScaleY), Vec3.AXIS_NEG_Z,
          color);

      // X- , side texture
      target.vertex(util.pos.set(minx, maxy, minz), util.uv(0, uvScaleY), Vec3.AXIS_NEG_X, color);
      target.vertex(util.pos.set(minx, miny, minz), util.uv(0, 0), Vec3.AXIS_NEG_X, color);
      target.vertex(util.pos.set(minx, miny, maxz), util.uv(uvScaleZ, 0), Vec3.AXIS_NEG_X, color);
      target.vertex(util.pos.set(minx, maxy, maxz), util.uv(uvScaleZ, uvScaleY), Vec3.AXIS_NEG_X,
          color);

      // Z+ , side texture
      target.vertex(util.pos.set(minx, maxy, maxz), util.uv(0, uvScaleY), Vec3.AXIS_Z, color);
      target.vertex(util.pos.set(minx, miny, maxz), util.uv(0, 0), Vec3.AXIS_Z, color);
      target.vertex(util.pos.set(maxx, miny, maxz), util.uv(uvScaleX, 0), Vec3.AXIS_Z, color);
      target.vertex(util.pos.set(maxx, maxy, maxz), util.uv(uvScaleX, uvScaleY), Vec3.AXIS_Z,
          color);

      // Y+ , top texture
      target.vertex(util.pos.set(minx, maxy, minz), util.uv(0, uvScaleZ), Vec3.AXIS_Y, color);
      target.vertex(util.pos.set(minx, maxy, maxz), util.uv(0, 0), Vec3.AXIS_Y, color);
      target.vertex(util.pos.set(maxx, maxy, maxz), util.uv(uvScaleX, 0), Vec3.AXIS_Y, color);
      target.vertex(util.pos.set(maxx, maxy, minz), util.uv(uvScaleX, uvScaleZ), Vec3.AXIS_Y,
          color);

      // Y- , bottom texture
      target.vertex(util.pos.set(minx, miny, maxz), util.uv(0, uvScaleZ), Vec3.AXIS_NEG_Y, color);
      target.vertex(util.pos.set(minx, miny, minz), util.uv(0, 0), Vec3.AXIS_NEG_Y, color);
      target.vertex(util.pos.set(maxx, miny, minz), util.uv(uvScaleX, 0), Vec3.AXIS_NEG_Y, color);
      target.vertex(util.pos.set(maxx, miny, maxz), util.uv(uvScaleX, uvScaleZ), Vec3.AXIS_NEG_Y,
          color);


    } else {
      // Even indices lie on miny and odd ones on maxy. The pairs (0,1), (2,3), (4,5) and (6,7)
      // walk the X-Z outline from (maxx,maxz) through (maxx,minz) and (minx,minz) to (minx,maxz),
      // and the quad and line indices below depend on this order.
      target.vertex(util.pos.set(maxx, miny, maxz), null, null, color);
      target.vertex(util.pos.set(maxx, maxy, maxz), null, null, color);
      target.vertex(util.pos.set(maxx, miny, minz), null, null, color);
      target.vertex(util.pos.set(maxx, maxy, minz), null, null, color);
      target.vertex(util.pos.set(minx, miny, minz), null, null, color);
      target.vertex(util.pos.set(minx, maxy, minz), null, null, color);
      target.vertex(util.pos.set(minx, miny, maxz), null, null, color);
      target.vertex(util.pos.set(minx, maxy, maxz), null, null, color);
    }

    if (textured) {
      // Vertices are separated for separate texture coords. Use rect for each side
      for (int i = 0; i < 6; i++) {
        // Each face uses its own four consecutive vertices, so the offset moves by 4 per face.
        target.quad(offset, offset + 1, offset + 2, offset + 3);
        offset += 4;
      }
    } else if (fill) {

      // Sides
      target.quad(offset, offset + 2, offset + 3, offset + 1);
      // Each side quad joins two neighbouring bottom/top pairs, so 2,4,5,3 is the Z- face. The top
      // uses the odd corners, and the bottom uses the even ones in reverse order so that its
      // winding runs opposite to the top's.
      target.quad(offset + 2, offset + 4, offset + 5, offset + 3);
      target.quad(offset + 4, offset + 6, offset + 7, offset + 5);
      target.quad(offset + 6, offset, offset + 1, offset + 7);

      // Top
      target.quad(offset + 1, offset + 3, offset + 5, offset + 7);

      // Bottom
      target.quad(offset, offset + 6, offset + 4, offset + 2);

    } else {
      // Four vertical edges join each bottom corner to the corner above it. The even corners and
      // the odd corners are then each linked in a closed loop.
      target.line(offset, offset + 1);
      target.line(offset + 2, offset + 3);
      target.line(offset + 4, offset + 5);
      target.line(offset + 6, offset + 7);
      target.line(offset, offset + 2);
      target.line(offset + 2, offset + 4);
      target.line(offset + 4, offset + 6);
      target.line(offset + 6, offset);
      target.line(offset + 1, offset + 3);
      target.line(offset + 3, offset + 5);
      target.line(offset + 5, offset + 7);
      target.line(offset + 7, offset + 1);

    }
  }
}
