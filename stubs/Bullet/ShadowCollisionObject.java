package Bullet;

import com.ixledex.math.Transform;
import com.ixledex.physics.CollisionObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library's collision objects (see
 * {@link ShadowPhysicWorld}): an object stays where it was made or last placed.
 */
@Implements(value = CollisionObject.class, isInAndroidSdk = false)
public class ShadowCollisionObject {

   /** The world transform of each object, by handle. */
   static final Map<Long, Transform> places = new ConcurrentHashMap<>();

   @Implementation
   protected static void nSetWorldTransform(long collisionObjectId, Transform transform) {
      places.put(collisionObjectId, new Transform().set(transform));
   }

   @Implementation
   protected static void nGetWorldTransform(long collisionObjectId, Transform transform) {
      // A handle that was never placed gives null from the map, whereas every Bullet collision
      // object has a transform.
      transform.set(places.get(collisionObjectId));
   }
}
