/*
 * Wraps a native collision shape handle in a Java object that is used according to its Type. The
 * type-specific getters and setters check the Type first and throw IllegalStateException on a
 * mismatch. They then assert that the handle is nonzero and either copy native geometry into a
 * caller-supplied Box, Capsule, Cylinder, Sphere or Plane, or build new geometry objects. The
 * constructor stores this object as the native user pointer so getCollisionShape can turn a raw
 * handle back into its wrapper, and destroy clears that pointer before freeing the handle.
 * Compound shapes keep a Java list of their children next to the native ones. The local transform
 * exists only on the Java side.
 */
package com.ixledex.physics;

import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.GeometryData;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

public final class CollisionShape implements INative {
  // -- Private properties
  private final Type shapeType;
  /**
   * Native handle; it is nonzero from construction until destroy sets it to 0, and every native
   * call on it is preceded by an assertion that it is nonzero.
   */
  private long nativeId;

  // --- Private members ---
  private final Transform localTransform;
  /**
   * Non-null only for compound shapes; it holds the child wrappers so they stay reachable, and so
   * are not finalized, for as long as the compound is.
   */
  private final Array<CollisionShape> childShapes;

  // --- Private native api ---
  private static native void nAddCompoundChildShape(long compoundShapeId, Transform localShapeTransform, long childShapeId);

  private static native void nCompoundClearChilds(long compoundShapeId);

  private static native void nDelete(long collisionShapeId);

  private static native void nGetBoxHalfExtents(long boxShapeId, Vec3 halfExtents);

  private static native void nGetBvhTrianglesGeometry(long bvhTriangleShapeId, GeometryBuilder outGeometry);

  private static native float nGetCapsuleHalfHeight(long capsuleShapeId);

  private static native float nGetCapsuleRadius(long capsuleShapeId);

  private static native long nGetCompoundChildShape(long compoundShapeId, int shapeId);

  private static native void nGetCompoundChildTransform(long compoundShapeId, int shapeId, Transform localShapeTransform);

  private static native int nGetCompoundNumChildShapes(long compoundShapeId);

  private static native float[] nGetConvexHullPoints(long convexHullShapeId);

  private static native GeometryData nGetConvexHullVolume(long convexHullShapeId);

  private static native float nGetCylinderHalfHeight(long cylinderShapeId);

  private static native float nGetCylinderRadius(long cylinderShapeId);

  private static native float nGetMargin(long collisionShapeId);

  private static native void nGetPlane(long planeShapeId, Plane outPlane);

  private static native float nGetSphereRadius(long sphereShapeId);

  private static native CollisionShape nGetUserPointer(long collisionShapeId);

  private static native boolean nSetBoxHalfExtents(long boxShapeId, Vec3 halfExtents);

  private static native boolean nSetCapsuleSize(long capsuleShapeId, float radius, float height);

  private static native boolean nSetCompoundChildTransform(long compoundShapeId, int shapeId, Transform localShapeTransform);

  private static native boolean nSetCylinderSize(long cylinderShapeId, float radius, float height);

  private static native boolean nSetSphereRadius(long sphereShapeId, float radius);

  private static native void nSetUserPointer(long collisionShapeId, CollisionShape collisionShape);

  /**
   * The handle is asserted before it is used, so a zero handle fails here rather than inside
   * native code.
   */
  protected CollisionShape(final Type shapeType, final long nativeId) {
    this.shapeType = shapeType;
    this.nativeId = nativeId;

    this.localTransform = new Transform();

    PhysicWorld.assertNotNull(nativeId);
    // Registering this object as the user pointer is what lets getCollisionShape and getChildShape
    // map native handles back to wrappers.
    CollisionShape.nSetUserPointer(nativeId, this);

    this.childShapes = (shapeType != Type.compound) ? null : new Array<CollisionShape>();
  }

  /**
   * A zero handle maps to null without calling native code; any other handle returns whatever
   * wrapper was registered for it.
   */
  protected static CollisionShape getCollisionShape(long nativeId) {
    return (nativeId == 0L) ? null : CollisionShape.nGetUserPointer(nativeId);
  }

  /**
   * Only a compound can take children, and a child may not itself be a compound, so compounds nest
   * just one level; a null childShape throws NullPointerException at the type check.
   */
  public final void addChildShape(Transform localShapeTransform, CollisionShape childShape) {
    if ((this.shapeType != Type.compound) || (childShape.shapeType == Type.compound)) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);
    PhysicWorld.assertNotNull(localShapeTransform);
    PhysicWorld.assertNotNull(childShape.nativeId);

    // The native add comes before the Java add, so a failing native call leaves the Java list
    // unchanged.
    CollisionShape.nAddCompoundChildShape(this.nativeId, localShapeTransform, childShape.nativeId);
    this.childShapes.add(childShape);
  }

  @Override
  public final void destroy() {
    // Calling destroy again after the handle is zero does nothing, so both an explicit destroy and
    // the later finalize are harmless.
    if (this.nativeId != 0L) {
      if (this.childShapes != null) {
        // Child wrappers are only dropped from the list; their own native shapes are not deleted
        // here.
        this.childShapes.clear();
      }

      // The user pointer is cleared before the delete so the native side keeps no reference to
      // this wrapper once the handle is gone.
      CollisionShape.nSetUserPointer(this.nativeId, null);
      CollisionShape.nDelete(this.nativeId);

      this.nativeId = 0L;
    }
  }

  @Override
  protected final void finalize() throws Throwable {
    super.finalize();
    // Frees the native shape when the garbage collector reclaims a wrapper that was never
    // destroyed explicitly.
    this.destroy();
  }

  public final void getBox(Box box) {
    if (this.shapeType != Type.box) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    // The native half extents are written straight into the box's max corner.
    CollisionShape.nGetBoxHalfExtents(this.nativeId, box.getMax());
    // The min corner is the negated max, which centres the box on the origin; half extents (1, 2,
    // 3) give min (-1, -2, -3) and max (1, 2, 3).
    box.getMin().multiply(box.getMax(), -1.0f);
  }

  public final GeometryData getBvhTriangles() {
    if (this.shapeType != Type.bvhTriangles) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    // A fresh builder for each call; native code feeds it the triangles through setVertex and
    // storeTriangle before build turns them into GeometryData.
    GeometryBuilder builder = new GeometryBuilder();
    CollisionShape.nGetBvhTrianglesGeometry(this.nativeId, builder);
    return builder.build();
  }

  public final void getCapsule(Capsule capsule) {
    if (this.shapeType != Type.capsule) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    float halfHeight = CollisionShape.nGetCapsuleHalfHeight(this.nativeId);
    float radius = CollisionShape.nGetCapsuleRadius(this.nativeId);

    capsule.setRadius(radius);
    // The native side reports a half height, so it is doubled; half height 1 gives height 2.
    capsule.setHeight(2.0f * halfHeight);

    Vec3 temp = LocalMemory.get().vec_1;
    // The bottom lies one radius below the end of the straight section; half height 1 and radius
    // 0.5 give bottom (0, -1.5, 0).
    temp.set(0.0f, -halfHeight - radius, 0.0f);
    capsule.setBottom(temp);
  }

  public final CollisionShape getChildShape(int shapeId) {
    if (this.shapeType != Type.compound) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);
    // The index is checked against the native child count, so valid indices run from 0 to that
    // count minus one.
    PhysicWorld.assertIndex(shapeId, this.getNumChildShapes());

    // The native child handle is mapped back through its user pointer, so the result is the
    // wrapper that was registered for that child.
    return CollisionShape.getCollisionShape(CollisionShape.nGetCompoundChildShape(this.nativeId, shapeId));
  }

  public final void getChildTransform(int shapeId, Transform localShapeTransform) {
    if (this.shapeType != Type.compound) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);
    PhysicWorld.assertIndex(shapeId, this.getNumChildShapes());
    PhysicWorld.assertNotNull(localShapeTransform);

    CollisionShape.nGetCompoundChildTransform(this.nativeId, shapeId, localShapeTransform);
  }

  protected final long getCollisionShapeId() {
    return this.nativeId;
  }

  public final Vec3Array getConvexHull() {
    if (this.shapeType != Type.convexHull) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    float[] points = CollisionShape.nGetConvexHullPoints(this.nativeId);
    // The native call returns a flat float array, which assertResult checks before it is wrapped.
    PhysicWorld.assertResult(points);
    return new Vec3Array(points);
  }

  public final GeometryData getConvexHullVolume() {
    if (this.shapeType != Type.convexHull) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    GeometryData volume = CollisionShape.nGetConvexHullVolume(this.nativeId);
    PhysicWorld.assertResult(volume);
    return volume;
  }

  public final void getCylinder(Cylinder cylinder) {
    if (this.shapeType != Type.cylinder) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    float halfHeight = CollisionShape.nGetCylinderHalfHeight(this.nativeId);
    float radius = CollisionShape.nGetCylinderRadius(this.nativeId);

    cylinder.setHeight(2.0f * halfHeight);
    cylinder.setRadius(radius);

    Vec3 bottom = LocalMemory.get().vec_1;
    // Unlike the capsule, the bottom has no radius term because the cylinder has flat ends; half
    // height 2 gives bottom (0, -2, 0) and height 4.
    bottom.set(0.0f, -halfHeight, 0.0f);
    cylinder.setBottom(bottom);
  }

  /**
   * Works for every shape type, since no Type check comes first.
   */
  public final float getMargin() {
    PhysicWorld.assertNotNull(this.nativeId);

    return CollisionShape.nGetMargin(this.nativeId);
  }

  public final int getNumChildShapes() {
    if (this.shapeType != Type.compound) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    return CollisionShape.nGetCompoundNumChildShapes(this.nativeId);
  }

  public final void getPlane(Plane plane) {
    if (this.shapeType != Type.plane) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    CollisionShape.nGetPlane(this.nativeId, plane);
  }

  public final void getSphere(Sphere sphere) {
    if (this.shapeType != Type.sphere) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    sphere.setRadius(CollisionShape.nGetSphereRadius(this.nativeId));
    // The sphere is always centred on the origin; only the radius comes from native code.
    sphere.setCenter(Vec3.ZERO);
  }

  /**
   * Copies the Java-side local transform into the caller's object and returns that object, so no
   * new Transform is allocated.
   */
  public final Transform getTransform(Transform transform) {
    transform.set(this.localTransform);
    return transform;
  }

  public final Type getType() {
    return this.shapeType;
  }

  /**
   * Box, sphere, cylinder, capsule and convex hull count as convex; compound, plane and BVH
   * triangle shapes do not; the default branch throws for any Type not listed.
   */
  public final boolean isConvex() {
    switch (this.getType()) {
      case box:
      case sphere:
      case cylinder:
      case capsule:
      case convexHull:
        return true;

      case compound:
      case plane:
      case bvhTriangles:
        return false;

      default:
        throw new IllegalStateException();
    }
  }

  protected final boolean setBoxShapeHalfExtents(Vec3 halfExtents) {
    if (this.getType() != Type.box) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);
    PhysicWorld.assertNotNull(halfExtents);

    // The returned flag is whatever the native setter reports.
    return CollisionShape.nSetBoxHalfExtents(this.nativeId, halfExtents);
  }

  protected final boolean setCapsuleShapeSize(float radius, float height) {
    if (this.getType() != Type.capsule) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    return CollisionShape.nSetCapsuleSize(this.nativeId, radius, height);
  }

  protected final boolean setCompoundShapeChildTransform(int shapeId, Transform localShapeTransform) {
    if (this.getType() != Type.compound) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);
    PhysicWorld.assertNotNull(localShapeTransform);
    // The index is checked after the transform, against the current native child count.
    PhysicWorld.assertIndex(shapeId, this.getNumChildShapes());

    return CollisionShape.nSetCompoundChildTransform(this.nativeId, shapeId, localShapeTransform);
  }

  protected final boolean setCompoundShapeChilds(PhysicWorld physicWorld, ConvexDecomposition convexDecomposition) {
    if (this.getType() != Type.compound) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    // Both the native children and the Java list are cleared, so the two start empty together
    // before any new children are added.
    CollisionShape.nCompoundClearChilds(this.nativeId);
    this.childShapes.clear();

    // A null decomposition leaves the compound with no children and still returns true.
    if (convexDecomposition != null) {
      for (int decompositionIndex = 0; decompositionIndex < convexDecomposition.getNumConvexHulls(); ++decompositionIndex) {
        final Vec3Array currentConvexHull = convexDecomposition.getConvexHull(decompositionIndex);
        final Vec3 currentOffset = convexDecomposition.getOffset(decompositionIndex);

        // Each hull becomes a new convex-hull shape created by the world, and addChildShape then
        // appends it to both the native compound and the Java list.
        CollisionShape shape = physicWorld.createConvexHullCollisionShape(currentConvexHull);

        // A new Transform with only its position set places the hull at the offset the
        // decomposition stored for it.
        Transform localTransform = new Transform();
        localTransform.setPosition(currentOffset);

        this.addChildShape(localTransform, shape);
      }
    }

    // True is returned whenever the loop completes; failures surface as exceptions from the calls
    // inside it.
    return true;
  }

  protected final boolean setCylinderShapeSize(float radius, float height) {
    if (this.getType() != Type.cylinder) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    return CollisionShape.nSetCylinderSize(this.nativeId, radius, height);
  }

  protected final boolean setSphereShapeRadius(float radius) {
    if (this.getType() != Type.sphere) {
      throw new IllegalStateException();
    }

    PhysicWorld.assertNotNull(this.nativeId);

    return CollisionShape.nSetSphereRadius(this.nativeId, radius);
  }

  public final void setTransform(Transform transform) {
    // Copies the given transform into the Java-side field; nothing is sent to the native shape.
    this.localTransform.set(transform);
  }

  // --- Enums ---
  public enum Type {
    box,
    sphere,
    cylinder,
    capsule,
    convexHull,
    bvhTriangles,
    plane,
    compound
  }
}
