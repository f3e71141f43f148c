/*
 * Builds a capsule from a lower sphere, an uncapped cone with equal radii and an upper sphere. All
 * three are placed from one point set one radius above the capsule's bottom and are exposed as a
 * single Aggregation.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.modifier.Aggregation;

public class Capsule implements IShapeDelegate<Capsule>, IShapeRepresentation<Capsule> {

  private final Aggregation shapes;

  public Capsule(com.ixledex.visibility.Capsule capsule, int segments) {
    float radius = capsule.getRadius();
    // The straight section's height and the upper sphere's offset both use the full getHeight
    // value. With radius 1, height 2 and a bottom at y 0, the spheres sit at y 1 and y 3.
    float halfHeight = capsule.getHeight();
    Vec3 bottomCenter = new Vec3();
    capsule.getBottom(bottomCenter);
    bottomCenter.y += radius;

    shapes = (Aggregation) Aggregation.of(
        new Sphere(radius, segments, segments / 2, true, true).at(bottomCenter.x, bottomCenter.y,
            bottomCenter.z),
        new Cone(halfHeight, radius, radius, null, segments, false).at(bottomCenter.x,
            bottomCenter.y, bottomCenter.z),
        new Sphere(radius, segments, segments / 2, true, false).at(bottomCenter.x,
            bottomCenter.y + halfHeight, bottomCenter.z));
  }

  public static Capsule of(float radius, float height, int segments) {
    return new Capsule(new com.ixledex.visibility.Capsule(Vec3.ZERO, radius, height), segments);
  }

  @Override
  public Aggregation getShapeRepresentation() {
    return shapes;
  }

}
