/*
 * Keeps the fill-or-wire flag and color shared by geometry shapes. Each setter changes this
 * instance in place and returns it cast to the self type T, so a chain such as
 * withColor(...).wired() keeps the concrete subclass type. Subclasses read fill to choose between
 * triangle and line output.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Color4b;
import com.ixledex.shape.IShapeRepresentation;

public abstract class AbstractGeometry<T extends AbstractGeometry<T>> implements IShapeRepresentation<T> {

  protected boolean fill = true;

  protected Color4b color = Color4b.WHITE;

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public T filled() {
    fill = true;
    return (T) this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public T wired() {
    fill = false;
    return (T) this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public T withAttributes(AbstractGeometry other) {
    // Takes the other shape's color reference and fill flag; Cone uses this to give its cap
    // circles its own look.
    color = other.color;
    fill = other.fill;
    return (T) this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public T withColor(Color4b color) {
    this.color = color;
    return (T) this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public T withFill(boolean fill) {
    this.fill = fill;
    return (T) this;
  }
}
