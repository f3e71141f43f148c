package Bullet;

import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionShape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library's collision shapes (see {@link ShadowPhysicWorld}):
 * a box keeps the half extents that it was made or last set with.
 */
@Implements(value = CollisionShape.class, isInAndroidSdk = false)
public class ShadowCollisionShape {

   /** Half extents of each box, by handle. */
   static final Map<Long, Vec3> boxes = new ConcurrentHashMap<>();

   @Implementation
   protected static void nGetBoxHalfExtents(long boxShapeId, Vec3 halfExtents) {
      halfExtents.set(boxes.get(boxShapeId));
   }

   @Implementation
   protected static boolean nSetBoxHalfExtents(long boxShapeId, Vec3 halfExtents) {
      return !halfExtents.equals(boxes.put(boxShapeId, new Vec3().set(halfExtents)));
   }

   @Implementation
   protected static void nDelete(long collisionShapeId) {
      boxes.remove(collisionShapeId);
   }
}
