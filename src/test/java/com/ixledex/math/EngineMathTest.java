/*
 * Checks the engine's vector, matrix, quaternion, transform, interpolation and colour math against
 * independent references: a plain column-major product, round trips between representations, and
 * known values. A seeded Random feeds r() and randomRotation(), so every run draws the same
 * inputs. Random-based tests repeat 20 trials. Comparisons use distances with tolerances that are
 * looser where inversion or angle extraction adds rounding.
 */
package com.ixledex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Random;

import org.junit.Test;

public class EngineMathTest {
   private static final float EPS = 1e-4f;
   /**
    * Seed 7 makes the inputs repeatable. JUnit 4 builds a new instance for each test method, so
    * each test starts the sequence from the beginning.
    */
   private final Random random = new Random(7);

   /**
    * Maps nextFloat's [0, 1) onto [-2, 2); for example, 0.25 becomes 0.25 * 4 - 2 = -1.
    */
   private float r() {
      return random.nextFloat() * 4 - 2;
   }

   private Quat randomRotation() {
      Quat q = new Quat(r(), r(), r(), r());
      // Normalizing four random components gives a unit quaternion, so it stands for a pure
      // rotation.
      q.normalize();
      return q;
   }

   /** Column-major product computed plainly. */
   private static Mat4x4 product(Mat4x4 a, Mat4x4 b) {
      Mat4x4 c = new Mat4x4();
      for (int col = 0; col < 4; col++) {
         for (int row = 0; row < 4; row++) {
            float s = 0;
            for (int k = 0; k < 4; k++) {
               // Element (row, col) sits at index col * 4 + row, so this sums row `row` of a times
               // column `col` of b. For c.m[1] (row 1, col 0) that is a.m[1]*b.m[0] +
               // a.m[5]*b.m[1] + a.m[9]*b.m[2] + a.m[13]*b.m[3].
               s += a.m[k * 4 + row] * b.m[col * 4 + k];
            }
            c.m[col * 4 + row] = s;
         }
      }
      return c;
   }

   private static void assertNear(Vec3 expected, Vec3 actual, float eps) {
      assertTrue(expected + " != " + actual, expected.distance(actual) < eps);
   }

   private static void assertSameRotation(Quat expected, Quat actual) {
      // q and -q give the same rotation, so the smaller distance to either sign is taken. The
      // clone keeps expected itself unchanged.
      float d = Math.min(expected.distance(actual), expected.clone().scale(-1).distance(actual));
      assertTrue(expected + " != " + actual, d < 1e-3f);
   }

   @Test
   public void matricesMultiplyInvertAndLookAt() {
      for (int i = 0; i < 20; i++) {
         float[] values = new float[16];
         for (int k = 0; k < 16; k++) {
            values[k] = r();
         }
         Mat4x4 a = new Mat4x4(values);
         // b is a rotation followed by a translation, so it is always invertible, unlike the
         // random a.
         Mat4x4 b = randomRotation().getMatrix(new Mat4x4()).translateWorld(new Vec3(r(), r(), r()));
         assertTrue(new Mat4x4().multiply(a, b).distance(product(a, b)) < EPS);
         // a is a general random matrix that may be poorly conditioned, hence the looser 1e-2
         // bound on a * inverse(a).
         assertTrue(product(a, new Mat4x4().inverse(a)).distance(Mat4x4.IDENTITY) < 1e-2f);

         Vec3 eye = new Vec3(r(), r(), r());
         Vec3 center = new Vec3(r(), r(), r());
         Mat4x4 view = Mat4x4.identity().lookAt(eye, center, Vec3.AXIS_Y);
         assertNear(eye, view.getLookAtPosition(new Vec3()), 1e-3f);
         Vec3 seen = view.multiply(new Vec3(), center);
         // After the view transform, center must lie on the negative z axis, meaning the view
         // looks down -z.
         assertTrue(Math.abs(seen.x) < 1e-3f && Math.abs(seen.y) < 1e-3f && seen.z < 0);
         // Rebuilding from the extracted rotation and the eye must reproduce the original view
         // matrix.
         assertTrue(Mat4x4.identity().lookAt(view.getLookAtRotation(new Quat()), eye).distance(view) < 1e-3f);
      }
      Mat4x4 projection = Mat4x4.identity().setPerspectiveProjection(60, 1.5f, 0.5f, 100f);
      // With near 0.5 and far 100, a point on the near plane lands at depth -1 after the divide by
      // w, and one on the far plane at +1.
      assertEquals(-1f, projection.multiplyDivW(new Vec3(), new Vec3(0, 0, -0.5f)).z, EPS);
      assertEquals(1f, projection.multiplyDivW(new Vec3(), new Vec3(0, 0, -100f)).z, EPS);
   }

   @Test
   public void quaternionsAgreeWithMatricesAndAngles() {
      for (int i = 0; i < 20; i++) {
         Quat q = randomRotation();
         Quat p = randomRotation();
         Mat4x4 qm = q.getMatrix(new Mat4x4());
         Vec3 v = new Vec3(r(), r(), r());
         assertNear(qm.transform(new Vec3(), v), q.rotate(new Vec3(), v), EPS);
         // Converting the matrix back must give q, up to sign.
         assertSameRotation(q, new Quat().setRotationMatrix(qm));
         // The quaternion product q*p must match the matrix product in the same order, qm times
         // pm.
         assertTrue(new Quat().multiply(q, p).getMatrix(new Mat4x4()).distance(product(qm, p.getMatrix(new Mat4x4()))) < EPS);

         Vec3 axis = new Vec3(r(), r(), r());
         float angle = r();
         // Both builders get the same axis, unnormalized, and must agree.
         assertTrue(Mat4x4.identity().setAxisAngle(axis, angle).distance(new Quat().setAxisAngle(axis, angle).getMatrix(new Mat4x4())) < EPS);

         // Scaling by 0.7 keeps each angle within [-1.4, 1.4), below pi/2, so the middle Euler
         // angle stays away from gimbal lock and extraction has one answer.
         float x = r() * 0.7f, y = r() * 0.7f, z = r() * 0.7f;
         Quat xyz = new Quat().setAnglesXYZ(x, y, z);
         assertTrue(Mat4x4.identity().setAnglesXYZ(x, y, z).distance(xyz.getMatrix(new Mat4x4())) < EPS);
         assertNear(new Vec3(x, y, z), xyz.getAnglesXYZ(new Vec3()), 1e-3f);
         assertNear(new Vec3(x, y, z), Mat4x4.identity().setAnglesZYX(x, y, z).getAnglesZYX(new Vec3()), 1e-3f);

         Vec3 from = new Vec3(r(), r(), r());
         Vec3 to = new Vec3(r(), r(), r());
         Vec3 turned = new Quat().setVectorRotation(from, to).rotate(new Vec3(), from);
         // from and to differ in length, so only the directions are compared.
         turned.normalize();
         to.normalize();
         assertNear(to, turned, 1e-3f);
      }
   }

   @Test
   public void interpolationOfNumbersRotationsAndTransforms() {
      assertEquals(2.5f, Interpolator.interpolate(1f, 4f, 0.5f), 0f);
      // 1 + 3 * 0.6 = 2.8 is expected as 3, so the int version does not truncate.
      assertEquals(3, Interpolator.interpolate(1, 4, 0.6f));
      Quat a = new Quat().setAxisAngle(Vec3.AXIS_Z, 0.2f);
      Quat b = new Quat().setAxisAngle(Vec3.AXIS_Z, 1.4f);
      // Halfway between 0.2 and 1.4 radians about Z is 0.8.
      assertSameRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, 0.8f), new Quat().slerp(a, b, 0.5f));
      // the shorter arc is taken when the quaternions lie in opposite hemispheres
      assertSameRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, 0.8f), new Quat().slerp(a, b.clone().scale(-1), 0.5f));

      Transform t0 = new Transform().setPosition(new Vec3(0, 0, 0)).setRotation(a);
      Transform t1 = new Transform().setPosition(new Vec3(2, 4, 6)).setRotation(b).setScale(new Vec3(3, 3, 3));
      Transform mid = new Transform().interpolate(t0, t1, 0.5f);
      assertNear(new Vec3(1, 2, 3), mid.getPosition(new Vec3()), EPS);
      assertSameRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, 0.8f), mid.getRotation(new Quat()));
      // t0 never sets a scale, yet the midpoint with scale 3 is 2, so its default scale counts as
      // 1: (1 + 3) / 2 = 2.
      assertNear(new Vec3(2, 2, 2), mid.getScale(new Vec3()), EPS);
   }

   @Test
   public void transformsComposeLikeTheirMatrices() throws IOException {
      for (int i = 0; i < 20; i++) {
         Transform a = new Transform().setPosition(new Vec3(r(), r(), r())).setRotation(randomRotation());
         Transform b = new Transform().setPosition(new Vec3(r(), r(), r())).setRotation(randomRotation())
               .setScale(new Vec3(0.5f + random.nextFloat(), 0.5f + random.nextFloat(), 2f)).setScaleRotate(randomRotation());
         // Odd trials set the inverse-axis flag on a, so both settings of that flag are composed.
         if (i % 2 == 1) {
            a.setInverseAxis(true);
         }
         Mat4x4 ma = a.getMatrix(new Mat4x4());
         Mat4x4 mb = b.getMatrix(new Mat4x4());
         Vec3 v = new Vec3(r(), r(), r());
         assertNear(mb.multiply(new Vec3(), v), b.multiply(new Vec3(), v), 1e-3f);
         // Composition is compared against multiply3x4, matching the affine 3x4 part of the
         // matrices.
         assertTrue(new Transform().multiply(a, b).getMatrix(new Mat4x4()).distance(new Mat4x4().multiply3x4(ma, mb)) < 2e-3f);
         assertTrue(new Transform().multiplyInverse(b, a).getMatrix(new Mat4x4())
               .distance(new Mat4x4().multiply3x4(mb, new Mat4x4().inverse(ma))) < 2e-3f);

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (IByteOutputStream out = IByteOutputStream.of(bytes, ByteOrder.LITTLE_ENDIAN)) {
            b.write(out);
         }
         assertEquals(b, Transform.read(IByteInputStream.of(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN)));
      }
   }

   @Test
   public void coloursConvertBetweenBytesPackedIntsAndFloats() {
      // The packed int holds alpha in the top byte, then red, green and blue, so 0x80FF4000 gives
      // r 255, g 64, b 0, a 128.
      Color4b packed = new Color4b().set(0x80FF4000);
      assertEquals("Color4b(255, 64, 0, 128)", packed.toString());
      // Each byte channel becomes a float by dividing by 255.
      Color4 c = packed.get(new Color4());
      assertEquals(1f, c.r, 0f);
      assertEquals(64 / 255f, c.g, 0f);
      assertEquals(128 / 255f, c.a, 0f);
      assertEquals(packed, new Color4b().set(c));
      // out of range channels are clamped
      assertEquals(new Color4b().set((byte) 255, (byte) 0, (byte) 128, (byte) 255), new Color4b().set(1.5f, -1f, 0.5f, 1f));
      Color4 mid = new Color4().interpolate(Color4.BLACK, new Color4(1f, 0.5f, 0f, 0f), 0.5f);
      // Black's alpha is 1 here, since (1 + 0) / 2 gives the expected 0.5.
      assertEquals(new Color4(0.5f, 0.25f, 0f, 0.5f), mid);
   }
}
