/*
 * Runs ModelReaderSettings.postProcess with space partitioning on meshes made of 2x2x2 boxes
 * centred at x = -9 and 9, plus one at 0. It then checks the tree left in group 0. Cell meshes are
 * named "[level-index]", each holding parts named after their source mesh, and the checks cover
 * face counts and bounds. octreeMaxSubdivisions and octreeMaxFaces decide whether any split
 * happens.
 */
package collada;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shape.builder.MeshShapeBuilder;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import org.junit.Test;

/** Splitting a model's geometry into the cells of a spatial tree, as a model reader does. */
public class SpaceOctreeSplitterTest {

   static Mesh mesh(String name, Box... cubes) {
      // Aggregation merges the boxes into a single Mesh, so several cubes can share one geometry.
      Mesh mesh = new Aggregation(cubes).build(new MeshShapeBuilder(false, false, false));
      mesh.name = name;
      return mesh;
   }

   /**
    * Cubes of 12 triangles at x = -9 and x = 9, both in the single geometry of one mesh, or each
    * in a mesh of its own.
    */
   static Model partition(int maxSubdivisions, int maxFaces, boolean meshEach) {
      // Each box runs from its corner over its size: x from -10 to -8 for the left one, giving the
      // centre -9 checked below.
      Box left = new Box(new Vec3(-10, -1, -1), new Vec3(2, 2, 2), null);
      Box right = new Box(new Vec3(8, -1, -1), new Vec3(2, 2, 2), null);
      Model model = new Model(new AssetManager());
      if (meshEach) {
         model.addMesh(0, mesh("left", left));
         model.addMesh(0, mesh("right", right));
      } else {
         model.addMesh(0, mesh("rock", left, right));
      }
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.spacePartitioning = true;
      settings.octreeOptimizeMesh = false;
      settings.octreeMaxSubdivisions = maxSubdivisions;
      settings.octreeMaxFaces = maxFaces;
      settings.postProcess(model);
      return model;
   }

   @Test
   public void geometryIsSplitIntoTheCellsHoldingIt() {
      Model model = partition(1, 0, false);
      Array<Mesh> meshes = model.getMeshes(0);
      assertEquals(2, meshes.size());
      float[] centers = { -9, 9 };
      for (int i = 0; i < 2; i++) {
         Mesh cell = meshes.get(i);
         // With one subdivision there are two cells; cell 0 holds the left cube and cell 1 the
         // right.
         assertEquals("[1-" + i + "]", cell.name);
         Mesh part = cell.getChilds().get(0);
         // A part's name is its source mesh name followed by the cell tag.
         assertEquals("rock[1-" + i + "]", part.name);
         // Each cube has 12 triangles, so the 24 faces divide evenly between the two cells.
         assertEquals(12, part.getNumFaces());
         com.ixledex.visibility.Box box = Volumes.asBox(part.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
         assertEquals(centers[i], box.getCenter(new Vec3()).x, 1e-5f);
         assertEquals(2f, box.getSize(new Vec3()).x, 1e-5f);
      }
   }

   /**
    * Recurses into children, so faces in nested cells and in the parts under them are all counted.
    */
   static int faces(Array<Mesh> meshes) {
      int n = 0;
      for (Mesh mesh : meshes)
         n += mesh.getNumFaces() + faces(mesh.getChilds());
      return n;
   }

   @Test
   public void aFaceAcrossCellsIsKeptOnce() {
      // A cube across the middle between the two: its side faces lie in both cells.
      Model model = new Model(new AssetManager());
      model.addMesh(0, mesh("rock", new Box(new Vec3(-10, -1, -1), new Vec3(2, 2, 2), null),
            new Box(new Vec3(-1, -1, -1), new Vec3(2, 2, 2), null), new Box(new Vec3(8, -1, -1), new Vec3(2, 2, 2), null)));
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.spacePartitioning = true;
      settings.octreeOptimizeMesh = false;
      settings.octreeMaxSubdivisions = 1;
      settings.octreeMaxFaces = 0;
      settings.postProcess(model);
      // Three cubes of 12 triangles make 36, so no face of the middle cube is counted in both
      // cells.
      assertEquals(36, faces(model.getMeshes(0)));
   }

   @Test
   public void limitsKeepTheMeshWhole() {
      // No subdivision allowed, or fewer faces than the limit: the mesh stays as it is.
      for (Model model : new Model[] { partition(0, 0, false), partition(2, 100, false) }) {
         assertEquals(1, model.getMeshes(0).size());
         Mesh mesh = model.getMeshes(0).get(0);
         assertEquals("rock", mesh.name);
         assertEquals(24, mesh.getNumFaces());
      }
      // A tree of two levels: each whole mesh goes down to the cell of the second level holding it.
      Mesh first = partition(2, 0, true).getMeshes(0).get(0);
      assertEquals("[1-0]", first.name);
      Mesh cell = first.getChilds().get(0);
      assertEquals("[2-0]", cell.name);
      // The first-level cell has a single child, the second-level cell holding the left mesh under
      // its own name.
      assertEquals(1, first.getChilds().size());
      assertEquals("left", cell.getChilds().get(0).name);
   }

}
