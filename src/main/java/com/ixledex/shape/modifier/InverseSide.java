/*
 * Wraps another shape so that everything it emits is flipped. A forwarding builder reverses the
 * index order of every quad, triangle, line and polygon, and negates each vertex normal, before
 * passing it on to the real builder. triangulate creates that builder around the real one on each
 * call.
 */
package com.ixledex.shape.modifier;

import com.ixledex.math.Color4b;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;

import collada.ForwardingShapeBuilder;

/**
 * Changes the CW/CCW flag of a shape.
 */
public class InverseSide implements IShapeDelegate<InverseSide>, IShapeRepresentation<InverseSide>
{
  private final IShapeRepresentation<?> representation;

  public InverseSide(IShapeRepresentation<?> representation)
  {
    this.representation = representation;
  }

  @Override
  public IShapeRepresentation<?> getShapeRepresentation()
  {
    return representation;
  }

  /**
   * Swaps pairs from both ends toward the middle, length/2 times; an odd middle element stays, so
   * {1,2,3} becomes {3,2,1}.
   */
  public static void arrayReverse(int[] array)
  {
    int lo = 0;
    int hi = array.length - 1;
    int ci = array.length / 2;

    for (int idx = 0; idx < ci; idx++, lo++, hi--)
    {
      int tmp = array[lo];
      array[lo] = array[hi];
      array[hi] = tmp;
    }
  }

  @Override
  public void triangulate(IShapeBuilder shapeBuilder)
  {
    ReversingBuilder builder = new ReversingBuilder(shapeBuilder);

    this.representation.triangulate(builder);
  }

  static final class ReversingBuilder extends ForwardingShapeBuilder
  {
    ReversingBuilder(IShapeBuilder shapeBuilder)
    {
      super(shapeBuilder);
    }

    /**
     * Negates the normal of each vertex.
     */
    @Override
    public final void vertex(Vec3 pos, float[] uv, Vec3 nrmSrc, Color4b color)
    {
      // The negated normal goes into the shared nrm2 scratch vector of BatchUtil rather than a new
      // vector.
      super.vertex(pos, uv, BatchUtil.get().nrm2.multiply(nrmSrc, -1f), color);
    }

    @Override
    public final void quad(int a, int b, int c, int d)
    {
      super.quad(d, c, b, a);
    }

    @Override
    public final void line(int a, int b)
    {
      super.line(b, a);
    }

    @Override
    public final void triangle(int a, int b, int c)
    {
      super.triangle(c, b, a);
    }

    @Override
    public final void polygon(int... indices)
    {
      // Reverses the caller's array in place before forwarding it.
      arrayReverse(indices);
      super.polygon(indices);
    }
  }
}
