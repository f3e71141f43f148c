/*
 * Checks the visibility volumes: a ray cast from a projected screen point through a sphere, exact
 * plane tests on a cube placed by a matrix, conversions and merges between box, sphere, cylinder,
 * capsule and oriented volumes, volumes computed from random points, and a model's volume built
 * from its mesh tree. Most checks go through assertEncloses, which compares how far two volumes
 * reach toward 26 planes through the origin. A volume that claims to bound another must therefore
 * reach at least as far in every tested direction. Each test builds its own objects, and none
 * share state.
 */
package com.ixledex.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shape.builder.MeshShapeBuilder;
import com.ixledex.util.Array;

import java.util.Random;

import org.junit.Test;

/** Picking and intersecting volumes, and building the bounding volumes of a model. */
public class SpaceVolumesTest {

   /** Asserts that outer reaches at least as far as inner in each of 26 directions. */
   static void assertEncloses(IVolume<?> outer, IVolume<?> inner) {
      // Index i runs over a 3×3×3 grid; its base-3 digits, each shifted by -1, give normals with
      // components in {-1, 0, 1}, e.g. i = 0 gives (-1, -1, -1) and i = 26 gives (1, 1, 1).
      for (int i = 0; i < 27; i++) {
         Vec3 n = new Vec3(i % 3 - 1, i / 3 % 3 - 1, i / 9 - 1);
         // i = 13 is the grid centre, (0, 0, 0), which has no direction and would make a
         // degenerate plane; skipping it leaves 26 directions.
         if (i != 13) {
            // Normals are left unnormalised, but both volumes are measured against the same plane,
            // so the comparison does not hinge on the normal's length.
            Plane plane = new Plane(n.x, n.y, n.z, 0);
            float reach = inner.distanceToPlane(plane, false);
            // The 1e-4 slack absorbs float rounding, so a bound that exactly touches the inner
            // volume still passes.
            assertTrue(outer + " does not hold " + inner + " along " + n, outer.distanceToPlane(plane, false) >= reach - 1e-4f);
         }
      }
   }

   @Test
   public void pickingRayFromPointerHitsSphere() {
      View view = new View(new Viewport(0, 0, 200, 100), null, null);
      view.projection.setPerspective(60, 2, 1, 100);
      // The camera sits at (0, 0, 10) looking at the origin, so the sphere centre at z = -5 lies
      // 15 units ahead, between the near and far values 1 and 100.
      view.modelview.getMatrix().lookAt(new Vec3(0, 0, 10), Vec3.ZERO, Vec3.AXIS_Y);
      Sphere sphere = new Sphere(new Vec3(3, 1, -5), 1);
      // Rounding the projected centre to whole pixels moves the pointer by at most half a pixel,
      // so the ray still passes close to the centre and must cross the surface twice.
      Vec3 screen = view.project(new Vec3(), sphere.getCenter());
      Line ray = view.getRayFromMouse(new Line(), Math.round(screen.x), Math.round(screen.y));
      // Two points on the surface, the nearer first.
      Vec3[] hits = sphere.intersection(ray);
      assertEquals(2, hits.length);
      assertEquals(1f, hits[0].distance(sphere.getCenter()), 1e-3f);
      assertEquals(1f, hits[1].distance(sphere.getCenter()), 1e-3f);
      assertTrue(hits[0].distance(ray.getOrigin()) < hits[1].distance(ray.getOrigin()));
      // Pixel (5, 5) lies within a few pixels of a corner of the 200×100 viewport, far from where
      // the sphere projects, so that ray misses.
      assertEquals(0, sphere.intersection(view.getRayFromMouse(new Line(), 5, 5)).length);
   }

   @Test
   public void orientedVolumeIsTestedExactly() {
      Box cube = new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1));
      Mat4x4 placement = new Mat4x4().setIdentity().setRotationY((float) Math.PI / 4).setTranslationWorld(new Vec3(10, 0, 0));
      IVolume<?> oriented = OrientedVolume.of(cube, placement);
      // The cube's local x axis, placed: the cube reaches 1 along it, its bounding box 2.
      Vec3 axis = placement.transform(new Vec3(), Vec3.AXIS_X);
      // With d = -axis·c - 1.05 the plane lies 1.05 beyond the cube centre c along the axis; the
      // cube's face at 1 stays 0.05 short, hence -0.05 and Outside, while the bounding box,
      // reaching 2, crosses to +0.95 and intersects.
      Plane beyond = new Plane(axis.x, axis.y, axis.z, -axis.dot(new Vec3(10, 0, 0)) - 1.05f);
      assertEquals(-0.05f, oriented.distanceToPlane(beyond, false), 1e-4f);
      assertEquals(IntersectTest.Outside, oriented.intersectTest(beyond));
      assertEquals(IntersectTest.Intersect, Volumes.asBox(oriented).intersectTest(beyond));
      // Rotation and translation keep the volume of the 2×2×2 cube, 8.
      assertEquals(8f, oriented.getVolume(), 1e-4f);

      // Nested placements multiply; a null matrix places nothing.
      Box bounds = Volumes.asBox(OrientedVolume.of(oriented, new Mat4x4().setIdentity().setTranslationWorld(new Vec3(0, 5, 0))));
      // Turned 45 degrees, the cube's edges reach √2 from its centre along x, so the box starts at
      // 10 - √2; the extra lift by 5 puts the top at 1 + 5 = 6.
      assertEquals(10 - Math.sqrt(2), bounds.getMin().x, 1e-4f);
      assertEquals(6f, bounds.getMax().y, 1e-5f);
      assertSame(cube, OrientedVolume.of(cube, (Mat4x4) null));
      assertNull(OrientedVolume.of(null, placement));
   }

   @Test
   public void conversionsAndMergesHoldTheirVolumes() {
      Mat4x4 tilt = new Mat4x4().setIdentity().setRotationX(0.7f).setTranslationWorld(new Vec3(1, 2, 3));
      // The last three entries are oriented: two tilted by 0.7 rad about X and moved, one
      // uniformly scaled by 2, so every conversion must cope with rotation and scale.
      IVolume<?>[] volumes = { new Box(new Vec3(1, 2, 3), new Vec3(2, 4, 7)), new Sphere(new Vec3(1, -2, 0), 2),
            new Cylinder(new Vec3(0, 1, 0), 1.5f, 4), new Capsule(new Vec3(-3, 0, 1), 1, 2),
            OrientedVolume.of(new Cylinder(Vec3.ZERO, 1, 3), tilt), OrientedVolume.of(new Capsule(Vec3.ZERO, 1, 3), tilt),
            OrientedVolume.of(new Capsule(Vec3.ZERO, 1, 3), new Mat4x4().setIdentity().scale(new Vec3(2, 2, 2))) };
      // Each volume is converted five ways and merged with every entry, itself included, 49 pairs,
      // and every result must still reach as far as its sources.
      for (IVolume<?> volume : volumes) {
         assertEncloses(Volumes.asBox(volume), volume);
         assertEncloses(Volumes.asSphere(volume), volume);
         assertEncloses(Volumes.asCylinder(volume), volume);
         assertEncloses(Volumes.asCapsule(volume), volume);
         assertEncloses(Volumes.toAxisAligned(volume), volume);
         for (IVolume<?> other : volumes) {
            IVolume<?> merged = Volumes.concatenate(volume, other);
            assertEncloses(merged, volume);
            assertEncloses(merged, other);
         }
      }
      // Same kinds stay of their kind; mixed kinds give a box; the sphere of a box is exact.
      assertTrue(Volumes.concatenate(volumes[1], new Sphere(Vec3.ZERO, 9)) instanceof Sphere);
      assertTrue(Volumes.concatenate(volumes[2], volumes[4]) instanceof Cylinder);
      assertTrue(Volumes.concatenate(volumes[1], volumes[2]) instanceof Box);
      // The sphere of a box is centred on it with the half diagonal as radius: √(1² + 2² + 2²) =
      // 3.
      assertEquals(3f, Volumes.asSphere(new Box(new Vec3(-1, -2, -2), new Vec3(1, 2, 2))).getRadius(), 1e-5f);
      // Scaling by 2 turns the capsule of radius 1 and height 3 into one of radius 2 and height 6.
      Capsule scaled = (Capsule) Volumes.toAxisAligned(volumes[6]);
      assertEquals(2f, scaled.getRadius(), 1e-5f);
      assertEquals(6f, scaled.getHeight(), 1e-5f);

      // A group of boundables is bounded by all their volumes.
      IVolume<?> all = new Volumes(Array.of(options -> volumes[0], options -> null, options -> volumes[3])).getVolume(0);
      assertEncloses(all, volumes[0]);
      assertEncloses(all, volumes[3]);

      Box a = new Box(new Vec3(0, 0, 0), new Vec3(4, 4, 4));
      // The receiver is tested against a: (1..2) lies within (0..4), (3..5) crosses a's far
      // corner, and x from 5 starts past a's maximum 4.
      assertEquals(IntersectTest.Inside, new Box(new Vec3(1, 1, 1), new Vec3(2, 2, 2)).intersectTest(a));
      assertEquals(IntersectTest.Intersect, new Box(new Vec3(3, 3, 3), new Vec3(5, 5, 5)).intersectTest(a));
      assertEquals(IntersectTest.Outside, new Box(new Vec3(5, 0, 0), new Vec3(6, 1, 1)).intersectTest(a));
   }

   @Test
   public void computedVolumesHoldAllPoints() {
      // The fixed seed makes the 50 random trials the same on every run, so a failure can be
      // reproduced.
      Random random = new Random(7);
      for (int trial = 0; trial < 50; trial++) {
         int n = 1 + random.nextInt(30);
         Vec3Array points = new Vec3Array(n);
         for (int i = 0; i < n; i++) {
            // Points fill x in [-5, 5), y in [0, 6), z in [-2, 2); the y range keeps the sets off
            // the origin.
            points.set(i, new Vec3(random.nextFloat() * 10 - 5, random.nextFloat() * 6, random.nextFloat() * 4 - 2));
         }
         for (VolumeType type : new VolumeType[] { VolumeType.BOX, VolumeType.SPHERE, VolumeType.CYLINDER, VolumeType.CAPSULE }) {
            IVolume<?> volume = VolumeComputer.compute(type, points);
            for (int i = 0; i < n; i++) {
               // Each point is wrapped as a sphere of radius 0 so assertEncloses can measure it
               // like any volume.
               assertEncloses(volume, new Sphere(points.get(i, new Vec3()), 0));
            }
         }
      }
   }

   @Test
   public void volumesAreComputedForNoPoints() {
      for (VolumeType type : new VolumeType[] { VolumeType.BOX, VolumeType.SPHERE, VolumeType.CYLINDER, VolumeType.CAPSULE }) {
         // An empty point array must still give a volume, not null.
         assertNotNull(VolumeComputer.compute(type, new Vec3Array(0)));
      }
   }

   @Test
   public void modelVolumeFollowsMeshTransformsAndVisibility() {
      Model model = new Model(new AssetManager());
      // base and child are cubes around x = 0; the child's +10 move puts it at 9..11, and the
      // hidden cube spans 49..51.
      Mesh base = cube(0), child = cube(0), hidden = cube(50);
      child.setTransform(new Transform().setPosition(new Vec3(10, 0, 0)));
      base.addChild(child);
      hidden.setVisible(false);
      model.addMesh(0, base);
      model.addMesh(0, hidden);
      model.initialize();

      Box visible = (Box) model.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX));
      assertEquals(new Vec3(-1, -1, -1), visible.getMin());
      assertEquals(new Vec3(11, 1, 1), visible.getMax());
      // Without the visible filter the hidden cube counts, so the box reaches 51.
      assertEquals(51f, ((Box) model.getVolume(VolumeOptions.axisAligned(VolumeType.BOX))).getMax().x, 0f);
      assertEncloses((Sphere) model.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.SPHERE)), visible);

      // Moving the model moves its volume, once the model is updated as each frame does.
      model.setTransform(new Transform().setPosition(new Vec3(0, 5, 0)));
      model.update(0);
      // The lift by 5 raises the maximum from (11, 1, 1) to (11, 6, 1).
      assertEquals(new Vec3(11, 6, 1), ((Box) model.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX))).getMax());
   }

   /** A mesh holding a cube of edge 2 centred on (x, 0, 0). */
   static Mesh cube(float x) {
      // The geometry Box takes a corner and a size, so corner (x - 1, -1, -1) with size 2 gives
      // the cube centred on (x, 0, 0).
      return new com.ixledex.shape.geometry.Box(new Vec3(x - 1, -1, -1), new Vec3(2, 2, 2), null)
            .build(new MeshShapeBuilder(false, false, false));
   }

}
