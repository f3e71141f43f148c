/*
 * Tests the asset manager's libraries on files written into a temporary folder: texture lookup for
 * an OBJ's materials, one shared model load with reference counting, and an animation graph
 * library saved to XML and read back. write() produces a one-triangle OBJ using material m, plus
 * any extra lines. model() and x() from AnimationPlayTest sample where a played animation puts the
 * model.
 */
package com.ixledex.model.asset;

import static com.ixledex.animation.AnimationPlayTest.model;
import static com.ixledex.animation.AnimationPlayTest.x;
import static org.junit.Assert.*;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.ConditionInt;
import com.ixledex.animation.graph.ConditionOp;
import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.texture.Texture;

import java.io.*;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssetLibrariesTest {
   /** A 1x1 grey TGA image. */
   private static final byte[] TGA = { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 8, 0, 127 };

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private ModelReaderSettings write(File dir, String obj, String mtl) throws IOException {
      // The models directory lies under the temp root but is not created by the rule, so it is
      // made here.
      dir.mkdirs();
      Files.writeString(new File(dir, "a.mtl").toPath(), mtl);
      File f = new File(dir, "a.obj");
      Files.writeString(f.toPath(), "mtllib a.mtl\nusemtl m\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n" + obj);
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream(f.getPath());
      return settings;
   }

   private static Texture diffuseTexture(Model model, String material) {
      return model.getMaterial(material).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTexture();
   }

   @Test
   public void texturesAreFoundNextToTheModelAndInAddedFolders() throws IOException {
      File textures = tmp.newFolder("textures");
      Files.write(new File(textures, "far.tga").toPath(), TGA);
      File models = new File(tmp.getRoot(), "models");
      // Material m names a texture next to the model, n one found only in the added textures
      // folder, and o one that exists nowhere.
      ModelReaderSettings settings = write(models, "usemtl n\nf 1 3 2\nusemtl o\nf 2 1 3\n",
            "newmtl m\nmap_Kd near.tga\nnewmtl n\nmap_Kd far.tga\nnewmtl o\nmap_Kd none.tga\n");
      Files.write(new File(models, "near.tga").toPath(), TGA);

      AssetManager assets = AssetManager.create(false);
      assets.getTextureFinder().addFolder(textures.getPath());
      Model model = assets.loadModelSync(settings);
      // Found textures are queued for loading, while the missing one is not and find returns null
      // for it.
      assertTrue(assets.textures.isPendingLoading(diffuseTexture(model, "m")));
      assertTrue(assets.textures.isPendingLoading(diffuseTexture(model, "n")));
      assertFalse(assets.textures.isPendingLoading(diffuseTexture(model, "o")));
      assertNull(assets.getTextureFinder().find("none.tga"));
   }

   @Test
   public void modelLibraryLoadsAModelOnceForAllItsUsers() throws IOException {
      AssetManager assets = AssetManager.create(false);
      ModelReaderSettings settings = write(new File(tmp.getRoot(), "m"), "", "newmtl m\nKd 1 0 0\n");
      AsyncModel first = assets.models.use(assets, settings);
      AsyncModel second = assets.models.use(assets, settings);
      // Using the same settings twice returns one shared AsyncModel.
      assertSame(first, second);
      Model model = first.getSync();
      assertEquals(1, model.getMeshes().get(0).getNumFaces());
      assertSame(model, second.get());

      first.release();
      // destroyUnreferenced returns how many models it destroyed: none while second still holds
      // the model, one after both releases, leaving the library empty.
      assertEquals(0, assets.models.destroyUnreferenced(null));
      second.release();
      assertEquals(1, assets.models.destroyUnreferenced(null));
      assertFalse(assets.models.iterator().hasNext());
   }

   @Test
   public void animGraphLibrarySavesGraphsThatPlayTheSame() throws IOException {
      TransitionNode transition = new TransitionNode();
      transition.setNumInputs(2);
      for (int i = 0; i < 2; i++) {
         AnimNode node = new AnimNode();
         node.setAnimationName(i == 0 ? "idle" : "run");
         transition.setInput(i, node);
      }
      // Only a condition on the int parameter gear, compared greater than 1, decides between idle
      // and run.
      transition.setConditions(new ICondition[] { new ConditionInt(0, 1, "gear", ConditionOp.greater, 1) });
      AnimGraph graph = new AnimGraph();
      graph.setKeyFrameNode((AnimNode) transition.getInput(0));
      graph.setSkeletonGraph(transition);
      AnimGraphLibrary library = new AnimGraphLibrary();
      library.add("drive", graph);

      File file = new File(tmp.getRoot(), "graphs." + AnimGraphLibraryIO.XML_EXT);
      try (OutputStream os = new FileOutputStream(file)) {
         new AnimGraphLibraryIO("lib", library).write(os, AnimGraphLibraryIO.XML_EXT);
      }
      AnimGraphLibrary read = new AnimGraphLibrary();
      // The graph is read into a fresh library, so the sampling below exercises only what survived
      // the XML round trip.
      AnimGraphLibraryIO.read(new Stream(file.getPath())).load(read);

      AnimGraph copy = read.get("drive");
      Model m = model();
      m.getAnimationContext().setAnimGraph(copy);
      assertEquals(0f, x(m, 500), 1e-4f);
      copy.getParams().setInt("gear", 2);
      copy.onChange();
      // Setting gear to 2 satisfies greater-than-1. After onChange, x at time 0 becomes 12.5, so
      // the copy kept its inputs, condition and animation names.
      assertEquals(12.5f, x(m, 0), 1e-4f);
   }
}
