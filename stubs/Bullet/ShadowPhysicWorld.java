package Bullet;

import com.ixledex.math.Vec3;
import com.ixledex.physics.PhysicWorld;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library (bullet-jni), under the Robolectric host; it
 * simulates nothing. Robolectric instruments com.ixledex.physics (robolectric.properties), so the
 * library is never loaded and each native method answers a default value (0, false, null). These
 * shadows answer only the calls whose default breaks the project's Java code: each world, shape and
 * body gets its own handle that is not 0, a shape keeps what it was made or last set with (see
 * {@link ShadowCollisionShape}), a body keeps its place, and a world tells whether it held the
 * object that it is asked to remove.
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
      return newShape(ShadowCollisionShape.boxes, new Vec3().set(halfExtents));
   }

   @Implementation
   protected static long nAllocSphereShape(float radius) {
      return newShape(ShadowCollisionShape.sizes, new float[] {radius, 0f});
   }

   @Implementation
   protected static long nAllocCylinderShape(float radius, float height) {
      return newShape(ShadowCollisionShape.sizes, new float[] {radius, height});
   }

   @Implementation
   protected static long nAllocCapsuleShape(float radius, float height) {
      return newShape(ShadowCollisionShape.sizes, new float[] {radius, height});
   }

   @Implementation
   protected static long nAllocConvexHullShape(float[] coordinates) {
      return newShape(ShadowCollisionShape.hulls, coordinates.clone());
   }

   @Implementation
   protected static long nAllocCompoundShape() {
      return newShape(ShadowCollisionShape.compounds, new CopyOnWriteArrayList<>());
   }

   /**
    * A triangle mesh keeps the corners of its triangles: the indices are three a triangle, the
    * vertices three coordinates each, both in the buffers' own order.
    */
   @Implementation
   protected static long nAllocBvhTriangleMeshShape(ByteBuffer indices, int indicesCount, ByteBuffer vertices, int verticesCount) {
      final IntBuffer corners = indices.asIntBuffer();
      final FloatBuffer coordinates = vertices.asFloatBuffer();
      final float[] triangles = new float[corners.remaining() * 3];
      for (int i = 0; i < triangles.length; i += 3) {
         // indicesCount and verticesCount are ignored, so every index left in the buffer makes a
         // corner; Bullet reads only the counted triangles and vertices.
         coordinates.position(corners.get() * 3);
         coordinates.get(triangles, i, 3);
      }
      return newShape(ShadowCollisionShape.meshes, triangles);
   }

   /** A new shape's handle, with what it keeps. */
   private static <T> long newShape(Map<Long, T> shapes, T kept) {
      final long id = newHandle();
      shapes.put(id, kept);
      return id;
   }

   @Implementation
   protected static long nAllocStaticPlaneShape(float a, float b, float c, float d) {
      // a, b, c and d are dropped, and no map gets an entry, so nothing about the plane can be
      // read back; Bullet's static plane shape keeps its normal and constant.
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
