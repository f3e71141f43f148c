/*
 * Checks how shapes describe and build themselves. A shape made from a volume must have that
 * volume's bounds; modifiers move, flip and group shapes; a wired cone draws its edges; and a
 * batch builder leaves out what a frustum can't see. Recorder sits between a shape and a
 * VolumeShapeBuilder and notes each quad, line and vertex it forwards, so two builds can be
 * compared call by call. assertBox compares two boxes corner by corner within 1e-4.
 */
package com.ixledex.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.builder.BatchShapeBuilder;
import com.ixledex.shape.builder.VolumeShapeBuilder;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Sphere;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.InverseSide;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import collada.ForwardingShapeBuilder;

/** Building shapes, through the builders and the modifiers. */
public class SpaceShapeTest {

   /** Records the quads, lines, positions, normals and colours that reach the volume builder. */
   static final class Recorder extends ForwardingShapeBuilder {
      /**
       * Quads are stored as "a b c d" strings, so a reversed order can be compared as text.
       */
      final List<String> quads = new ArrayList<>();
      final List<int[]> lines = new ArrayList<>();
      final List<Vec3> positions = new ArrayList<>();
      final List<Vec3> normals = new ArrayList<>();
      final List<Color4b> colors = new ArrayList<>();

      Recorder() {
         super(new VolumeShapeBuilder(VolumeType.BOX));
      }

      /**
       * Answers true so normals are asked for. vertex clones each normal, so a null one would fail
       * there.
       */
      @Override
      public boolean isHasNrm() {
         return true;
      }

      @Override
      public void quad(int a, int b, int c, int d) {
         quads.add(a + " " + b + " " + c + " " + d);
         super.quad(a, b, c, d);
      }

      @Override
      public void line(int a, int b) {
         lines.add(new int[] {a, b});
         super.line(a, b);
      }

      /**
       * Position and normal are cloned, so a later change to the passed vectors can't alter the
       * record. The colour is stored as given, so assertSame can check it is the very object
       * handed in.
       */
      @Override
      public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
         positions.add(position.clone());
         normals.add(normal.clone());
         colors.add(color);
         super.vertex(position, uv, normal, color);
      }
   }

   /**
    * Casts to Box, so the actual volume must be a Box; each corner must lie within 1e-4 of the
    * expected one.
    */
   static void assertBox(Box expected, IVolume<?> actual) {
      Box box = (Box) actual;
      assertEquals(0f, box.getMin().distance(expected.getMin()), 1e-4f);
      assertEquals(0f, box.getMax().distance(expected.getMax()), 1e-4f);
   }

   @Test
   public void drawnVolumesHaveTheBoundsOfTheVolume() {
      // Rotated about Y and moved 10 along X, so the oriented box's world bounds differ from its
      // local cube.
      Mat4x4 turn = new Mat4x4().setIdentity().setRotationY(0.5f).setTranslationWorld(new Vec3(10, 0, 0));
      IVolume<?>[] volumes = { new Box(new Vec3(1, 2, 3), new Vec3(2, 4, 7)), new com.ixledex.visibility.Sphere(new Vec3(1, 2, 3), 2),
            new Cylinder(new Vec3(1, 2, 3), 2, 5), new Capsule(new Vec3(1, 2, 3), 1, 4),
            OrientedVolume.of(new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), turn) };
      for (IVolume<?> volume : volumes) {
         // Each volume is drawn with 16 as the detail argument, and the drawn shape's box must
         // equal Volumes.asBox of the volume. The curved volumes must therefore reach out to their
         // bounds.
         assertBox(Volumes.asBox(volume), IShapeRepresentation.fromVolume(volume, 16).toVolume(VolumeType.BOX));
      }
   }

   @Test
   public void modifiersPlaceReverseAndGroupShapes() {
      com.ixledex.shape.geometry.Box cube = new com.ixledex.shape.geometry.Box(new Vec3(0, 0, 0), new Vec3(1, 1, 1), null);
      // An identity placement and a group of one return the same object, not a wrapper.
      assertSame(cube, cube.at(new Mat4x4().setIdentity()));
      assertSame(cube, Aggregation.of(cube));
      // at(5, 0, 0) moves the unit cube 5 along X, giving bounds (5,0,0) to (6,1,1).
      assertBox(new Box(new Vec3(5, 0, 0), new Vec3(6, 1, 1)), cube.at(5, 0, 0).toVolume(VolumeType.BOX));

      Recorder plain = new Recorder();
      cube.build(plain);
      Recorder inverse = new Recorder();
      // InverseSide must give the same 6 quads with the vertex order reversed, and each of the 24
      // normals (4 per face) negated. Adding plain and inverse normals must then give zero.
      new InverseSide(cube).build(inverse);
      assertEquals(6, inverse.quads.size());
      for (int i = 0; i < 6; i++) {
         String[] q = plain.quads.get(i).split(" ");
         assertEquals(q[3] + " " + q[2] + " " + q[1] + " " + q[0], inverse.quads.get(i));
      }
      assertEquals(24, inverse.normals.size());
      for (int i = 0; i < 24; i++) {
         assertEquals(0f, inverse.normals.get(i).add(plain.normals.get(i)).magnitude(), 0f);
      }

      // A colour given to a group reaches each member.
      Recorder colored = new Recorder();
      // 24 vertices come from the cube and 25 from the sphere, and every one must carry the very
      // RED object.
      Aggregation.of(cube, new Sphere(1, 4, 4, false, false)).withColor(Color4b.RED).build(colored);
      assertEquals(24 + 25, colored.colors.size());
      colored.colors.forEach(color -> assertSame(Color4b.RED, color));
   }

   @Test
   public void aWiredConeWithCapsJoinsItsRingsEdgeByEdge() {
      Recorder wired = new Recorder();
      // wired() turns the cone into line drawing; the recorder gets lines as index pairs into its
      // positions.
      new Cone(2, 1, 1, null, 4, true).wired().build(wired);
      // its own lines come before the cap circles: 4 round each ring and 4 from the bottom ring up
      for (int[] line : wired.lines.subList(0, 12)) {
         Vec3 a = wired.positions.get(line[0]), b = wired.positions.get(line[1]);
         // Each of the first 12 lines must have length and be either flat, with equal y, or
         // straight up, with equal x and z.
         assertTrue(a.distance(b) > 0 && (a.y == b.y || a.x == b.x && a.z == b.z));
      }
   }

   @Test
   public void batchBuilderLeavesOutShapesOutsideTheFrustum() {
      Frustum frustum = new Frustum();
      // The camera sits at z 10, looks at the origin and has Y up.
      frustum.update(new Mat4x4().setPerspectiveProjection(60, 1, 1, 100), new Mat4x4().lookAt(new Vec3(0, 0, 10), Vec3.ZERO, Vec3.AXIS_Y));
      com.ixledex.shape.geometry.Box cube = new com.ixledex.shape.geometry.Box(new Vec3(-1, -1, -1), new Vec3(2, 2, 2), null);
      Sphere ball = new Sphere(1, 8, 6, false, false);
      // Of the four placements, the cube at x 100 and the ball at z -200 lie outside the frustum,
      // leaving one cube and one ball.
      IShapeRepresentation<?> scene = Aggregation.of(cube, cube.at(100, 0, 0), ball.at(0, 0, -200), ball.at(0, 2, 0));
      // Textured cube: 6 quads of 6 indices; sphere: 6 x 8 quads.
      assertEquals(36 + 288, scene.build(new BatchShapeBuilder(Batch.newVolatile(), 1, true, false, frustum)).getNumIndicesToRender());
      // Without a frustum, all four shapes go in, which is twice the count.
      assertEquals(2 * (36 + 288), scene.build(new BatchShapeBuilder(Batch.newVolatile(), 1, true, false, null)).getNumIndicesToRender());
   }

}
