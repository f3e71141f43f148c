/*
 * Builds an axis-aligned cube as 24 vertices and 12 triangles, either from a center and edge
 * length or from an existing box. reserve announces the counts before triangulate emits them, and
 * triangulate first skips all output when the builder's culler rejects the box. Each face's four
 * corners are written in a fixed order and then joined into one quad, so the index loop depends on
 * the vertices being emitted face by face, four at a time.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Skybox extends AbstractGeometry<Skybox>
{
  /**
   * Holds the corners that triangulate reads and the culler tests; the second constructor stores
   * the given instance as is, without copying it.
   */
  private com.ixledex.visibility.Box box;

  /**
   * @param center centered base
   */
  public Skybox(Vec3 center, float sizeXYZ)
  {
    // Half the edge length on each side of the center: center (0,0,0) with size 10 gives corners
    // (-5,-5,-5) and (5,5,5).
    float min = -sizeXYZ / 2f;
    float max = sizeXYZ / 2f;
    this.box = new com.ixledex.visibility.Box(new Vec3().add(center, new Vec3(min, min, min)), new Vec3().add(center, new Vec3(max, max, max)));
  }

  public Skybox(com.ixledex.visibility.Box box)
  {
    this.box = box;
  }

  @Override
  public void reserve(IShapeBuilder<?> shapeBuilder)
  {
    // Six faces of four corners give 24 vertices; each face becomes two triangles, so 6 × 2 × 3 =
    // 36 indices.
    shapeBuilder.reserve(24, 36, Batch.PolygonType.TRIANGLES);
  }

  @Override
  public void triangulate(IShapeBuilder<?> shapeBuilder)
  {
    // cull check
    IShapeCuller culler = shapeBuilder.getCuller();
    // A culled box emits nothing, although reserve has already counted its 24 vertices and 36
    // indices.
    if (culler != null && culler.isCulled(box))
    {
      return;
    }


    BatchUtil util = BatchUtil.get();

    // Taken before any vertex is added, so it is the index of this cube's first vertex in the
    // builder's triangle batch; the quads below count from it.
    int offset = shapeBuilder.offset(Batch.PolygonType.TRIANGLES);

    // Each corner's texture coordinate has three components of ±1, the sign of that corner's
    // offset from the box center on each axis, so (minX,minY,minZ) gets (-1,-1,-1). The normal is
    // the face's outward axis, and color is the inherited field.
    float minX = box.getMin().x;
    float minY = box.getMin().y;
    float minZ = box.getMin().z;
    float maxX = box.getMax().x;
    float maxY = box.getMax().y;
    float maxZ = box.getMax().z;

    // sides
    {
      // Left face (-X variant XYZ):
      //   min_min_min
      //   min_max_min
      //   min_max_max
      //   min_min_max
      shapeBuilder.vertex(util.pos.set(minX, minY, minZ), util.uv(-1f, -1f, -1f), Vec3.AXIS_NEG_X, color);
      shapeBuilder.vertex(util.pos.set(minX, maxY, minZ), util.uv(-1f, +1f, -1f), Vec3.AXIS_NEG_X, color);
      shapeBuilder.vertex(util.pos.set(minX, maxY, maxZ), util.uv(-1f, +1f, +1f), Vec3.AXIS_NEG_X, color);
      shapeBuilder.vertex(util.pos.set(minX, minY, maxZ), util.uv(-1f, -1f, +1f), Vec3.AXIS_NEG_X, color);

      // Right face (+X variant XYZ):
      //   max_min_min
      //   max_min_max
      //   max_max_max
      //   max_max_min
      shapeBuilder.vertex(util.pos.set(maxX, minY, minZ), util.uv(+1f, -1f, -1f), Vec3.AXIS_X, color);
      shapeBuilder.vertex(util.pos.set(maxX, minY, maxZ), util.uv(+1f, -1f, +1f), Vec3.AXIS_X, color);
      shapeBuilder.vertex(util.pos.set(maxX, maxY, maxZ), util.uv(+1f, +1f, +1f), Vec3.AXIS_X, color);
      shapeBuilder.vertex(util.pos.set(maxX, maxY, minZ), util.uv(+1f, +1f, -1f), Vec3.AXIS_X, color);

      // Bottom face (-Y variant XYZ):
      //   min_min_min
      //   min_min_max
      //   max_min_max
      //   max_min_min
      shapeBuilder.vertex(util.pos.set(minX, minY, minZ), util.uv(-1f, -1f, -1f), Vec3.AXIS_NEG_Y, color);
      shapeBuilder.vertex(util.pos.set(minX, minY, maxZ), util.uv(-1f, -1f, +1f), Vec3.AXIS_NEG_Y, color);
      shapeBuilder.vertex(util.pos.set(maxX, minY, maxZ), util.uv(+1f, -1f, +1f), Vec3.AXIS_NEG_Y, color);
      shapeBuilder.vertex(util.pos.set(maxX, minY, minZ), util.uv(+1f, -1f, -1f), Vec3.AXIS_NEG_Y, color);

      // Top face (+Y variant XYZ):
      //   min_max_min
      //   max_max_min
      //   max_max_max
      //   min_max_max
      shapeBuilder.vertex(util.pos.set(minX, maxY, minZ), util.uv(-1f, +1f, -1f), Vec3.AXIS_Y, color);
      shapeBuilder.vertex(util.pos.set(maxX, maxY, minZ), util.uv(+1f, +1f, -1f), Vec3.AXIS_Y, color);
      shapeBuilder.vertex(util.pos.set(maxX, maxY, maxZ), util.uv(+1f, +1f, +1f), Vec3.AXIS_Y, color);
      shapeBuilder.vertex(util.pos.set(minX, maxY, maxZ), util.uv(-1f, +1f, +1f), Vec3.AXIS_Y, color);

      // Back face (-Z variant XYZ):
      //   min_min_min
      //   max_min_min
      //   max_max_min
      //   min_max_min
      shapeBuilder.vertex(util.pos.set(minX, minY, minZ), util.uv(-1f, -1f, -1f), Vec3.AXIS_NEG_Z, color);
      shapeBuilder.vertex(util.pos.set(maxX, minY, minZ), util.uv(+1f, -1f, -1f), Vec3.AXIS_NEG_Z, color);
      shapeBuilder.vertex(util.pos.set(maxX, maxY, minZ), util.uv(+1f, +1f, -1f), Vec3.AXIS_NEG_Z, color);
      shapeBuilder.vertex(util.pos.set(minX, maxY, minZ), util.uv(-1f, +1f, -1f), Vec3.AXIS_NEG_Z, color);

      // Front face (+Z variant XYZ):
      //   min_min_max
      //   min_max_max
      //   max_max_max
      //   max_min_max
      shapeBuilder.vertex(util.pos.set(minX, minY, maxZ), util.uv(-1f, -1f, +1f), Vec3.AXIS_Z, color);
      shapeBuilder.vertex(util.pos.set(minX, maxY, maxZ), util.uv(-1f, +1f, +1f), Vec3.AXIS_Z, color);
      shapeBuilder.vertex(util.pos.set(maxX, maxY, maxZ), util.uv(+1f, +1f, +1f), Vec3.AXIS_Z, color);
      shapeBuilder.vertex(util.pos.set(maxX, minY, maxZ), util.uv(+1f, -1f, +1f), Vec3.AXIS_Z, color);
    }

    // One quad per face: with offset 0 the faces take vertices 0–3, 4–7 and so on up to 20–23,
    // matching the emission order above.
    for (int sideIdx = 0; sideIdx < 6; sideIdx += 1)
    {
      int a = offset;
      int b = offset + 1;
      int c = offset + 2;
      int d = offset + 3;

      shapeBuilder.quad(a, b, c, d);

      offset += 4;
    }
  }
}
