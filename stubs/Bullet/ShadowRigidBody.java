package Bullet;

import com.ixledex.math.Transform;
import com.ixledex.physics.RigidBody;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library's rigid bodies (see {@link ShadowPhysicWorld}): a
 * new body gets its own handle and stays at the transform that it was made with.
 */
@Implements(value = RigidBody.class, isInAndroidSdk = false)
public class ShadowRigidBody {

   @Implementation
   protected static long nAlloc(long collisionShapeId, float mass, Transform transform, boolean calculateInertia) {
      // The shape, mass and calculateInertia are ignored, whereas Bullet uses them for the body's
      // collisions and motion.
      final long id = ShadowPhysicWorld.newHandle();
      ShadowCollisionObject.places.put(id, new Transform().set(transform));
      return id;
   }

   @Implementation
   protected static void nDelete(long bodyId) {
      ShadowCollisionObject.places.remove(bodyId);
   }
}
