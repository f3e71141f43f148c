/*
 * Wraps a native ghost object, a collision object that reports which objects overlap or penetrate
 * it. The constructor allocates the handle, registers this object as its user pointer and attaches
 * the shape. The query methods empty the caller's list and let native code fill it.
 */
package com.ixledex.physics;

import com.ixledex.util.Array;

public final class GhostObject extends CollisionObject {
  private long ghostObjectId;

  public GhostObject(PhysicWorld physicWorld, CollisionShape collisionShape) {
    super(physicWorld);

    this.ghostObjectId = GhostObject.nAlloc();
    PhysicWorld.assertNotNull(this.ghostObjectId);
    // This is registered before the shape is attached, so the native object already maps back to
    // this wrapper by the time setCollisionShape runs.
    nSetUserPointer(this.ghostObjectId, this);
    this.setCollisionShape(collisionShape);
  }

  private static native long nAlloc();

  private static native void nDelete(long collisionObjectId);

  private static native void nGetOverlappingObjects(long collisionObjectId, Array<CollisionObject> outObjects);

  private static native void nGetPenetratingObjects(long collisionObjectId, long dynamicWorldId, Array<CollisionObject> outObjects);

  @Override
  public final void destroy() {
    // Guarding on a nonzero handle makes repeated destroy calls harmless.
    if (this.ghostObjectId != 0L) {
      nSetUserPointer(this.ghostObjectId, null);
      GhostObject.nDelete(this.ghostObjectId);
      this.ghostObjectId = 0L;
    }
  }

  @Override
  protected final long getCollisionObjectId() {
    return this.ghostObjectId;
  }

  public final void getOverlappingObjects(Array<CollisionObject> objects) {
    // The list is emptied before the handle check, so if the assertion throws, the caller is left
    // with an empty list rather than stale results.
    objects.clear();
    PhysicWorld.assertNotNull(this.ghostObjectId);
    GhostObject.nGetOverlappingObjects(this.ghostObjectId, objects);
  }

  public final void getPenetratingObjects(Array<CollisionObject> objects) {
    objects.clear();
    // Penetration queries also need the world's dynamics handle, and both handles are asserted
    // before the native call.
    long dynamicsWorldId = this.physicWorld.getDynamicsWorldId();
    PhysicWorld.assertNotNull(this.ghostObjectId);
    PhysicWorld.assertNotNull(dynamicsWorldId);

    GhostObject.nGetPenetratingObjects(this.ghostObjectId, dynamicsWorldId, objects);
  }
}
