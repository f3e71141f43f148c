/*
 * Applies a fixed transform to the wrapped shape by pushing it on the builder before the shape
 * triangulates and popping it afterward, so only that shape's vertices are affected. reserve
 * passes straight through because the vertex and index counts do not change.
 */
package com.ixledex.shape.modifier;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;

public class Orientation implements IShapeDelegate<Orientation>, IShapeRepresentation<Orientation>
{
  /**
   * Each quaternion turns +Y onto the named axis; AXIS_X, for example, rotates a quarter turn
   * about Z, carrying (0,1,0) to (1,0,0).
   */
  public static final Quat
      AXIS_X = new Quat().setAxisAngle(Vec3.AXIS_Z, (float) (-Math.PI / 2)),
      AXIS_MINUS_X = new Quat().setAxisAngle(Vec3.AXIS_Z, (float) (+Math.PI / 2)),
      AXIS_Y = Quat.IDENTITY,
      AXIS_MINUS_Y = new Quat().setAxisAngle(Vec3.AXIS_Z, (float) -Math.PI),
      AXIS_Z = new Quat().setAxisAngle(Vec3.AXIS_X, (float) (+Math.PI / 2)),
      AXIS_MINUS_Z = new Quat().setAxisAngle(Vec3.AXIS_X, (float) (-Math.PI / 2));

  private final Mat4x4 transform;
  private final IShapeRepresentation shape;

  public Orientation(Mat4x4 transform, IShapeRepresentation shape)
  {
    this.transform = transform;
    this.shape = shape;
  }

  @Override
  public IShapeRepresentation getShapeRepresentation()
  {
    return shape;
  }

  @Override
  public void reserve(IShapeBuilder shapeBuilder)
  {
    shape.reserve(shapeBuilder);
  }

  @Override
  public void triangulate(IShapeBuilder shapeBuilder)
  {
    shapeBuilder.push(transform);
    shape.triangulate(shapeBuilder);
    shapeBuilder.pop();
  }
}
