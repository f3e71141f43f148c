/*
 * Builds 2 × 2 × 2 box meshes and frustums for cameras at (0, 0, 10), and checks Visibility
 * against them. It covers culling a model and its meshes, the planes a Frustum derives from
 * projection and view matrices, sorting meshes by distance, and picking a level of detail. The
 * Frustum's planes and the Frustum shape's corners are built from the same matrices and checked
 * against each other. Each model is initialized after all its meshes are added, before it is
 * culled or sorted.
 */
package com.ixledex.scene.visibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shape.builder.MeshShapeBuilder;
import com.ixledex.shape.builder.VolumeShapeBuilder;
import com.ixledex.shape.geometry.Box;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.VolumeType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import collada.ForwardingShapeBuilder;

/** Culling a scene against the frustum of a camera, and ordering it by distance. */
public class SpaceVisibilityTest {

   /** A mesh holding a box of edge 2 centred on the point. */
   static Mesh box(float x, float y, float z) {
      // Box takes the min corner and the size, so the box spans the point ± 1 on each axis.
      return new Box(new Vec3(x - 1, y - 1, z - 1), new Vec3(2, 2, 2), null).build(new MeshShapeBuilder(false, false, false));
   }

   /** The frustum of a camera at (0, 0, 10) looking at the target, 90 degrees high, near 1, far 100. */
   static Frustum frustum(Vec3 target) {
      View view = new View(new Viewport(0, 0, 200, 100), null, null);
      // With aspect 2, at 10 units in front x reaches ± 20 and y ± 10.
      view.projection.setPerspective(90, 2, 1, 100);
      view.modelview.getMatrix().lookAt(new Vec3(0, 0, 10), target, Vec3.AXIS_Y);
      Frustum frustum = new Frustum();
      frustum.update(view);
      return frustum;
   }

   @Test
   public void cullsModelHierarchyAgainstCameraFrustum() {
      Model model = new Model(new AssetManager());
      // outside sits at x 50, beyond the ± 20 the frustum covers at the origin's depth.
      Mesh inside = box(0, 0, 0), outside = box(50, 0, 0), moved = box(50, 0, 0), hidden = box(0, 0, 0);
      // The mesh's own matrix brings it back in front of the camera.
      moved.setTransform(new Transform().setPosition(new Vec3(-50, 0, 0)));
      hidden.setVisible(false);
      for (Mesh mesh : new Mesh[] { inside, outside, moved, hidden }) {
         model.addMesh(0, mesh);
      }
      model.initialize();

      Visibility visibility = new Visibility();
      visibility.update(frustum(Vec3.ZERO));
      // With a depth limit of 0 only the root is tested.
      visibility.setFrustumCullingMaxDepth(0);
      visibility.cull((ICullableNode) model);
      // With depth 0, outside is never tested, so it is not culled.
      assertFalse(outside.isCulled());
      // -1 removes the depth limit.
      visibility.setFrustumCullingMaxDepth(-1);
      visibility.cull((ICullableNode) model);
      assertFalse(model.isCulled());
      assertFalse(inside.isCulled());
      assertTrue(outside.isCulled());
      assertFalse(moved.isCulled());
      // hidden counts as invisible, not culled; outside is the one culled node.
      assertEquals(1, visibility.getNodesInvisible());
      assertEquals(1, visibility.getNodesCulled());

      // A single node is tested with its axis-aligned volume.
      assertEquals(CullTest.Culled, visibility.cull((ICullable) outside));
      assertEquals(CullTest.Visible, visibility.cull((ICullable) moved));
      assertEquals(CullTest.Invisible, visibility.cull((ICullable) hidden));

      // Turned away, the camera sees nothing.
      visibility.update(frustum(new Vec3(0, 0, 20)));
      visibility.cull((ICullableNode) model);
      // Looking toward z 20 from z 10, the model lies behind the camera, so the root itself is
      // culled.
      assertTrue(model.isCulled());
   }

   @Test
   public void frustumPlanesMeetAtTheCornersOfTheDrawnFrustum() {
      Mat4x4 projection = new Mat4x4().setPerspectiveProjection(60, 2, 1, 50);
      Mat4x4 lookAt = new Mat4x4().lookAt(new Vec3(3, 2, 10), new Vec3(0, 1, 0), Vec3.AXIS_Y);
      Frustum frustum = new Frustum();
      frustum.update(projection, lookAt);
      List<Vec3> corners = new ArrayList<>();
      // The builder forwards to a box volume builder and keeps a copy of each vertex, the 8
      // corners in the order described below.
      new com.ixledex.shape.geometry.Frustum(projection, lookAt).build(new ForwardingShapeBuilder(new VolumeShapeBuilder(VolumeType.BOX)) {
         @Override
         public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
            corners.add(position.clone());
         }
      });
      // Corners in clip space: x and y from (-1,-1), (-1,1), (1,1), (1,-1), first on the near plane, then on the far one.
      int[] xs = { -1, -1, 1, 1 }, ys = { -1, 1, 1, -1 };
      for (int i = 0; i < 8; i++) {
         // Planes: 0 left, 1 right, 2 bottom, 3 top, 4 far, 5 near.
         int[] on = { xs[i % 4] < 0 ? 0 : 1, ys[i % 4] < 0 ? 2 : 3, i < 4 ? 5 : 4 };
         for (int plane = 0; plane < 6; plane++) {
            float distance = frustum.getPlane(plane).distance(corners.get(i));
            if (plane == on[0] || plane == on[1] || plane == on[2]) {
               assertEquals(0f, distance, 1e-3f);
            } else {
               // Positive distance is inside: each corner lies over 0.1 inside the three planes it
               // is not on.
               assertTrue(distance > 0.1f);
            }
         }
      }
   }

   @Test
   public void sortsByDistanceAndPicksLodLevel() {
      Visibility visibility = new Visibility();
      visibility.update(frustum(Vec3.ZERO));
      // From z 10 the box centres lie 10, 30 and 50 away.
      Mesh near = box(0, 0, 0), middle = box(0, 0, -20), far = box(0, 0, -40);
      Mesh[] meshes = { middle, far, near };
      Model scene = new Model(new AssetManager());
      for (Mesh mesh : meshes) {
         scene.addMesh(0, mesh);
      }
      scene.initialize();
      // true sorts nearest first, false farthest first.
      visibility.sort(meshes, true);
      assertArrayEquals(new Mesh[] { near, middle, far }, meshes);
      visibility.sort(meshes, false);
      assertArrayEquals(new Mesh[] { far, middle, near }, meshes);

      // 9 - (-14) = 23 from the near plane, with a level every 10 units: level 2 of 4.
      Model model = new Model(new AssetManager());
      for (int level = 0; level < 4; level++) {
         // Every level holds the same box at z -15, spanning z -16 to -14.
         model.setMeshes(level, Array.of(box(0, 0, -15)));
      }
      model.setLodDistance(10);
      model.initialize();
      // With true the distance runs from the near plane to the box's nearest face.
      assertEquals(23f, visibility.distanceToView(model, true), 1e-3f);
      assertEquals(2, visibility.lodLevel(model));
      // lodLevel also stores the chosen level on the model.
      assertEquals(2, model.getLodLevel());
   }

}
