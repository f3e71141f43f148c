/*
 * Drives the asset repository through whole jobs. Each test creates a repository in a fresh
 * temporary folder with newRepository, opens it and adds sources through importModel or the commit
 * methods. It then runs the per-platform builds with buildAll and checks the files under assets/
 * and assets-build/<platform>/, exports, listener events or saved state. Imports, builds and
 * exports run as repository tasks, so every step that starts them is followed by waitForTasks
 * before anything is read. Persistence is checked by saving and opening a second repository on the
 * same folder; its lookups must return what the first one held.
 */
package ixledex.assetrepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.material.MaterialBuildOptions;
import ixledex.assetrepo.model.ModelOptions;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.assetrepo.texture.TextureBuildOptions;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.math.Size;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repository's jobs as the world editor's Project, Actions and ProjectBundle call them: import,
 * build, export, listener events, save and open.
 */
public class AssetRepositoryJobsTest {

   /**
    * The rule gives each test its own folder and deletes it afterwards, so a repository never sees
    * another test's files.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** A repository set up as Project sets it up (desktop editor). */
   static AssetRepository newRepository(File dir, String textureFormat) {
      // Both unload callbacks do nothing, so removing models or textures here releases nothing
      // outside the repository; desktop and mobile are the platforms every buildAll loop goes
      // over.
      AssetRepository repo = new AssetRepository(dir, new IAssetUnloader() {
         @Override
         public void unload(Model m) {
         }

         @Override
         public void unload(TextureLoader textureLoader, TextureID textureID) {
         }
      }, new String[] {"desktop", "mobile"}, "desktop");
      ModelWriterSettings modelSettings = new ModelWriterSettings();
      modelSettings.compressed = true;
      modelSettings.optimizer = new Optimizer();
      modelSettings.optimizer.setOptimizeVertexRange(true);
      // The extensions given here name the built files the tests read back: models as .jmf,
      // motions as .jaf, textures as .tex or .dds per textureFormat.
      repo.setBuilderConfig(modelSettings, "jmf", textureFormat, new WriterSettings(), "jaf", true);
      return repo;
   }

   public static void writeTga(File file) throws IOException {
      // A 4×4 image; the tests expect built textures of width and height 4 unless an option
      // shrinks them.
      TextureByte t = new TextureByte(3, 4, 4, 1);
      for (int i = 0; i < 16; i++)
         t.setColor(0, 0, i % 4, i / 4, 0, i * 10 | (200 - i * 10) << 8 | 77 << 16);
      TextureIO.get().writeTexture(new TextureWriterParam(new Stream(file.getPath())), t);
   }

   /** An obj triangle; with a texture name, an .mtl giving material "stone" that texture. */
   private File writeObj(File dir, String texture) throws IOException {
      // Three positions and three texture coordinates; the face below pairs vertex k with texture
      // coordinate k.
      String obj = "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\n";
      if (texture != null) {
         // map_Kd names the diffuse texture; the repository follows it on import and commits that
         // texture too, as the first test shows.
         Files.writeString(new File(dir, "box.mtl").toPath(), "newmtl stone\nKd 1 1 1\nmap_Kd " + texture + "\n");
         // mtllib comes first so the material library is known before usemtl assigns the face to
         // stone.
         obj = "mtllib box.mtl\n" + obj + "usemtl stone\n";
      }
      File file = new File(dir, "Box.obj");
      Files.writeString(file.toPath(), obj + "f 1/1 2/2 3/3\n");
      return file;
   }

   /** The model file committed to the repository at relDir and imported. */
   public static ModelImport importModel(AssetRepository repo, File file, String relDir) {
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream(file.getPath());
      // commitModel only starts the import; waiting makes the ModelImport final before its state
      // is read, and the assertion message prints the import's exception if it failed.
      ModelImport imported = repo.commitModel(settings, relDir);
      repo.waitForTasks();
      assertFalse(String.valueOf(imported.getException()), imported.isFailed());
      return imported;
   }

   private static void buildAll(AssetRepository repo) {
      // as Actions.buildAll: one build per platform
      for (String platform : repo.getPlatforms())
         repo.buildAllAsync(platform);
      repo.waitForTasks();
   }

   /** Records the events as "kind event id [other id]". */
   static class Recorder implements IAssetListener {
      /**
       * Synchronized so events added from more than one thread keep every entry.
       */
      final List<String> events = Collections.synchronizedList(new ArrayList<>());

      private void add(String kind, Object d, Object other, SyncEvent e) {
         // Events and assets print by their toString, so a model shows as its ID, e.g. "model add
         // /props/box"; for a move the new ID comes first, then the old one.
         events.add(kind + " " + e + " " + d + (other != null ? " " + other : ""));
      }

      @Override
      public void animGraphEvent(AssetNode<AnimGraph> node, AssetNode<AnimGraph> other, SyncEvent e) {
         add("animGraph", node, other, e);
      }

      @Override
      public void gameObjectEvent(GameObjectAsset d, SyncEvent e) {
         add("gameObject", d, null, e);
      }

      @Override
      public void levelEvent(LevelAsset d, SyncEvent e) {
         add("level", d, null, e);
      }

      @Override
      public void materialEvent(MaterialInRepo d, MaterialInRepo other, SyncEvent e) {
         add("material", d, other, e);
      }

      @Override
      public void materialGraphEvent(MaterialGraphInRepo d, MaterialGraphInRepo other, SyncEvent e) {
         add("materialGraph", d, other, e);
      }

      @Override
      public void modelEvent(ModelInRepo d, ModelInRepo other, SyncEvent e) {
         add("model", d, other, e);
      }

      @Override
      public void motionEvent(MotionInRepo d, MotionInRepo other, SyncEvent e) {
         add("motion", d, other, e);
      }

      @Override
      public void retargetInfoEvent(AssetNode<RetargetInfo> node, AssetNode<RetargetInfo> other, SyncEvent e) {
         add("retargetInfo", node, other, e);
      }

      @Override
      public void splineEvent(AssetNode<Spline> node, AssetNode<Spline> other, SyncEvent e) {
         add("spline", node, other, e);
      }

      @Override
      public void textureEvent(TextureInRepo d, TextureInRepo other, SyncEvent e) {
         add("texture", d, other, e);
      }
   }

   @Test(timeout = 120_000)
   public void modelIsImportedBuiltExportedCleanedAndReadBack() throws IOException {
      File src = tmp.newFolder("src");
      writeTga(new File(src, "rock.tga"));
      File obj = writeObj(src, "rock.tga");
      File dir = tmp.newFolder("repo");
      AssetRepository repo = newRepository(dir, "tex");
      Recorder recorder = new Recorder();
      repo.setAssetListener(recorder);
      // The third argument is the flag the JSON/XML round-trip test passes as json; "game" names
      // the saved file, game.assetrepo.json.
      repo.open(false, "game", true);

      ModelInRepo model = importModel(repo, obj, "Props").getModelInRepo();
      // IDs match regardless of case, slash direction or a leading slash: the upper-case,
      // backslashed form finds the model stored as /props/box.
      assertSame(model, repo.findModel("PROPS\\box"));
      // The texture named by the .mtl was committed along with the model, under the same folder.
      TextureInRepo rock = repo.findTexture("/props/rock");
      assertNotNull(rock);
      // Sources are copied under assets/<kind>/<folder>/ with their file names' case kept,
      // Box.obj, while the IDs are lower case.
      for (String copied : new String[] {"model/props/Box.obj", "model/props/box.mtl", "texture/props/rock.tga"})
         assertTrue(copied, new File(dir, "assets/" + copied).isFile());
      assertTrue(recorder.events.containsAll(List.of("model add /props/box", "texture add /props/rock")));
      // Before the file exists, commitTexture gives null instead of a texture.
      assertNull(repo.commitTexture("props", new Stream(new File(src, "spare.tga").getPath()), false));
      writeTga(new File(src, "spare.tga"));
      TextureInRepo spare = repo.commitTexture("props", new Stream(new File(src, "spare.tga").getPath()), false);
      // the model is built first, to know the textures it uses
      assertEquals(List.of(spare), repo.listTexturesUnreferenced());

      buildAll(repo);
      for (String platform : repo.getPlatforms())
         assertTrue(platform, model.isBuilded(platform) && rock.isBuilded(platform));
      // After the build the model knows its textures, and rock is the only one.
      assertEquals(List.of(rock), model.getTextureAssets(false));
      // a texture a model uses is kept
      assertFalse(repo.removeTexture(rock));

      File out = tmp.newFolder("out");
      // Exporting the model for desktop writes its built file and the texture it uses, under the
      // ID's folder without the assets/model prefix.
      AssetExport export = repo.export(out, model, true, "desktop");
      repo.waitForTasks();
      // isAsyncEnded confirms that waitForTasks also covered the export task.
      assertTrue(export.isAsyncEnded());
      assertFalse(export.isFailed());
      assertTrue(new File(out, "props/box.jmf").isFile());
      assertTrue(new File(out, "props/rock.tex").isFile());

      // "clean unused asset files" keeps every file of the model (the .mtl too)
      File junk = new File(dir, "assets/model/props/junk.txt");
      Files.writeString(junk.toPath(), "x");
      // what the editor's cleanAssetsDir() queues
      assertEquals(1, repo.cleanAssetsDirNow());
      assertFalse(junk.exists());
      assertTrue(new File(dir, "assets/model/props/box.mtl").isFile());

      // A second repository on the same folder must find the model, its texture link and its built
      // state as saved.
      repo.save();
      AssetRepository reopened = newRepository(dir, "tex");
      reopened.open(false, "game", true);
      ModelInRepo model2 = reopened.findModel("/props/box");
      assertNotNull(model2);
      assertEquals(List.of(reopened.findTexture("/props/rock")), model2.getTextureAssets(false));
      assertTrue(model2.isBuilded("desktop"));
   }

   @Test(timeout = 60_000)
   public void motionsAndRetargetsAreBuiltExportedAndReadBack() throws IOException {
      File src = tmp.newFolder("src");
      File walk = new File(src, "Walk.bvh");
      // Two joints, Hips with position and rotation channels and Chest with rotation only, over
      // two frames: nine values per frame, 6 + 3.
      Files.writeString(walk.toPath(), "HIERARCHY\nROOT Hips\n{\n OFFSET 0 0 0\n"
            + " CHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n JOINT Chest\n {\n"
            + "  OFFSET 0 1 0\n  CHANNELS 3 Zrotation Xrotation Yrotation\n  End Site\n  {\n   OFFSET 0 1 0\n  }\n"
            + " }\n}\nMOTION\nFrames: 2\nFrame Time: 0.5\n0 0 0 0 0 0 0 0 0\n0 1 0 0 10 0 0 20 0\n");
      File dir = tmp.newFolder("repo");
      AssetRepository repo = newRepository(dir, "tex");
      repo.open(false, "game", true);
      // A .bvh import yields both a model, the skeleton, and a motion with the same ID,
      // anims/walk.
      ModelInRepo model = importModel(repo, walk, "anims").getModelInRepo();
      RetargetInfo human = new RetargetInfo();
      human.getModelToMotion().put("Hips", "Hips");
      human.getModelToMotion().put("Chest", "Chest");
      repo.commitOrUpdateRetargetInfo("human", human);
      buildAll(repo);
      MotionInRepo motion = repo.findMotion("anims/walk");
      assertEquals(List.of(motion), model.getMotions(false));
      // With no geometry in the file, the model counts as holding motions only.
      assertTrue(model.isMotionOnly(false));
      // The retarget plays the walk on the model's skeleton through the joint map of info "human",
      // under the new ID anims/run.
      MotionRetargetInRepo run = repo.commitMotionRetarget("anims/run", model, motion, "human", repo.newMotionOptions());
      buildAll(repo);
      // The retarget is built for both platforms like any other motion.
      assertTrue(run.isBuilded("desktop") && run.isBuilded("mobile"));
      AssetExport export = repo.export(tmp.newFolder("out"), run, "mobile");
      repo.waitForTasks();
      assertFalse(export.isFailed());
      // tmp.getRoot() is the parent of the "out" folder made for the export, so this checks the
      // exported file at out/anims/run.jaf.
      assertTrue(new File(tmp.getRoot(), "out/anims/run.jaf").isFile());

      repo.save();
      AssetRepository read = newRepository(dir, "tex");
      read.open(false, "game", true);
      MotionRetargetInRepo run2 = (MotionRetargetInRepo) read.findMotion("/anims/run");
      // The info ID comes back normalised, with a leading slash.
      assertEquals("/human", run2.getRetargetInfoID());
      // After reopening, the retarget points at the very model and motion objects the new
      // repository holds.
      assertSame(read.findModel("/anims/walk"), run2.getModelInRepo());
      assertSame(read.findMotion("/anims/walk"), run2.getMotionInRepo());
      // removing the retarget info removes its retargets, removing the model its motions
      assertTrue(read.removeRetargetInfo("human"));
      assertNull(read.findMotion("/anims/run"));
      read.removeModel(read.findModel("/anims/walk"));
      assertNull(read.findMotion("/anims/walk"));
   }

   /** A triangle skinned to the joints Hips and Spine (one up from Hips), as COLLADA. */
   public static final String HERO_DAE = "<COLLADA><library_geometries><geometry id='g'><mesh>"
         + "<source id='p'><float_array id='pa' count='9'>0 0 0 1 0 0 0 1 0</float_array>"
         + "<technique_common><accessor source='#pa' count='3' stride='3'/></technique_common></source>"
         + "<vertices id='v'><input semantic='POSITION' source='#p'/></vertices>"
         + "<triangles count='1'><input semantic='VERTEX' source='#v' offset='0'/><p>0 1 2</p></triangles>"
         + "</mesh></geometry></library_geometries>"
         + "<library_controllers><controller id='skin'><skin source='#g'>"
         + "<source id='jn'><Name_array id='jna' count='2'>Hips Spine</Name_array>"
         + "<technique_common><accessor source='#jna' count='2'/></technique_common></source>"
         + "<source id='ibm'><float_array id='ibma' count='32'>1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1 1 0 0 0 0 1 0 -1 0 0 1 0 0 0 0 1</float_array>"
         + "<technique_common><accessor source='#ibma' count='2' stride='16'/></technique_common></source>"
         + "<source id='w'><float_array id='wa' count='1'>1</float_array>"
         + "<technique_common><accessor source='#wa' count='1'/></technique_common></source>"
         + "<joints><input semantic='JOINT' source='#jn'/><input semantic='INV_BIND_MATRIX' source='#ibm'/></joints>"
         + "<vertex_weights count='3'><input semantic='JOINT' source='#jn' offset='0'/><input semantic='WEIGHT' source='#w' offset='1'/>"
         + "<vcount>1 1 1</vcount><v>0 0 1 0 1 0</v></vertex_weights></skin></controller></library_controllers>"
         + "<library_visual_scenes><visual_scene id='vs'><node id='Hips' sid='Hips' name='Hips' type='JOINT'>"
         + "<node id='Spine' sid='Spine' name='Spine' type='JOINT'><translate>0 1 0</translate></node></node>"
         + "<node id='body'><instance_controller url='#skin'><skeleton>#Hips</skeleton></instance_controller></node>"
         + "</visual_scene></library_visual_scenes><scene><instance_visual_scene url='#vs'/></scene></COLLADA>";

   /** A walk of the joints Hips, Spine and SpineEnd: Hips goes forward while Spine turns 0 to 90 degrees about Z. */
   public static final String WALK_BVH = "HIERARCHY\nROOT Hips\n{\n OFFSET 0 0 0\n"
         + " CHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n JOINT Spine\n {\n"
         + "  OFFSET 0 1 0\n  CHANNELS 3 Zrotation Xrotation Yrotation\n  JOINT SpineEnd\n  {\n   OFFSET 0 1 0\n"
         + "   CHANNELS 3 Zrotation Xrotation Yrotation\n   End Site\n   {\n    OFFSET 0 1 0\n   }\n  }\n }\n}\n"
         + "MOTION\nFrames: 3\nFrame Time: 0.5\n0 0 0 0 0 0 0 0 0 0 0 0\n0 0 1 0 0 0 45 0 0 0 0 0\n0 0 2 0 0 0 90 0 0 0 0 0\n";

   /** The Z turn, in degrees, of a joint's last key in a built motion. */
   public static float lastTurn(File jaf, String joint) throws IOException {
      // Reads the built .jaf directly and takes one joint's keys, without loading a model.
      Motion motion = new JafReader().read(new ReaderSettings(new Stream(jaf.getPath())));
      KeyFrame<Transform> keys = motion.jointMotion.getJoint(joint).keys;
      Quat turn = new Quat();
      // The last key holds the pose at the end of the motion.
      keys.getValueAt(keys.size() - 1).getRotation(turn);
      // For a rotation only about Z the quaternion is (0, 0, sin θ/2, cos θ/2), so 2·atan2(z, w)
      // gives θ: a 90-degree turn has z = w ≈ 0.707, atan2 gives 45 degrees, doubled to 90.
      return (float) Math.toDegrees(2 * Math.atan2(turn.getZ(), turn.getW()));
   }

   /**
    * A retarget follows its mapped joints; the own turn of the model's last joint, which no mapped
    * child position shows, is carried only with "reorient last joint".
    */
   @Test(timeout = 60_000)
   public void retargetsCarryTheTurnOfTheLastJointWhenReoriented() throws IOException {
      File src = tmp.newFolder("src");
      File hero = new File(src, "hero.dae");
      Files.writeString(hero.toPath(), HERO_DAE);
      File walk = new File(src, "walk.bvh");
      Files.writeString(walk.toPath(), WALK_BVH);
      File dir = tmp.newFolder("repo");
      AssetRepository repo = newRepository(dir, "tex");
      repo.open(false, "game", true);
      ModelInRepo model = importModel(repo, hero, "chars").getModelInRepo();
      // The walk's own model is imported as well; only its motion is used below.
      importModel(repo, walk, "anims");
      // the model build lists the motions of the walk
      buildAll(repo);
      RetargetInfo biped = new RetargetInfo();
      biped.getModelToMotion().put("Hips", "Hips");
      biped.getModelToMotion().put("Spine", "Spine");
      repo.commitOrUpdateRetargetInfo("biped", biped);
      // herowalk has no folder, so its build lands directly in assets-build/mobile.
      repo.commitMotionRetarget("herowalk", model, repo.findMotion("/anims/walk"), "biped", repo.newMotionOptions());
      buildAll(repo);
      File built = new File(dir, "assets-build/mobile/herowalk.jaf");
      // Without reorient, Spine ends with no turn about Z, although the walk turns it 90 degrees.
      assertEquals(0f, lastTurn(built, "Spine"), 0.01f);

      // as the retarget mapper hands its edit back when it is left
      biped.setReorientLastJoint(true);
      // Committing the same name again updates the info, and the next buildAll rebuilds the
      // retarget in place, overwriting herowalk.jaf.
      repo.commitOrUpdateRetargetInfo("biped", biped);
      buildAll(repo);
      assertEquals(90f, lastTurn(built, "Spine"), 0.01f);
      // The rebuilt motion keeps one key per frame of the walk, 3.
      assertEquals(3, new JafReader().read(new ReaderSettings(new Stream(built.getPath()))).jointMotion.getJoint("Spine").keys.size());
   }

   @Test(timeout = 60_000)
   public void repositoryMaterialsAreBuiltIntoModelsAndFollowRenames() throws IOException {
      File src = tmp.newFolder("src");
      File obj = new File(src, "Box.obj");
      // A single group named body and no .mtl, so the model's only geometry starts without a
      // repository material.
      Files.writeString(obj.toPath(), "g body\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      File dir = tmp.newFolder("repo");
      AssetRepository repo = newRepository(dir, "tex");
      repo.open(false, "game", true);
      ModelInRepo model = importModel(repo, obj, "/").getModelInRepo();
      // The source model is opened only to compute the mesh ID the options use for its first mesh.
      Model original = model.openOriginalModel(AssetRepository.newAssetManager());
      String meshId = ModelOptions.GeometryId.toMeshId(original, 0, original.getMeshes(0).get(0));
      MaterialInRepo gold = repo.commitMaterial("Gold");
      // as the editor's material assignment
      model.getOptions().geometryToMaterial.put(new ModelOptions.GeometryId(0, meshId, 0), gold.getID());
      // Reporting the change for both platforms lets the mobile build below use the new mapping.
      model.onOptionsChanged(Array.of(repo.getPlatforms()), true);
      repo.buildAllAsync("mobile");
      repo.waitForTasks();

      ModelReaderSettings built = new ModelReaderSettings();
      built.stream = new Stream(new File(dir, "assets-build/mobile/box.jmf").getPath());
      // Reading the built .jmf back shows the geometry's material key is the material's repository
      // ID.
      Model read = IxleDex.get().read(AssetRepository.newAssetManager(), built);
      assertEquals("/gold", read.getMeshes(0).get(0).getGeometries().get(0).getMaterialKey().toString());
      // The repository tracks which models use a material.
      assertEquals(List.of(model), repo.getMaterialDependencies(gold));

      repo.save();
      AssetRepository reopened = newRepository(dir, "tex");
      reopened.open(false, "game", true);
      assertEquals("/gold", reopened.findModel("/box").getOptions().geometryToMaterial.get(new ModelOptions.GeometryId(0, meshId, 0)));
      // renaming gold to silver (the editor's renameMaterial)
      MaterialInRepo silver = reopened.moveMaterial("silver", "/gold");
      assertNull(reopened.findMaterial("gold"));
      assertEquals(List.of(reopened.findModel("/box")), reopened.getMaterialDependencies(silver));
   }

   @Test(timeout = 60_000)
   public void aRenamedMaterialFollowsOnEveryGeometryOfAModel() throws IOException {
      File obj = new File(tmp.newFolder("src"), "Box.obj");
      Files.writeString(obj.toPath(), "g body\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      AssetRepository repo = newRepository(tmp.newFolder("repo"), "tex");
      repo.open(false, "game", true);
      ModelInRepo model = importModel(repo, obj, "/").getModelInRepo();
      MaterialInRepo gold = repo.commitMaterial("Gold");
      // Two geometries of mesh body point at the same material, so a rename must rewrite every
      // entry.
      for (int geometry = 0; geometry < 2; geometry++)
         model.getOptions().geometryToMaterial.put(new ModelOptions.GeometryId(0, "body", geometry), gold.getID());
      // No build runs here; the rename rewrites the model's options in memory.
      MaterialInRepo silver = repo.moveMaterial("silver", "/gold");
      assertEquals(List.of(silver.getID(), silver.getID()), new ArrayList<>(model.getOptions().geometryToMaterial.values()));
   }

   @Test(timeout = 60_000)
   public void missingTexturesAreAskedForAndCompanionMapsSelected() throws IOException {
      File src = tmp.newFolder("src");
      // Three files share the prefix rock_; rock_d is the one the .mtl names.
      for (String name : new String[] {"rock_d.tga", "rock_n.tga", "rock_s.tga"})
         writeTga(new File(src, name));
      File obj = writeObj(src, "rock_d.tga");
      // Appends a second material whose map_Kd names lost.tga, a file that does not exist, and a
      // face that uses it.
      Files.writeString(new File(src, "box.mtl").toPath(), "\nnewmtl gone\nmap_Kd lost.tga\n", java.nio.file.StandardOpenOption.APPEND);
      Files.writeString(obj.toPath(), "usemtl gone\nf 2/2 3/3 1/1\n", java.nio.file.StandardOpenOption.APPEND);
      AssetRepository repo = newRepository(tmp.newFolder("repo"), "tex");
      List<Set<String>> offered = new ArrayList<>();
      // The selector is offered the files found beside the named texture, here rock_n.tga and
      // rock_s.tga, and returns which to use; only rock_n is picked.
      repo.setTextureReferenceSelector(candidates -> {
         offered.add(new TreeSet<>(candidates));
         return Set.of("rock_n.tga");
      });
      List<String> asked = new ArrayList<>();
      // When a named file is missing the listener is asked for a stream; it hands back rock_s.tga
      // for lost.tga.
      repo.setStreamNotFoundListener((fileName, where) -> {
         asked.add(fileName + " of " + where);
         return new Stream(new File(src, "rock_s.tga").getPath());
      });
      repo.open(false, "game", true);

      ModelInRepo model = importModel(repo, obj, "props").getModelInRepo();
      // The selector ran only once.
      assertEquals(List.of(Set.of("rock_n.tga", "rock_s.tga")), offered);
      assertEquals(List.of("lost.tga of Box.obj"), asked);
      Set<ModelOptions.TextureType> maps = model.getOptions().materialAdditionalMaps.get("stone");
      assertEquals(1, maps.size());
      // rock_n.tga becomes a Normal map of material stone; rock_s.tga is not added as a map.
      assertEquals(MapType.Normal, maps.iterator().next().type);
      assertEquals("/props/rock_n", maps.iterator().next().textureName);
      Set<String> ids = new TreeSet<>();
      for (TextureInRepo t : repo.getTextures(null))
         ids.add(t.getID());
      // The missing texture keeps the name it was asked for, /props/lost, while its source file is
      // rock_s.tga; rock_s is not committed under its own name.
      assertEquals(Set.of("/props/lost", "/props/rock_d", "/props/rock_n"), ids);
      assertEquals("rock_s.tga", repo.findTexture("/props/lost").getTexturesInSrc()[0].getName());
   }

   @Test(timeout = 60_000)
   public void buildOptionsApplyPerPlatformAndAreKept() throws IOException {
      File src = tmp.newFolder("src");
      writeTga(new File(src, "rock.tga"));
      File dir = tmp.newFolder("repo");
      // Textures are built as .dds in this test.
      AssetRepository repo = newRepository(dir, "dds");
      repo.open(false, "game", false);
      TextureInRepo rock = repo.commitTexture("/", new Stream(new File(src, "rock.tga").getPath()), false);
      // Only desktop's options change: its size shrinks to 2×2, and onOptionsChanged reports
      // desktop alone.
      TextureBuildOptions desktop = rock.getOptions().getPlatformOptions("desktop");
      desktop.size = new Size(2, 2);
      rock.onOptionsChanged(false, Array.of("desktop"));
      // A plain triangle with no .mtl is imported so model builds can be checked on both
      // platforms.
      importModel(repo, writeObj(src, null), "/");
      buildAll(repo);

      for (String platform : repo.getPlatforms()) {
         ITexture built = TextureIO.get().readTexture(new Stream(new File(dir, "assets-build/" + platform + "/rock.dds").getPath()));
         // Desktop's texture is 2 wide after the size option; mobile keeps the source's 4.
         assertEquals(platform, platform.equals("desktop") ? 2 : 4, built.getWidth());
         // desktop models are lzma compressed (bit 1 of the 4th header byte), mobile ones not
         byte[] jmf = Files.readAllBytes(new File(dir, "assets-build/" + platform + "/box.jmf").toPath());
         assertEquals(platform, platform.equals("desktop") ? 1 : 0, jmf[3] & 1);
      }

      repo.save();
      AssetRepository reopened = newRepository(dir, "dds");
      reopened.open(false, "game", false);
      // Besides the saved size, the reopened options keep settings this test never set: texture
      // compression and lzma on for desktop, OpenGL ES for mobile.
      TextureBuildOptions read = reopened.findTexture("/rock").getOptions().getPlatformOptions("desktop");
      assertEquals(2, read.size.width);
      assertTrue(read.textureCompressed && read.lzma);
      assertTrue(reopened.findTexture("/rock").getOptions().getPlatformOptions("mobile").openGLEs);
      // Model options carry lzma per platform as well: on for desktop, off for mobile.
      assertTrue(reopened.findModel("/box").getOptions().getPlatformOptions("desktop").lzma);
      assertFalse(reopened.findModel("/box").getOptions().getPlatformOptions("mobile").lzma);
   }

   /**
    * A build used to depend for good on its model's import, which the worker ran again with every
    * build: the outside file was read anew (the build hung once it was gone). A failing build reset
    * its own running task and ran again without end.
    */
   @Test(timeout = 60_000)
   public void buildsNeitherImportAgainNorRunWithoutEnd() throws IOException {
      File src = tmp.newFolder("src");
      writeTga(new File(src, "rock.tga"));
      File obj = writeObj(src, null);
      File dir = tmp.newFolder("repo");
      AssetRepository repo = newRepository(dir, "tex");
      repo.open(false, "game", true);
      ModelInRepo model = importModel(repo, obj, "props").getModelInRepo();
      TextureInRepo rock = repo.commitTexture("walls", new Stream(new File(src, "rock.tga").getPath()), false);

      // With the outside source deleted after import, the build must work from the repository's
      // own copy under assets/.
      assertTrue(obj.delete());
      buildAll(repo);
      assertTrue(model.isBuilded("mobile") && model.isBuilded("desktop"));

      // Now the copies go too, and cleanAll drops the built state, so the next builds have nothing
      // to read and must fail.
      assertTrue(new File(dir, "assets/model/props/Box.obj").delete());
      assertTrue(new File(dir, "assets/texture/walls/rock.tga").delete());
      model.cleanAll();
      rock.cleanAll();
      buildAll(repo);
      assertFalse(model.isBuilded("mobile"));
      assertFalse(rock.isBuilded("mobile"));
      // isWorking is false after the wait, so the failed builds were not queued again; the timeout
      // catches a build that keeps restarting.
      assertFalse(repo.isWorking());
   }

   @Test
   public void listenersHearEveryChange() throws IOException {
      // The repository lives directly in the temporary root; this test builds nothing.
      AssetRepository repo = newRepository(tmp.getRoot(), "tex");
      Recorder recorder = new Recorder();
      repo.setAssetListener(recorder);
      repo.open(false, "game", true);

      Spline road = new Spline();
      // The first commit adds; committing the same Spline object again, under an ID written
      // differently but equal, only refreshes.
      repo.commitOrUpdateSpline("Paths\\Road", road);
      repo.commitOrUpdateSpline("/paths/road", road);
      // A different Spline under an existing ID replaces it: the old node is removed and the new
      // one added.
      repo.commitOrUpdateSpline("paths/road", new Spline());
      // moveSpline takes the new ID first, and the event lists new then old.
      assertTrue(repo.moveSpline("paths/lane", "paths/road"));
      assertTrue(repo.removeSpline("paths/lane"));
      // Removing what is already gone gives false and sends no event.
      assertFalse(repo.removeSpline("paths/lane"));

      GameObjectAsset crate = new GameObjectAsset();
      crate.setName("Crate");
      repo.commitOrUpdateGameObject(crate);
      // Game object names keep their case, as Crate and Box show in the events.
      repo.commitOrUpdateGameObject(crate);
      assertTrue(repo.moveGameObject(crate, "Box"));
      assertSame(crate, repo.findGameObject("Box"));
      LevelAsset level = new LevelAsset("intro");
      repo.commitOrUpdateLevel(level);
      // A second LevelAsset named intro replaces the first, so one level remains; the events are
      // remove then add.
      repo.commitOrUpdateLevel(new LevelAsset("intro"));
      assertEquals(1, repo.getLevels().length);
      MaterialInRepo gold = repo.commitMaterial("Gold");
      // gold differs from Gold only in case, so it is the same ID: the first material is removed,
      // the new one added and found again via /GOLD.
      MaterialInRepo gold2 = repo.commitMaterial("gold");
      assertSame(gold2, repo.findMaterial("/GOLD"));
      assertTrue(repo.removeGameObject(crate));

      // Material refresh events are filtered out, so the list holds only adds, refreshes of other
      // kinds, removes and moves.
      assertEquals(List.of("spline add /paths/road", "spline refresh /paths/road",
            "spline remove /paths/road", "spline add /paths/road", "spline move /paths/lane /paths/road",
            "spline remove /paths/lane", "gameObject add Crate", "gameObject refresh Crate", "gameObject move Box",
            "level add intro", "level remove intro", "level add intro", "material add /gold",
            "material remove /gold", "material add /gold", "gameObject remove Box"),
            recorder.events.stream().filter(e -> !e.startsWith("material refresh")).toList());

      // a failing listener does not stop the repository
      repo.setAssetListener(new Recorder() {
         @Override
         public void splineEvent(AssetNode<Spline> node, AssetNode<Spline> other, SyncEvent e) {
            throw new IllegalStateException("listener fails, as expected in this test");
         }
      });
      // The listener throws on this commit, yet the spline is stored and the exception does not
      // reach the caller.
      repo.commitOrUpdateSpline("other", road);
      assertSame(road, repo.findSpline("/other"));
   }

   @Test
   public void everyAssetKindIsWrittenAndReadInJsonAndXml() throws IOException {
      File dir = tmp.getRoot();
      AssetRepository repo = newRepository(dir, "tex");
      repo.open(false, "game", true);
      // A linear spline with two control points at 0 and 2, so the round trip can count them.
      Spline road = new Spline(Spline.SplineType.Linear);
      road.add(new ControlPoint(new Transform(), null), 0f);
      road.add(new ControlPoint(new Transform(), null), 2f);
      repo.commitOrUpdateSpline("paths/road", road);
      repo.commitOrUpdateAnimGraph("walk", new AnimGraph());
      RetargetInfo human = new RetargetInfo();
      human.getModelToMotion().put("hip", "Hips");
      human.getKeepBindPose().add("root");
      human.setReorientLastJoint(true);
      repo.commitOrUpdateRetargetInfo("human", human);
      repo.commitOrUpdateMaterialGraph("shaders/glow", new MaterialGraph());
      MaterialInRepo gold = repo.commitMaterial("mats/gold");
      MaterialBuildOptions desktop = gold.getOptions().getPlatformOptions("desktop");
      // Only desktop's options are set; mobile reads back as a copy of desktop.
      desktop.materialGraph = "/shaders/glow";
      desktop.alphaMode = TextureID.AlphaMode.AlphaTest;
      gold.onOptionsChanged(Array.of("desktop"));
      GameObjectAsset crate = new GameObjectAsset();
      crate.setName("Crate");
      repo.commitOrUpdateGameObject(crate);
      repo.commitOrUpdateLevel(new LevelAsset("intro"));

      // The first pass saves as JSON, the second switches to XML with setFsConfig; each pass opens
      // a new repository with the matching json flag and checks every kind.
      for (boolean json : new boolean[] {true, false}) {
         if (json) {
            repo.save();
         } else {
            // as ProjectBundle.writeAssetRepository when the project is saved as XML
            repo.setFsConfig("game", false, true);
            repo.save();
            // Saving as XML removes the JSON file, so the second read can only come from XML.
            assertFalse(new File(dir, "game.assetrepo.json").exists());
         }
         AssetRepository read = newRepository(dir, "tex");
         read.open(false, "game", json);
         assertEquals(2, read.findSpline("Paths/Road").getNumControlPoints());
         assertNotNull(read.findAnimGraph("walk"));
         RetargetInfo human2 = read.findRetargetInfo("human");
         assertEquals(human.getModelToMotion(), human2.getModelToMotion());
         assertEquals(human.getKeepBindPose(), human2.getKeepBindPose());
         assertTrue(human2.isReorientLastJoint());
         assertNotNull(read.findMaterialGraph("shaders/glow"));
         MaterialInRepo gold2 = read.findMaterial("mats/gold");
         assertEquals("/shaders/glow", gold2.getOptions().getPlatformOptions("desktop").materialGraph);
         assertEquals(TextureID.AlphaMode.AlphaTest, gold2.getOptions().getPlatformOptions("desktop").alphaMode);
         assertEquals("desktop", gold2.getOptions().getPlatformOptions("mobile").copyOfPlatform);
         assertNotNull(read.findGameObject("Crate"));
         assertArrayEquals(new String[] {"intro"}, Arrays.stream(read.getLevels()).map(LevelAsset::getName).toArray());
         assertArrayEquals(new String[] {"desktop", "mobile"}, read.getPlatforms());
         // A name never committed must not appear after reading.
         assertNull(read.findSpline("paths/lane"));
      }
   }

   /**
    * The texture options' lzma: a .tex built with it reads back with its size, as one without; the
    * raw header stands before the compressed data. A model built with lzma opens again too.
    */
   @Test(timeout = 60_000)
   public void texturesAndModelsBuiltWithLzmaReadBack() throws IOException {
      File src = tmp.newFolder("src");
      writeTga(new File(src, "rock.tga"));
      File dir = tmp.newFolder("repo");
      AssetRepository repo = newRepository(dir, "tex");
      repo.open(false, "game", false);
      TextureInRepo rock = repo.commitTexture("/", new Stream(new File(src, "rock.tga").getPath()), false);
      // lzma is on for desktop only, so the two builds differ in just that setting.
      rock.getOptions().getPlatformOptions("desktop").lzma = true;
      rock.getOptions().getPlatformOptions("mobile").lzma = false;
      rock.onOptionsChanged(false, Array.of("desktop", "mobile"));
      importModel(repo, writeObj(src, null), "/");
      buildAll(repo);

      for (String platform : repo.getPlatforms()) {
         File tex = new File(dir, "assets-build/" + platform + "/rock.tex");
         // lzma compressed: bit 1 of the 4th header byte
         assertEquals(platform, platform.equals("desktop") ? 1 : 0, Files.readAllBytes(tex.toPath())[3] & 1);
         // Both platforms go through the same TextureIO call, with no lzma setting passed to it.
         ITexture built = TextureIO.get().readTexture(new Stream(tex.getPath()));
         assertEquals(platform, 4, built.getWidth());
         assertEquals(platform, 4, built.getHeight());
         ModelReaderSettings model = new ModelReaderSettings();
         model.stream = new Stream(new File(dir, "assets-build/" + platform + "/box.jmf").getPath());
         // The model built alongside opens again on both platforms with its single mesh.
         assertEquals(platform, 1, IxleDex.get().read(AssetRepository.newAssetManager(), model).getMeshes(0).size());
      }
   }
}
