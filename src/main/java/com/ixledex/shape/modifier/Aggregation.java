package com.ixledex.shape.modifier;

import com.ixledex.math.Color4b;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.util.Array;

import java.util.List;

/**
 * A "modifier" that, instead of modifying something, merges
 * multiple representations into one.
 */
public class Aggregation implements IShapeRepresentation<Aggregation>
{
  /**
   * This list is stored as given, not copied; later changes to the caller's list change what is
   * drawn.
   */
  private final List<IShapeRepresentation<?>> representations;

  public Aggregation(List<IShapeRepresentation<?>> representations)
  {
    this.representations = representations;
  }

  public Aggregation(IShapeRepresentation<?>... representations)
  {
    this.representations = Array.of(representations);
  }

  /**
   * This factory method merges multiple representations,
   * returning a single entry unchanged.
   *
   * @param representations a list that must contain at least one entry
   * @return the representation itself, if there is only one entry. An {@link Aggregation} otherwise
   */
  public static IShapeRepresentation<?> of(List<IShapeRepresentation<?>> representations)
  {
    // An empty input is rejected because an aggregation with nothing in it has nothing to delegate
    // to.
    if (representations.isEmpty())
    {
      throw new IllegalArgumentException();
    }

    if (representations.size() == 1)
    {
      // A single entry is returned itself rather than wrapped, so the result type is not always
      // Aggregation.
      return representations.get(0);
    }

    return new Aggregation(representations);
  }

  /**
   * This factory method merges multiple representations,
   * returning a single entry unchanged.
   *
   * @param representations an array that must contain at least one entry
   * @return the representation itself, if there is only one entry. An {@link Aggregation} otherwise
   */
  public static IShapeRepresentation<?> of(IShapeRepresentation<?>... representations)
  {
    if (representations.length == 0)
    {
      throw new IllegalArgumentException();
    }

    if (representations.length == 1)
    {
      return representations[0];
    }

    return new Aggregation(representations);
  }

  /**
   * This is a convenience method to allow for shorter code.
   *
   * @return this shape representation, flagged as filled (assuming the sub representation is as well)
   */
  @SuppressWarnings("unchecked")
  @Override
  public Aggregation filled()
  {
    // The filled flag is forwarded to each child. This object itself keeps no flag.
    for (IShapeRepresentation<?> shape : representations)
      shape.filled();

    return this;
  }

  public List<IShapeRepresentation<?>> getShapeRepresentations()
  {
    return this.representations;
  }


  @Override
  public void reserve(IShapeBuilder<?> shapeBuilder)
  {
    // Children reserve in list order, and triangulate must emit in that same order so each child
    // finds the offsets it reserved.
    for (IShapeRepresentation<?> shape : representations)
      shape.reserve(shapeBuilder);
  }

  @Override
  public void triangulate(IShapeBuilder<?> shapeBuilder)
  {
    for (IShapeRepresentation<?> shape : representations)
      shape.triangulate(shapeBuilder);
  }

  /**
   * Applied to all contained representations.
   * <p>
   * This is a convenience method to allow for shorter code.
   *
   * @return this shape representation, flagged as wired (assuming the sub representation is as well)
   */
  @SuppressWarnings("unchecked")
  @Override
  public Aggregation wired()
  {
    // Wired is forwarded to each child in the same way as filled.
    for (IShapeRepresentation<?> shape : representations)
      shape.wired();

    return this;
  }

  /**
   * This is a convenience method to allow for shorter code.
   *
   * @return this shape representation, with the color applied to all sub representations
   */
  @SuppressWarnings("unchecked")
  @Override
  public Aggregation withColor(Color4b color)
  {
    // reapply for all shape representations
    for (IShapeRepresentation<?> shape : representations)
      shape.withColor(color);

    return this;
  }

  /**
   * This is a convenience method to allow for shorter code.
   *
   * @return this shape representation, with the fill flag applied to all sub representations
   */
  @SuppressWarnings("unchecked")
  @Override
  public Aggregation withFill(boolean fill)
  {
    // reapply for all shape representations
    for (IShapeRepresentation<?> shape : representations)
      shape.withFill(fill);

    return this;
  }
}
