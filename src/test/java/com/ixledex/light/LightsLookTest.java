/*
 * Writes small JLF light files in native byte order and checks what JlfReader makes of them,
 * including which headers and counts it refuses. It also moves lights into view space through
 * Lights.updateToView and Light.updateToView, with and without a camera as reference. Last, it
 * round-trips the attenuation functions between distance and attenuation.
 */
package com.ixledex.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.bonzai.JlfReader;
import com.ixledex.util.ReaderSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Light sets read from JLF files, and lights following the view.
 */
public class LightsLookTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Writes one light record: an enabled byte, three colors, a four-float position or direction,
    * spot direction, cutoff, exponent and three attenuation factors, 85 bytes in all.
    */
   private static void putLight(ByteBuffer b, boolean enabled, float[] position, float cutoff) {
      b.put((byte) (enabled ? 1 : 0));
      b.putFloat(0.1f).putFloat(0.1f).putFloat(0.1f); // ambient
      b.putFloat(1f).putFloat(0.5f).putFloat(0f); // diffuse
      b.putFloat(1f).putFloat(1f).putFloat(1f); // specular
      for (float f : position)
         b.putFloat(f);
      b.putFloat(0f).putFloat(-1f).putFloat(0f); // spot direction
      b.putFloat(cutoff).putFloat(2f); // cutoff, exponent
      b.putFloat(1f).putFloat(0.5f).putFloat(0.25f); // attenuation
   }

   private Lights<Light> read(String header, int count) throws IOException {
      ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.nativeOrder());
      b.put(header.getBytes()).put((byte) 0);
      // Global ambient color, then the light count; the three records below are written whatever
      // count is given.
      b.putFloat(0.3f).putFloat(0.2f).putFloat(0.1f).putInt(count);
      // One light of each type: w = 0 gives directional, w = 1 with cutoff 180 positional (written
      // disabled), and cutoff 30 a spot.
      putLight(b, true, new float[] {0, 0, 1, 0}, 180);
      putLight(b, false, new float[] {1, 2, 3, 1}, 180);
      putLight(b, true, new float[] {1, 2, 3, 1}, 30);
      File f = new File(tmp.getRoot(), "l.jlf");
      Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
      return new JlfReader().read(new ReaderSettings(new Stream(f.getPath())));
   }

   @Test
   public void lightSetIsReadFromAJlfFile() throws IOException {
      Lights<Light> lights = read("JLF", 3);
      assertEquals(new Color3(0.3f, 0.2f, 0.1f), lights.getAmbientGlobal(new Color3()));
      assertEquals(3, lights.getNumLights());
      // There are three lights but only two active, because the second record is written disabled.
      assertEquals(2, lights.getNumActiveLights());
      assertEquals(LightType.Directional, lights.getLight(0).getLightType());
      assertEquals(LightType.Positional, lights.getLight(1).getLightType());
      Light spot = lights.getLight(2);
      assertEquals(LightType.Spot, spot.getLightType());
      assertTrue(spot.getLightType().isPositional());
      assertEquals(new Color3(1f, 0.5f, 0f), spot.getDiffuse());
      assertEquals(30f, spot.getSpotCutoff(), 0f);
      assertEquals(2f, spot.getSpotExponent(), 0f);
      assertEquals(0.25f, spot.getQuadraticAttenuation(), 0f);

      for (String bad : new String[] {"JMF", "JLF"})
         try {
            // A wrong magic and a negative count both fail with IOException.
            read(bad, bad.equals("JLF") ? -1 : 3);
            fail(bad);
         } catch (IOException expected) {
         }
   }

   private static float[] property(Light light, LightProperty property) {
      float[] v = new float[4];
      // getProperty hands the four components to the callback, which copies them out and returns
      // true.
      light.getProperty((p, a, b, c, d) -> {
         v[0] = a;
         v[1] = b;
         v[2] = c;
         v[3] = d;
         return true;
      }, property);
      return v;
   }

   @Test
   public void lightsFollowTheView() {
      View view = new View(null, null, null);
      // The modelview translates by 10 in x, so positions gain 10 in x and directions do not move.
      view.modelview.getMatrix().setIdentity().setTranslationWorld(new Vec3(10, 0, 0));
      Lights<Light> lights = Lights.create(2);
      Light point = lights.getLight(1);
      point.setPositionOrDirection(new com.ixledex.math.Vec4(1, 2, 3, 1));
      lights.updateToView(view);
      // (1,2,3,1) becomes (11,2,3,1); light 0, never set, keeps the direction (0,0,1,0) because w
      // = 0 cancels the translation.
      assertArrayEquals(new float[] {11, 2, 3, 1}, property(point, LightProperty.positionOrDirectionMv), 1e-5f);
      assertArrayEquals(new float[] {0, 0, 1, 0}, property(lights.getLight(0), LightProperty.positionOrDirectionMv), 1e-5f);

      // a light set relative to the camera is where it is in view space
      point.setRelTo((ICamera) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ICamera.class},
            (p, m, a) -> null));
      point.updateToView(view);
      assertArrayEquals(new float[] {1, 2, 3, 1}, property(point, LightProperty.positionOrDirectionMv), 1e-5f);
      // The stored position is taken as view space, so its world position comes through the
      // inverse: 1 - 10 = -9 in x.
      assertArrayEquals(new float[] {-9, 2, 3, 1}, property(point, LightProperty.positionOrDirection), 1e-5f);
   }

   @Test
   public void attenuationDistanceIsTheInverseOfTheAttenuation() {
      float[] linear = {0.1f, 0, 0};
      float[] inverse = {1f, 0.5f, 0.25f};
      for (float d : new float[] {0.5f, 2f, 7f}) {
         assertEquals(d, LightAttenuationFunction.linear.getDistanceAtAttenuation(
               LightAttenuationFunction.linear.getAttenuationAt(d, linear), linear), 1e-4f);
         assertEquals(d, LightAttenuationFunction.exponential.getDistanceAtAttenuation(
               LightAttenuationFunction.exponential.getAttenuationAt(d, inverse), inverse), 1e-4f);
      }
      // 0.5 agrees with 1 / (1 + 0·2 + 0.25·2²) = 1 / 2.
      assertEquals(0.5f, LightAttenuationFunction.exponential.getAttenuationAt(2f, new float[] {1, 0, 0.25f}), 0f);
      // With only the constant factor the attenuation stays at 1, so no finite distance reaches
      // 0.5.
      assertEquals(Float.POSITIVE_INFINITY,
            LightAttenuationFunction.exponential.getDistanceAtAttenuation(0.5f, new float[] {1, 0, 0}), 0f);
   }
}
