/*
 * Builds small planar octrees, whose y range is a single layer, and checks through their public
 * calls how cells are found, walked, culled against a camera frustum and queued for loading. Nodes
 * are created by visit, so each test first visits the points it needs. Level 0 is a leaf cell, and
 * the root is at the depth passed to create. The helpers read a node's axis-aligned box and test a
 * point against it in x and z only.
 */
package com.ixledex.scene.octree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.bounds.PlanarBounds;
import com.ixledex.scene.octree.bounds.Range;
import com.ixledex.scene.octree.visibility.OctreeVisibility;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** Finding cells of an octree, walking it, and culling it against a camera frustum. */
public class SpaceOctreeTest {

   /**
    * The cast relies on the volume being requested as an axis-aligned box.
    */
   static Box bounds(Octree<?> node) {
      return (Box) node.getVolume(VolumeOptions.axisAligned(VolumeType.BOX));
   }

   static boolean contains(Box box, Vec3 point) {
      // Inclusive at both ends, so a point on a shared edge counts as inside both cells.
      return box.getMin().x <= point.x && point.x <= box.getMax().x && box.getMin().z <= point.z && point.z <= box.getMax().z;
   }

   @Test
   public void visitFindsCellsOfPointsAndBoxes() {
      // 8 units in x and z with depth 3: leaves at level 0 are 1 × 1 cells, level 1 nodes 2 × 2,
      // level 2 nodes 4 × 4.
      Octree<String> root = Octree.create(new PlanarBounds(new Range(0, 8), new Range(0, 1), new Range(0, 8)), 3);
      Vec3 point = new Vec3(5.5f, 0, 2.5f);
      // visit creates the path down to the leaf holding the point and returns that leaf, [5, 6] ×
      // [2, 3] here.
      Octree<String> cell = root.visit(point);
      assertEquals(0, cell.getLevel());
      assertTrue(contains(bounds(cell), point));
      assertSame(cell, root.find(cell.getId()));
      // An id packed for a node that no visit created finds null.
      assertNull(root.find(OctreeId.pack(0, 0, 7, 0)));
      // Neighbours are found across branches; there is none beyond the bounds.
      assertEquals(new Vec3(6, 0, 2), bounds(cell.neighbor(Vec3i.X_POS, true)).getMin());
      // The cell at x 6 lies in a 2 × 2 node no visit made, yet was found with true; with false,
      // at the edge of the bounds, there is no neighbour.
      assertEquals(new Vec3(5, 0, 1), bounds(cell.neighbor(Vec3i.Z_NEG, true)).getMin());
      assertNull(root.visit(new Vec3(0.5f, 0, 0.5f)).neighbor(Vec3i.X_NEG, false));

      // The smallest node holding a box: a 2x2 node for a box across x = 5, the root across x = 4.
      Octree<String> node = root.visit(new Box(new Vec3(4.2f, 0, 4.2f), new Vec3(5.8f, 1, 5.8f)));
      // [4.2, 5.8] stays within [4, 6] in x and z, so the 2 × 2 node holds it, with max (6, 1, 6).
      assertEquals(new Vec3(6, 1, 6), bounds(node).getMax());
      // [3.2, 4.8] crosses x = 4, where the root splits, so no child holds the box.
      assertSame(root, root.visit(new Box(new Vec3(3.2f, 0, 4.2f), new Vec3(4.8f, 1, 5.8f))));
      // A box inside the cell [6, 7] × [6, 7] gets that leaf.
      assertEquals(0, root.visit(new Box(new Vec3(6.2f, 0, 6.2f), new Vec3(6.8f, 1, 6.8f))).getLevel());
   }

   @Test
   public void iteratorsWalkByLevelAndSkipFilteredBranches() {
      // 4 × 4 with depth 2: the root at level 2, 2 × 2 children at level 1, 1 × 1 leaves at level
      // 0.
      Octree<String> root = Octree.create(new PlanarBounds(new Range(0, 4), new Range(0, 1), new Range(0, 4)), 2);
      root.visit(new Vec3(0.5f, 0, 0.5f));
      // The two visits create two opposite children of the root and a leaf under each: five nodes.
      root.visit(new Vec3(3.5f, 0, 3.5f));
      // Pre-order goes down each branch in turn, level order by rows from the root, and its
      // reverse from the leaves up.
      String[] expected = { "2 1 0 1 0", "2 1 1 0 0", "0 0 1 1 2" };
      OctreeIteratorType[] types = { OctreeIteratorType.PRE_ORDER, OctreeIteratorType.LEVEL_ORDER, OctreeIteratorType.LEVEL_ORDER_REVERSE };
      for (int t = 0; t < types.length; t++) {
         // A filter returning false keeps every node.
         Iterator<Octree<String>> it = root.iterator(types[t], (node, status) -> false);
         StringBuilder levels = new StringBuilder();
         while (it.hasNext()) {
            levels.append(levels.length() == 0 ? "" : " ").append(it.next().getLevel());
         }
         assertEquals(types[t].toString(), expected[t], levels.toString());
      }
      // A filtered node is left out with its branch; one not recursive keeps its branch out.
      Octree<String> first = root.getChild(0), last = root.getChild(3);
      Iterator<Octree<String>> it = root.iterator(OctreeIteratorType.LEVEL_ORDER_REVERSE, (node, status) -> {
         status.recursive = node != first;
         return node == last;
      });
      // Neither leaf appears: one sits under the filtered last, the other under first, which is
      // kept but not walked.
      assertSame(first, it.next());
      assertSame(root, it.next());
      assertFalse(it.hasNext());
   }

   @Test
   public void visibilityRefinesAroundCameraAndCullsOutside() {
      // 128 × 2 × 128 with depth 4: leaves are 8 × 8 cells and the root is at level 4.
      Octree<String> root = Octree.create(new PlanarBounds(new Range(-64, 64), new Range(-1, 1), new Range(-64, 64)), 4);
      OctreeVisibility<String> visibility = new OctreeVisibility<>(root);
      View view = new View(new Viewport(0, 0, 100, 100), null, null);
      // 60 degrees, aspect 1, near 0.5, far 300; the eye near the (-64, -64) corner looks
      // diagonally across the tree.
      view.projection.setPerspective(60, 1, 0.5f, 300);
      Vec3 eye = new Vec3(-40, 0.5f, -40);
      view.modelview.getMatrix().lookAt(eye, new Vec3(60, 0.5f, 60), Vec3.AXIS_Y);
      Frustum frustum = new Frustum();
      frustum.update(view);
      // The first update changes what is shown and returns true; the same frustum again changes
      // nothing and returns false.
      assertTrue(visibility.update(frustum));
      assertFalse(visibility.update(frustum));

      List<Octree<String>> shown = new ArrayList<>();
      // Collects the nodes that are visible and not culled, those drawn for this frustum.
      root.traverse((node, status) -> {
         if (node.isVisible() && !node.isCulled()) {
            shown.add(node);
         }
      });
      // A point behind the eye along the view direction, which no shown node may hold.
      Vec3 behind = new Vec3(-60, 0, -60);
      for (Octree<String> node : shown) {
         if (contains(bounds(node), eye)) {
            assertEquals(0, node.getLevel());
         }
         assertFalse(contains(bounds(node), behind));
         // Shown neighbours differ by one level at most.
         for (Vec3i side : new Vec3i[] { Vec3i.X_NEG, Vec3i.X_POS, Vec3i.Z_NEG, Vec3i.Z_POS }) {
            Octree<String> neighbor = node.neighbor(side, false);
            // A neighbour that is not shown itself is replaced by its nearest shown ancestor
            // before the levels are compared.
            while (neighbor != null && (!neighbor.isVisible() || neighbor.isCulled())) {
               neighbor = neighbor.getParent();
            }
            assertTrue(neighbor == null || Math.abs(neighbor.getLevel() - node.getLevel()) <= 1);
         }
      }
      // Far away, coarser nodes above level 1 are shown, while the cell around the eye is a leaf.
      assertTrue(shown.stream().anyMatch(node -> node.getLevel() > 1));
      assertTrue(shown.stream().anyMatch(node -> contains(bounds(node), eye)));
   }

   @Test
   public void loaderQueuesHiddenNodeAgain() {
      Octree<String> root = Octree.create(new PlanarBounds(new Range(0, 4), new Range(0, 1), new Range(0, 4)), 2);
      Octree<String> cell = root.visit(new Vec3(1, 0, 1));
      List<Octree<String>> loaded = new ArrayList<>();
      // The load function records each node it runs for and returns 1.
      OctreeLoader<String> loader = new OctreeLoader<>(root, node -> {
         loaded.add(node);
         return 1;
      });
      List<Task<?>> tasks = new ArrayList<>();
      IWorker previous = IxleDex.get().getWorker();
      // The worker keeps queued tasks in a list for the test to run by hand. The engine's worker
      // is global, so the previous one is put back in finally.
      IxleDex.get().setWorker(new IWorker() {
         @Override public boolean queueWithoutDependencies(Task<?> task) { return tasks.add(task); }
         @Override public void stop() { }
         @Override public void pause(boolean pause) { }
         @Override public void waitQueueEmpty() { }
         @Override public boolean isQueueEmpty() { return tasks.isEmpty(); }
         @Override public int getQueueSize() { return tasks.size(); }
         @Override public boolean isWorking() { return false; }
      });
      try {
         loader.queue(cell);
         // load turns the queued node into one task on the worker.
         loader.load();
         assertEquals(1, tasks.size());
         // Hidden before its task runs, the node waits for the next load.
         cell.setVisible(false);
         tasks.remove(0).run();
         // A task run while its node is hidden does not call the load function, and the next load
         // queues the node again.
         assertTrue(loaded.isEmpty());
         cell.setVisible(true);
         loader.load();
         tasks.remove(0).run();
         assertEquals(1, loaded.size());
         // Once loaded, the node is not queued again.
         loader.load();
         assertTrue(tasks.isEmpty());
      } finally {
         IxleDex.get().setWorker(previous);
      }
   }

}
