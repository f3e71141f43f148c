package Bullet;

import com.ixledex.math.Vec3;
import com.ixledex.physics.PhysicWorld;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library (bullet-jni), under the Robolectric host; it
 * simulates nothing. Robolectric instruments com.ixledex.physics (robolectric.properties), so the
 * library is never loaded and each native method answers a default value (0, false, null). These
 * shadows answer only the calls whose default breaks the project's Java code: each world, shape and
 * body gets its own handle that is not 0, a box keeps its size, a body keeps its place, and a world
 * tells whether it held the object that it is asked to remove.
 */
@Implements(value = PhysicWorld.class, isInAndroidSdk = false)
public class ShadowPhysicWorld {

   private static final AtomicLong lastHandle = new AtomicLong();

   /** The world that holds each collision object, by handle. */
   private static final Map<Long, Long> worlds = new ConcurrentHashMap<>();

   static long newHandle() {
      return lastHandle.incrementAndGet();
   }

   @Implementation
   protected static long nAlloc() {
      return newHandle();
   }

   @Implementation
   protected static long nAllocBoxShape(Vec3 halfExtents) {
      final long id = newHandle();
      ShadowCollisionShape.boxes.put(id, new Vec3().set(halfExtents));
      return id;
   }

   @Implementation
   protected static long nAllocStaticPlaneShape(float a, float b, float c, float d) {
      return newHandle();
   }

   @Implementation
   protected static void nAddCollisionObject(long worldId, long objectId) {
      worlds.put(objectId, worldId);
   }

   @Implementation
   protected static boolean nRemoveCollisionObject(long worldId, long objectId) {
      return worlds.remove(objectId, worldId);
   }
}
