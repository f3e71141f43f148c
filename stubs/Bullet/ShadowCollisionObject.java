package Bullet;

import com.ixledex.math.Transform;
import com.ixledex.physics.CollisionObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bullet physics native library's collision objects (see
 * {@link ShadowPhysicWorld}): an object stays where it was made or last placed, and reads back its
 * activation state, active when none was set.
 */
@Implements(value = CollisionObject.class, isInAndroidSdk = false)
public class ShadowCollisionObject {

   /** The world transform of each object, by handle. */
   static final Map<Long, Transform> places = new ConcurrentHashMap<>();

   /** The activation state of each object that was given one, by handle. */
   static final Map<Long, Integer> activationStates = new ConcurrentHashMap<>();

   @Implementation
   protected static void nSetWorldTransform(long collisionObjectId, Transform transform) {
      places.put(collisionObjectId, new Transform().set(transform));
   }

   @Implementation
   protected static void nGetWorldTransform(long collisionObjectId, Transform transform) {
      transform.set(places.get(collisionObjectId));
   }

   @Implementation
   protected static void nSetActivationState(long collisionObjectId, int state) {
      activationStates.put(collisionObjectId, state);
   }

   @Implementation
   protected static int nGetActivationState(long collisionObjectId) {
      return activationStates.getOrDefault(collisionObjectId, CollisionObject.ActivationState.activeTag.ordinal() + 1);
   }
}
