/*
 * Generates a UV sphere or hemisphere of the given radius around the origin as a grid of rings and
 * slices. Depending on the inherited fill flag, the grid is drawn as filled quads or as wire
 * lines. reserve and triangulate derive the ring count the same way. polygonType must give the
 * same answer in the reserve and offset calls so that the indices land in the batch that was
 * reserved.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.shape.IShapeRepresentation;

public class Sphere extends AbstractGeometry<Sphere>
{
  private float radius;
  private int slices;
  private int stacks;
  private boolean hemisphere;
  private boolean capped;

  /**
   * @param radius     sphere size
   * @param slices     number of subdivisions around the y-axis (like slices of an orange)
   * @param stacks     number of subdivisions along the y-axis (like the rings of an onion)
   * @param hemisphere whether a hemisphere is build
   * @param capped     when true, and if {@code hemisphere} is true, the elevation starts a quarter turn further
   */
  public Sphere(float radius, int slices, int stacks, boolean hemisphere, boolean capped)
  {
    this.radius = radius;
    this.slices = slices;
    this.stacks = stacks;
    this.hemisphere = hemisphere;
    this.capped = capped;
  }

  private Batch.PolygonType polygonType()
  {
    return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
  }

  /**
   * Convenience factory function to allow to convert from
   * Bounding Spheres to Shapes.
   */
  public static IShapeRepresentation<?> of(com.ixledex.visibility.Sphere sphere, int slices, int stacks)
  {
    return new Sphere(sphere.getRadius(), slices, stacks, false, false).at(sphere.getCenter());
  }

  @Override
  public void reserve(IShapeBuilder<?> shapeBuilder)
  {
    // Hemispheres use half the stacks, so stacks 8 gives 4 bands. Fill needs 2 triangles (6
    // indices) per grid cell and wire needs 2 lines (4 indices) per cell, so 4 bands × 16 slices
    // give 384 or 256 indices.
    int stacksReal = this.hemisphere ? this.stacks / 2 : this.stacks;

    shapeBuilder.reserve(
        (stacksReal + 1) * (this.slices + 1) * 3,
        (this.fill
            ? (stacksReal * this.slices << 1) * 3
            : (stacksReal * this.slices << 1) << 1),
        polygonType());
  }

  @Override
  public void triangulate(IShapeBuilder<?> shapeBuilder)
  {
    // cull check
    IShapeCuller culler = shapeBuilder.getCuller();

    if (culler != null)
    {
      // The test uses an origin-centred sphere, the same space the vertices below are generated
      // in.
      if (culler.isCulled(new com.ixledex.visibility.Sphere(Vec3.ZERO, radius)))
      {
        return;
      }
    }

    BatchUtil util = BatchUtil.get();

    int offset = shapeBuilder.offset(polygonType());

    int stacksReal = hemisphere ? stacks / 2 : stacks;

    float offU = 1f / slices;
    float offV = 1f / stacksReal;

    // Angle per band and per slice: a hemisphere spans a quarter turn of elevation, a full sphere
    // a half turn.
    float stepH = (hemisphere ? (float) (Math.PI * 0.5f) : (float) Math.PI) / stacksReal;
    float stepT = ((float) Math.PI * 2) / slices;

    // Elevation 0 is the +Y pole. For a capped hemisphere the start moves to π/2, so the bands
    // cover the lower half instead of the upper.
    float elev = hemisphere && capped
        ? (float) (Math.PI * 0.5f)
        : 0f;

    float v = 1f;
    for (int stackIdx = 0; stackIdx <= stacksReal; stackIdx += 1, v -= offV)
    {
      float elevation = stackIdx * stepH + elev;

      float iSinEl = MathFunc.sin(elevation);
      float iCosEl = MathFunc.cos(elevation);

      float u0 = 0f;
      // Each ring has slices + 1 vertices, which duplicates the seam at azimuth 2π so u reaches 1
      // without wrapping; v runs from 1 at the first ring down to 0 at the last.
      for (int sliceIdx = 0; sliceIdx <= slices; sliceIdx += 1, u0 += offU)
      {
        float azimuth = sliceIdx * stepT;

        float iCosAz = MathFunc.cos(azimuth) * iSinEl;
        float iSinAz = MathFunc.sin(azimuth) * iSinEl;

        // The normal is the unit direction of the point, its position divided by radius.
        shapeBuilder.vertex(
            util.pos.set(iCosAz * radius, iCosEl * radius, iSinAz * radius),
            util.uv(u0, v),
            util.nrm.set(iCosAz, iCosEl, iSinAz),
            color);
      }
    }

    for (int i = 0; i < stacksReal; i++)
    {
      // k1 starts ring i and k2 starts ring i+1; a and b are neighbours on ring i, and d and c are
      // the matching pair on the next ring.
      int k1 = i * (slices + 1);
      int k2 = k1 + slices + 1;

      for (int j = 0; j < slices; j++, k1++, k2++)
      {
        int a = offset + k1;
        int b = a + 1;

        int c = offset + k2 + 1;
        int d = c - 1;

        if (fill)
        {
          shapeBuilder.quad(a, b, c, d);
        }
        else
        {
          // In wire mode each cell draws only its edge along the ring and its edge down to the
          // next ring.
          shapeBuilder.line(a, b);
          shapeBuilder.line(a, d);
        }
      }
    }
  }
}
