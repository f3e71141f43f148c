/*
 * Exercises LevelAsset's editing rules on objects held in memory, with no repository. It covers
 * binding a level object to a bank object, keeping and reverting overrides field by field, pushing
 * bank changes into instances, removing objects, and tracing references between them. The helper
 * object links a child to its parent as it creates it, so a bank subtree is complete before any
 * instance is made of it.
 */
package ixledex.assetrepo.gameobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;

import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the level editor rests on: instances of bank objects and their overrides, syncing
 * them with the bank, removing objects and finding what depends on them.
 */
public class LevelAssetRulesTest {

   private static GameObjectAsset object(String name, GameObjectAsset parent) {
      GameObjectAsset g = new GameObjectAsset();
      g.setName(name);
      if (parent != null)
         parent.addChild(g);
      return g;
   }

   /**
    * Adds a rigid body with the given mass; it is used on both the bank object and the instance,
    * so the two share one component class.
    */
   private static ComponentAsset body(GameObjectAsset owner, float mass) {
      ComponentAsset c = new ComponentAsset(RigidBodyComponent.class.getName());
      c.set("mass", mass);
      owner.addComponent(c);
      return c;
   }

   @Test
   public void instancesFollowTheBankAndKeepTheirOverrides() {
      GameObjectAsset crate = object("Crate", null);
      body(crate, 2f);
      GameObjectAsset lid = object("Lid", crate);
      LevelAsset level = new LevelAsset("intro");
      GameObjectAsset instance = object("Mine", null);
      // a local component of a class the bank object has becomes an instance keeping its changes
      body(instance, 3f);
      level.addGameObject(null, instance);
      // Binding after adding: the instance's own body meets the bank body of the same class and is
      // merged into it rather than kept beside it, while the lid is cloned in as an instanced
      // child.
      level.setGameObjectExtend(instance, crate);

      // 2 counts the instance and the lid instance that the bind created.
      assertEquals(2, level.getNumGameObjects());
      GameObjectAsset lidInstance = instance.getChilds()[0];
      assertTrue(lidInstance.isInstanced());
      assertSame(lid, lidInstance.getExtend());
      assertEquals("/Mine/Lid", lidInstance.getID());
      ComponentAsset instanceBody = instance.getComponentArray()[0];
      assertEquals(1, instance.getComponentArray().length);
      assertTrue(instanceBody.isInstanced());
      assertEquals(3f, (Float) instanceBody.get("mass"), 0f);
      assertTrue(instanceBody.hasChanges());
      // setting the bank's value drops the override; a revert gives the bank's value back
      instanceBody.set("mass", 2f);
      assertFalse(instanceBody.hasChanges());
      instanceBody.set("mass", 9f);
      // revertToDefault returns the names of the fields it reset, here only mass.
      assertEquals(Set.of("mass"), instance.revertToDefault(instanceBody));
      assertEquals(2f, (Float) instanceBody.get("mass"), 0f);

      // the bank gets a child and a component: the level's instances get them too
      GameObjectAsset hinge = object("Hinge", crate);
      // Adding Hinge to the bank changes nothing in the level until this sync, which appends the
      // instanced hinge after the lid and gives 3 objects.
      level.syncGameObjectExtend(crate, hinge, true);
      assertEquals(3, level.getNumGameObjects());
      assertSame(hinge, instance.getChilds()[1].getExtend());
      ComponentAsset camera = new ComponentAsset(CameraComponent.class.getName());
      crate.addComponent(camera);
      level.syncComponentExtend(crate, camera, true);
      assertEquals(2, instance.getComponentArray().length);
      // With false the sync removes the camera from the instances only; crate still holds it.
      level.syncComponentExtend(crate, camera, false);
      assertEquals(1, instance.getComponentArray().length);

      instance.getComponentArray()[0].set("mass", 5f);
      // Reverting the whole instance rebuilds it from the bank: the camera still on crate comes
      // back as a second component, mass 5 is dropped, and the count stays at 3.
      level.revertGameObjectExtendToDefault(instance);
      assertEquals(2, instance.getComponentArray().length);
      assertFalse(instance.getComponentArray()[0].hasChanges());
      assertEquals(3, level.getNumGameObjects());
   }

   @Test
   public void removingAndDependenciesCoverSubtreesAndReferences() {
      LevelAsset level = new LevelAsset("intro");
      GameObjectAsset frame = object("Frame", null);
      level.addGameObject(null, frame);
      GameObjectAsset door = object("Door", null);
      level.addGameObject(frame, door);
      GameObjectAsset bell = object("Bell", null);
      level.addGameObject(null, bell);
      ComponentAsset script = new ComponentAsset(ScriptComponentSandbox.class.getName());
      script.set("onOpen", new MessageReceiverAsset[] {new MessageReceiverAsset(door, "ring")});
      bell.addComponent(script);
      GameObjectAsset lamp = object("Lamp", null);
      level.addGameObject(null, lamp);
      ComponentAsset light = new ComponentAsset(CameraComponent.class.getName());
      light.set("target", bell);
      lamp.addComponent(light);

      // the door is a child of the frame, the bell calls the door, the lamp points at the bell
      assertEquals(Set.of(door, bell, lamp), level.getDependencies(frame));
      assertEquals(Set.of(lamp), level.getDependencies(bell));
      GameObjectAsset other = object("Other", null);
      // Every reference to bell is rewritten to point at other; the light's target is the only
      // such reference here.
      level.updateDependency(other, bell);
      assertSame(other, light.get("target"));

      // Removing frame also removes its child door, and the two other roots stay in their order.
      level.removeGameObject(frame);
      assertEquals(List.of(bell, lamp), level.getGameObjectRoots());
      assertEquals(2, level.getNumGameObjects());
      assertFalse(level.containsGameObject(door));
   }
}
