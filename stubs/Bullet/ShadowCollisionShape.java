package Bullet;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.GeometryBuilder;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library's collision shapes (see {@link ShadowPhysicWorld}):
 * each shape keeps what it was made or last set with (a box's half extents, a sphere's radius, the
 * radius and height of a cylinder or capsule, a convex hull's points, a triangle mesh's triangles,
 * a compound's children and their transforms) and the Java shape that it was made for. A convex
 * hull's faces are those that QuickHull3D finds around its points.
 */
@Implements(value = CollisionShape.class, isInAndroidSdk = false)
public class ShadowCollisionShape {

   /** Half extents of each box, by handle. */
   static final Map<Long, Vec3> boxes = new ConcurrentHashMap<>();

   /** Radius and height of each sphere (height 0), cylinder and capsule, by handle. */
   static final Map<Long, float[]> sizes = new ConcurrentHashMap<>();

   /** Points of each convex hull, x, y and z one after the other, by handle. */
   static final Map<Long, float[]> hulls = new ConcurrentHashMap<>();

   /** Corners of each triangle mesh's triangles, nine coordinates a triangle, by handle. */
   static final Map<Long, float[]> meshes = new ConcurrentHashMap<>();

   /** Children of each compound in their order, by handle. */
   static final Map<Long, List<Child>> compounds = new ConcurrentHashMap<>();

   /** The Java shape of each handle, held weakly as the native side does not keep it alive. */
   private static final Map<Long, WeakReference<CollisionShape>> users = new ConcurrentHashMap<>();

   /** A compound's child shape and its transform in the compound. */
   record Child(long shapeId, Transform transform) {
   }

   @Implementation
   protected static void nGetBoxHalfExtents(long boxShapeId, Vec3 halfExtents) {
      halfExtents.set(boxes.get(boxShapeId));
   }

   @Implementation
   protected static boolean nSetBoxHalfExtents(long boxShapeId, Vec3 halfExtents) {
      return !halfExtents.equals(boxes.put(boxShapeId, new Vec3().set(halfExtents)));
   }

   @Implementation
   protected static float nGetSphereRadius(long sphereShapeId) {
      return sizes.get(sphereShapeId)[0];
   }

   @Implementation
   protected static boolean nSetSphereRadius(long sphereShapeId, float radius) {
      return setSize(sphereShapeId, radius, 0f);
   }

   @Implementation
   protected static float nGetCylinderRadius(long cylinderShapeId) {
      return sizes.get(cylinderShapeId)[0];
   }

   @Implementation
   protected static float nGetCylinderHalfHeight(long cylinderShapeId) {
      return sizes.get(cylinderShapeId)[1] / 2f;
   }

   @Implementation
   protected static boolean nSetCylinderSize(long cylinderShapeId, float radius, float height) {
      return setSize(cylinderShapeId, radius, height);
   }

   @Implementation
   protected static float nGetCapsuleRadius(long capsuleShapeId) {
      return sizes.get(capsuleShapeId)[0];
   }

   @Implementation
   protected static float nGetCapsuleHalfHeight(long capsuleShapeId) {
      return sizes.get(capsuleShapeId)[1] / 2f;
   }

   @Implementation
   protected static boolean nSetCapsuleSize(long capsuleShapeId, float radius, float height) {
      return setSize(capsuleShapeId, radius, height);
   }

   /** Whether the shape's size changed. */
   private static boolean setSize(long shapeId, float radius, float height) {
      final float[] size = {radius, height};
      return !Arrays.equals(size, sizes.put(shapeId, size));
   }

   @Implementation
   protected static float[] nGetConvexHullPoints(long convexHullShapeId) {
      return hulls.get(convexHullShapeId).clone();
   }

   /** The faces of the hull around the shape's points, as triangles. */
   @Implementation
   protected static GeometryData nGetConvexHullVolume(long convexHullShapeId) {
      final float[] points = hulls.get(convexHullShapeId);
      final double[] coordinates = new double[points.length];
      for (int i = 0; i < points.length; i++) {
         coordinates[i] = points[i];
      }
      // QuickHull3D throws for fewer than four points or for points that all lie in one plane,
      // whereas Bullet's convex hull shape accepts such points.
      final QuickHull3D hull = new QuickHull3D(coordinates);
      hull.triangulate();
      final Point3d[] vertices = hull.getVertices();
      final GeometryBuilder builder = new GeometryBuilder();
      for (int[] face : hull.getFaces()) {
         for (int corner = 0; corner < 3; corner++) {
            final Point3d vertex = vertices[face[corner]];
            builder.setVertex(corner, (float) vertex.x, (float) vertex.y, (float) vertex.z);
         }
         builder.storeTriangle();
      }
      return builder.build();
   }

   @Implementation
   protected static void nGetBvhTrianglesGeometry(long bvhTriangleShapeId, GeometryBuilder outGeometry) {
      final float[] corners = meshes.get(bvhTriangleShapeId);
      for (int triangle = 0; triangle < corners.length; triangle += 9) {
         for (int corner = 0; corner < 3; corner++) {
            final int i = triangle + corner * 3;
            outGeometry.setVertex(corner, corners[i], corners[i + 1], corners[i + 2]);
         }
         outGeometry.storeTriangle();
      }
   }

   @Implementation
   protected static void nAddCompoundChildShape(long compoundShapeId, Transform localShapeTransform, long childShapeId) {
      compounds.get(compoundShapeId).add(new Child(childShapeId, new Transform().set(localShapeTransform)));
   }

   @Implementation
   protected static void nCompoundClearChilds(long compoundShapeId) {
      compounds.get(compoundShapeId).clear();
   }

   @Implementation
   protected static int nGetCompoundNumChildShapes(long compoundShapeId) {
      return compounds.get(compoundShapeId).size();
   }

   @Implementation
   protected static long nGetCompoundChildShape(long compoundShapeId, int shapeId) {
      return compounds.get(compoundShapeId).get(shapeId).shapeId();
   }

   @Implementation
   protected static void nGetCompoundChildTransform(long compoundShapeId, int shapeId, Transform localShapeTransform) {
      localShapeTransform.set(compounds.get(compoundShapeId).get(shapeId).transform());
   }

   @Implementation
   protected static boolean nSetCompoundChildTransform(long compoundShapeId, int shapeId, Transform localShapeTransform) {
      final List<Child> children = compounds.get(compoundShapeId);
      final Child child = children.get(shapeId);
      children.set(shapeId, new Child(child.shapeId(), new Transform().set(localShapeTransform)));
      return !localShapeTransform.equals(child.transform());
   }

   @Implementation
   protected static void nSetUserPointer(long collisionShapeId, CollisionShape collisionShape) {
      if (collisionShape == null) {
         users.remove(collisionShapeId);
      } else {
         users.put(collisionShapeId, new WeakReference<>(collisionShape));
      }
   }

   @Implementation
   protected static CollisionShape nGetUserPointer(long collisionShapeId) {
      final WeakReference<CollisionShape> user = users.get(collisionShapeId);
      return user == null ? null : user.get();
   }

   @Implementation
   protected static void nDelete(long collisionShapeId) {
      boxes.remove(collisionShapeId);
      sizes.remove(collisionShapeId);
      hulls.remove(collisionShapeId);
      meshes.remove(collisionShapeId);
      compounds.remove(collisionShapeId);
      users.remove(collisionShapeId);
   }
}
