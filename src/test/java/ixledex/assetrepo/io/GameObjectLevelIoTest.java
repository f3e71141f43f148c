/*
 * Round-trips bank objects and levels through a repository on disk. Each test builds assets in one
 * AssetRepository, saves it, and reads them back by opening a fresh repository on the same folder,
 * so every check runs on objects that were read. The open helper fixes the platforms and the
 * serializers and is used for both writing and reading. The checks cover trees, transforms, active
 * flags, component fields, instance overrides against bank defaults, references between components
 * and objects, the engine objects made from read instances, and renaming a bank object after
 * reading.
 */
package ixledex.assetrepo.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetUnloader;
import ixledex.assetrepo.gameobject.ClassAsset;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.gameobject.MessageReceiverAsset;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.HingeConstraintComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Game object assets (the bank) and levels written by the repository's save and read by its open,
 * through GameObjectAssetIO, LevelIO and GameObjectIO.
 */
public class GameObjectLevelIoTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static AssetRepository open(File dir, boolean json) throws IOException {
      // A no-op unloader is enough because these tests import no models or textures.
      AssetRepository repo = new AssetRepository(dir, new IAssetUnloader() {
         @Override
         public void unload(Model m) {
         }

         @Override
         public void unload(TextureLoader textureLoader, TextureID textureID) {
         }
      }, new String[] {"desktop", "mobile"}, "desktop");
      // as Project.registerSerializers, for the message fields of scripts
      repo.getSerializer().registerSerializable(BeanExtractor.serializerOf(MessageReceiverAsset.class));
      // Opening reads whatever an earlier save left in dir, so the serializer registered above
      // must already be in place; json picks the storage format.
      repo.open(false, "game", json);
      return repo;
   }

   private static ComponentAsset component(GameObjectAsset owner, Class<?> type, Object... fieldValues) {
      ComponentAsset c = new ComponentAsset(type.getName());
      // fieldValues alternates names and values, so ("mass", 2.5f) sets mass to 2.5; an odd count
      // throws at i + 1, and no values leaves a bare component.
      for (int i = 0; i < fieldValues.length; i += 2)
         c.set((String) fieldValues[i], fieldValues[i + 1]);
      owner.addComponent(c);
      return c;
   }

   /** Saves the repository with a level "intro" that holds one instance of the bank object. */
   private static void saveALevelWithAnInstanceOf(AssetRepository repo, GameObjectAsset bankObject) throws IOException {
      LevelAsset level = new LevelAsset("intro");
      // Left unnamed, the instance takes its bank object's name once bound, which is why the tests
      // look it up as /Crate.
      GameObjectAsset instance = new GameObjectAsset();
      level.addGameObject(null, instance);
      level.setGameObjectExtend(instance, bankObject);
      repo.commitOrUpdateLevel(level);
      repo.save();
   }

   private static GameObjectAsset object(String name, GameObjectAsset parent) {
      GameObjectAsset g = new GameObjectAsset();
      g.setName(name);
      if (parent != null)
         parent.addChild(g);
      return g;
   }

   @Test
   public void bankAndLevelKeepTreesOverridesAndReferences() throws IOException {
      // Each format runs in its own new folder, so neither format reads the other's files.
      for (boolean json : new boolean[] {true, false}) {
         File dir = tmp.newFolder();
         AssetRepository repo = open(dir, json);
         // bank: a crate with a lid
         GameObjectAsset crate = object("Crate", null);
         component(crate, RigidBodyComponent.class, "mass", 2.5f);
         GameObjectAsset lid = object("Lid", crate);
         Transform up = new Transform();
         up.setPosition(new Vec3(0, 1, 0));
         lid.setTransform(up);
         lid.setActive(false);
         component(lid, CameraComponent.class, "zFar", 50f);
         repo.commitOrUpdateGameObject(crate);
         // level: a crate instance with its own mass, a frame, and a door hinged on the frame
         LevelAsset level = new LevelAsset("intro");
         GameObjectAsset instance = new GameObjectAsset();
         level.addGameObject(null, instance);
         level.setGameObjectExtend(instance, crate);
         // The first component is the bank body that the bind cloned in; setting 7 records an
         // override against the bank's 2.5.
         instance.getComponentArray()[0].set("mass", 7f);
         GameObjectAsset frame = object("Frame", null);
         // A bare body is kept so that the door's hinge can point at this exact component.
         ComponentAsset frameBody = component(frame, RigidBodyComponent.class);
         level.addGameObject(null, frame);
         GameObjectAsset door = object("Door", null);
         level.addGameObject(frame, door);
         component(door, HingeConstraintComponent.class, "connectedBody", frameBody);
         component(door, ScriptComponentSandbox.class, "className", new ClassAsset("game.DoorScript"),
               "onOpen", new MessageReceiverAsset[] {new MessageReceiverAsset(instance.getChilds()[0], "shake")});
         repo.commitOrUpdateLevel(level);
         repo.save();

         // A second repository on the same folder reads everything back, and all checks below use
         // its objects.
         AssetRepository read = open(dir, json);
         GameObjectAsset crate2 = read.findGameObject("Crate");
         // The read crate must carry the same hash as the one written.
         assertEquals(crate.getHash(), crate2.getHash());
         assertEquals(2.5f, (Float) crate2.getComponentArray()[0].get("mass"), 0f);
         GameObjectAsset lid2 = crate2.getChilds()[0];
         assertEquals("/Crate/Lid", lid2.getID());
         assertFalse(lid2.isActive());
         assertEquals(1f, lid2.getTransform(new Transform()).getPosition(new Vec3()).y, 0f);
         assertEquals(50f, (Float) lid2.getComponentArray()[0].get("zFar"), 0f);

         LevelAsset level2 = read.getLevels()[0];
         // 4 counts the crate instance, its lid instance, frame and door.
         assertEquals(4, level2.getNumGameObjects());
         GameObjectAsset instance2 = level2.getGameObjectFromId("/Crate");
         assertSame(crate2, instance2.getExtend());
         ComponentAsset instanceBody = instance2.getComponentArray()[0];
         assertEquals(7f, (Float) instanceBody.get("mass"), 0f);
         // 7 is still held as an override and not taken as the default.
         assertFalse(instanceBody.isDefault("mass"));
         GameObjectAsset lidInstance = level2.getGameObjectFromId("/Crate/Lid");
         assertTrue(lidInstance.isInstanced());
         assertSame(lid2, lidInstance.getExtend());
         // not overridden: comes from the bank
         assertEquals(50f, (Float) lidInstance.getComponentArray()[0].get("zFar"), 0f);
         // The transform and the inactive flag also come from the bank lid, since the instance was
         // never given its own.
         assertTrue(lidInstance.isDefaultTransform() && !lidInstance.isActive());

         GameObjectAsset frame2 = level2.getGameObjectFromId("/Frame");
         GameObjectAsset door2 = level2.getGameObjectFromId("/Frame/Door");
         ComponentAsset[] doorComponents = door2.getComponentArray();
         // Identity, not equality: the hinge must point at the very body read for the frame.
         assertSame(frame2.getComponentArray()[0], doorComponents[0].get("connectedBody"));
         assertEquals(new ClassAsset("game.DoorScript"), doorComponents[1].get("className"));
         MessageReceiverAsset[] onOpen = doorComponents[1].get("onOpen");
         // The message still reaches the read lid instance, and the dependency check below shows
         // the level tracks that link.
         assertSame(lidInstance, onOpen[0].getGameObject());
         assertEquals("shake", onOpen[0].getFunctionName());
         assertTrue(level2.getDependencies(lidInstance).contains(door2));
      }
   }

   @Test
   public void readInstancesPlaceTheirEngineObjectsAsTheirBankObject() throws IOException {
      // The rule gives each test its own root folder, so reading sees only what this test saved.
      File dir = tmp.getRoot();
      AssetRepository repo = open(dir, true);
      GameObjectAsset crate = object("Crate", null);
      GameObjectAsset lid = object("Lid", crate);
      lid.setTransform(new Transform().setPosition(new Vec3(0, 1, 0)));
      lid.setActive(false);
      repo.commitOrUpdateGameObject(crate);
      saveALevelWithAnInstanceOf(repo, crate);

      // get() yields the engine object made from the read lid instance; its position and active
      // state must come from the bank lid, which the instance never overrides.
      GameObject lidInstance = open(dir, true).getLevels()[0].getGameObjectFromId("/Crate/Lid").get();
      assertEquals(1f, lidInstance.getTransform(new Transform()).getPosition(new Vec3()).y, 0f);
      assertFalse(lidInstance.isNodeActive());
   }

   @Test
   public void instanceNamesFollowTheirBankObjectAfterReading() throws IOException {
      File dir = tmp.getRoot();
      AssetRepository repo = open(dir, true);
      GameObjectAsset crate = object("Crate", null);
      object("Lid", crate);
      repo.commitOrUpdateGameObject(crate);
      saveALevelWithAnInstanceOf(repo, crate);

      AssetRepository read = open(dir, true);
      // The bank object is renamed after reading, and the level's instance, which was unnamed when
      // saved, follows it.
      assertTrue(read.moveGameObject(read.findGameObject("Crate"), "Box"));
      LevelAsset level2 = read.getLevels()[0];
      assertEquals("Box", level2.getGameObjectFromId("/Box").getName());
      assertEquals("/Box/Lid", level2.getGameObjectFromId("/Box/Lid").getID());
      // The old path no longer finds anything.
      assertNull(level2.getGameObjectFromId("/Crate"));
      read.save();
      // Saving and reading again keeps the new name on the lid's parent, so the rename was written
      // to disk and not only applied in memory.
      assertEquals("Box", open(dir, true).getLevels()[0].getGameObjectFromId("/Box/Lid").getParent().getName());
   }
}
