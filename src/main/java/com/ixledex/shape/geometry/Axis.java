/*
 * Builds an axis marker from three lines that start at the origin and are length units long: red
 * along X, green along Y and blue along Z. They are merged with Aggregation and returned by
 * getShapeRepresentation, so building and drawing go through that delegate.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Color4b;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.modifier.Aggregation;

public class Axis implements IShapeDelegate<Axis>, IShapeRepresentation<Axis> {

  private final IShapeRepresentation<?> delegate;

  public Axis(float length) {
    delegate = Aggregation.of(
        Lines.line(Vec3.ZERO, new Vec3(length, 0, 0)).withColor(
            Color4b.RED),
        Lines.line(Vec3.ZERO, new Vec3(0, length, 0)).withColor(
            Color4b.GREEN),
        Lines.line(Vec3.ZERO, new Vec3(0, 0, length)).withColor(
            Color4b.BLUE));
  }

  @Override
  public IShapeRepresentation<?> getShapeRepresentation() {
    return delegate;
  }
}
