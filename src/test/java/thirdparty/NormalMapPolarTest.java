/*
 * Checks two helpers by their output: NormalMapGenerator.convertToDot3, which turns a one-channel
 * 4x4 height map into a three-channel normal map, and PolarDecomposition.decomp_affine, which
 * splits a matrix into a Transform. heights builds each map from a lambda, and channel reads one
 * byte of the result. Each decomposition is checked by rebuilding its matrix and comparing it with
 * the one it came from.
 */
package thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

import org.junit.Test;

public class NormalMapPolarTest {
   /** A grey height map of 4x4 texels whose height is given per texel. */
   private interface Height {
      int at(int x, int y);
   }

   /**
    * Texels go row by row at index y * 4 + x; heights above 127 would wrap to negative bytes, and
    * the ramps here peak at 3 * 40 = 120.
    */
   private static ITexture heights(Height h) {
      byte[] pixels = new byte[16];
      for (int y = 0; y < 4; y++) {
         for (int x = 0; x < 4; x++) {
            pixels[y * 4 + x] = (byte) h.at(x, y);
         }
      }
      return new TextureByte(1, 4, 4, 1, pixels);
   }

   private static int channel(ITexture normals, int c, int x, int y) {
      // The & 0xff turns the signed byte back into 0..255, so a stored 128 reads as 128 rather
      // than -128.
      return ((TextureByte) normals).getChannel(0, 0, c, x, y, 0) & 0xff;
   }

   @Test
   public void normalsLeanAwayFromRisingHeights() {
      ITexture flat = NormalMapGenerator.convertToDot3(heights((x, y) -> 100), 0, false);
      assertEquals(3, flat.getNumChannels());
      for (int c = 0; c < 3; c++) {
         // A flat map gives the straight-up normal: red and green at the midpoint 128, and blue at
         // 255.
         assertEquals(c == 2 ? 255 : 128, channel(flat, c, 2, 1));
      }

      // rising along x (away from the wrapped edge): red below the middle, green in the middle
      ITexture rampX = NormalMapGenerator.convertToDot3(heights((x, y) -> x * 40), 0, false);
      assertTrue(channel(rampX, 0, 1, 1) < 128);
      assertEquals(128, channel(rampX, 1, 1, 1));

      // rising along y: green moves, and invertY turns it the other way
      Height rampY = (x, y) -> y * 40;
      int green = channel(NormalMapGenerator.convertToDot3(heights(rampY), 0, false), 1, 1, 1);
      int inverted = channel(NormalMapGenerator.convertToDot3(heights(rampY), 0, true), 1, 1, 1);
      assertTrue(green < 128 && inverted > 128);
      // Green mirrored about 127.5 sums to 255, give or take 1 for rounding; for example, green
      // 100 would pair with 155.
      assertEquals(255, green + inverted, 1);
   }

   @Test
   public void polarDecompositionRebuildsScaledMirroredMatrices() {
      Transform source = new Transform().setPosition(new Vec3(1, -2, 3))
            .setRotation(new Quat().setAxisAngle(new Vec3(1, 2, 3), 0.7f))
            .setScale(new Vec3(0.5f, 2f, 3f)).setScaleRotate(new Quat().setAxisAngle(Vec3.AXIS_X, 0.3f));
      for (boolean mirrored : new boolean[] {false, true}) {
         source.setInverseAxis(mirrored);
         Mat4x4 matrix = source.getMatrix(new Mat4x4());
         Transform result = new Transform();
         PolarDecomposition.decomp_affine(matrix, result);
         // The rebuilt matrix must match within 1e-4, and the mirror flag must come back as it was
         // set.
         assertTrue(result.getMatrix(new Mat4x4()).distance(matrix) < 1e-4f);
         assertEquals(mirrored, result.isInverseAxis());
      }
      Transform rigid = new Transform();
      // A pure rotation has no scale or mirror, so the flag stays false and the match must be
      // tighter, within 1e-5.
      PolarDecomposition.decomp_affine(new Mat4x4().setIdentity().setRotationZ(0.5f), rigid);
      assertFalse(rigid.isInverseAxis());
      assertTrue(rigid.getMatrix(new Mat4x4()).distance(new Mat4x4().setIdentity().setRotationZ(0.5f)) < 1e-5f);
   }
}
