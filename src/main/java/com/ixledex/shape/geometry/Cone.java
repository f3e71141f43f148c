/*
 * Generates a cone or truncated cone standing on the origin along +Y, as two rim rings whose
 * radius goes from bottomRadius to topRadius, optionally swept over part of a turn set by uvRange.
 * Filled output joins the rings with side quads and closes them with cap polygons. Wireframe
 * output joins them with lines and draws caps as circle shapes. reserve runs before triangulate,
 * and both branch on the same fill and caps flags.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.modifier.InverseSide;
import com.ixledex.visibility.Cylinder;

@SuppressWarnings("rawtypes")
public class Cone extends AbstractGeometry<Cone> {

  private float height;
  private float bottomRadius;
  private float topRadius;
  /**
   * Fraction of a full turn where the sweep starts (x) and ends (y); null means 0 to 1.
   */
  private Vec2 uvRange;
  private int segments;

  private boolean caps;

  public Cone(float height, float bottomRadius, float topRadius, Vec2 uvRange,
      int segments, boolean caps) {
    this.height = height;
    this.bottomRadius = bottomRadius;
    this.topRadius = topRadius;
    this.uvRange = uvRange;
    this.segments = segments;
    this.caps = caps;
  }

  private Batch.PolygonType polygonType() {
    return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
  }

  public static IShapeRepresentation of(Cylinder cylinder, int segments, boolean caps) {
    return new Cone(cylinder.getHeight(), cylinder.getRadius(), cylinder.getRadius(), null, segments, caps) //
        .at(cylinder.getBottom(new Vec3()));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void reserve(@SuppressWarnings("rawtypes") IShapeBuilder target) {

    int vertices = (segments + 1) * 2 * 3;
    int indices;

    if (fill) {

      // Each side segment is a quad of 2 triangles with 3 indices, so 8 segments give 48.
      indices = segments * 2 * 3;
      if (caps && bottomRadius > 0) {
        vertices += (segments + 1) * 3;
        indices += IShapeBuilder.polygonIndices(segments);
      }
      if (caps && topRadius > 0) {
        vertices += (segments + 1) * 3;
        indices += IShapeBuilder.polygonIndices(segments);
      }
    } else {
      // A wireframe needs 3 lines per segment (bottom rim, top rim and a vertical) at 2 indices
      // each.
      indices = segments * 3 * 2;
    }

    target.reserve(vertices, indices, polygonType());

    if (!fill && caps) {
      if (bottomRadius > 0) {
        // Wire caps are separate circle shapes, so each circle reserves its own space using this
        // cone's color and fill.
        Ellipse.circle(bottomRadius, segments).withAttributes(this).reserve(target);
      }
      if (topRadius > 0) {
        Ellipse.circle(topRadius, segments).withAttributes(this).reserve(target);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void triangulate(@SuppressWarnings("rawtypes") IShapeBuilder target) {

    IShapeCuller culler = target.getCuller();
    if (culler != null && culler.isCulled(
        new Cylinder(Vec3.ZERO, MathFunc.max(bottomRadius, topRadius), height))) {
      return;
    }

    BatchUtil util = BatchUtil.get();

    int offset = target.offset(polygonType());
    boolean bottom = caps && (bottomRadius > 0);
    boolean top = caps && (topRadius > 0);

    float uvOffset = uvRange != null ? uvRange.x : 0;
    float uvRotation = uvRange != null ? uvRange.y : 1;

    float startAngle = uvOffset * 2 * MathFunc.PI;
    // With 4 segments over the default range 0 to 1, the angle starts at 0 and steps by π/2.
    float deltaAngle = (uvRotation - uvOffset) * 2 * MathFunc.PI / segments;
    float radius = bottomRadius;
    float radiusDiff = topRadius - bottomRadius;

    float y = 0;
    float heightIncrement = height;
    float uIncrement = 1f / segments;
    float vIncrement = 1f;
    float u = 0;
    float v = 0;

    // Create vertices. Each triple will contain position (bottom/top), normal, and uv
    for (int i = 0; i <= 1; i++, y += heightIncrement) {

      boolean isBottom = (i == 0);
      u = 0;

      // The loop runs segments + 1 times. The first and last rim vertices share a position but
      // carry u 0 and u 1.
      for (int j = 0; j <= segments; j++, u += uIncrement) {

        float angle = startAngle + (deltaAngle * j);
        float x = MathFunc.cos(angle);
        float z = -MathFunc.sin(angle);

        target.vertex(util.pos.set(x * radius, y, z * radius), util.uv(u, v), util.nrm.set(x, 0, z),
            color);

        // Add extra vertices to allow caps for surfaces
        if (fill && caps && ((isBottom && bottom) || (!isBottom && top))) {
          // A copy at the same spot with an axial normal is interleaved for the cap, which makes
          // this ring's stride 2.
          target.vertex(util.pos.set(x * radius, y, z * radius), util.uv(u, v),
              isBottom ? Vec3.AXIS_NEG_Y : Vec3.AXIS_Y, color);
        }
      }

      radius += radiusDiff;
      v += vIncrement;
    }

    if (fill) {
      // Create side quads. Bottom-left, top-left, top-right, bottom-right (CCW)
      int bottomStride = (bottom ? 2 : 1); // Stride between bottom vertices. There
      // might be dupes added to create cap
      int topStride = (top ? 2 : 1); // Stride between top vertices
      // With 4 segments and a bottom cap, the bottom ring takes 5 × 2 = 10 vertices, so the top
      // ring starts at offset + 10.
      int topVertexStart = offset + ((segments + 1) * bottomStride);
      for (int i = 0; i < segments; i++) {
        int vB = offset + (i * bottomStride);
        int vT = topVertexStart + (i * topStride);
        target.quad(vB, vB + bottomStride, vT + topStride, vT);
      }

      // Create caps
      if (bottom || top) {
        // Caps use only the first segments rim positions and skip the closing duplicate; the +1
        // selects the interleaved copy with the axial normal.
        int[] bottomIndices = new int[segments];
        int[] topIndices = new int[segments];
        int interval = segments;

        // Add segment indices to an array for the cap polygons, reversing order for the bottom to
        // keep CCW
        for (int i = 0; i < interval; i++) {

          // Bottom rim vertex
          bottomIndices[i] = offset + 1 + ((interval - 1 - i) * bottomStride);

          // Top rim vertex
          topIndices[i] = topVertexStart + 1 + (i * topStride);
        }
        if (bottom) {
          target.polygon(bottomIndices);
        }
        if (top) {
          target.polygon(topIndices);
        }
      }

    } else {

      for (int r = 0; r <= 1; r++) {
        int ring = (segments + 1) * r;
        for (int i = 0; i < segments; i++) {
          // Wireframe rings have no cap copies and are contiguous, so index + segments + 1 is the
          // vertex directly above; verticals are added only on the bottom pass.
          int index = offset + ring + i;
          target.line(index, index + 1);
          if (r <= 0) {
            target.line(index, segments + 1 + index);
          }
        }
      }

      if (caps && bottom) {
        Ellipse.circle(bottomRadius, segments).withAttributes(this).triangulate(target);
      }
      if (caps && top) {
        // The top circle is wrapped in InverseSide and lifted by height so it sits on the top
        // ring.
        new InverseSide(Ellipse.circle(topRadius, segments).withAttributes(this)) //
            .at(0, height, 0).triangulate(target);
      }
    }

  }
}
