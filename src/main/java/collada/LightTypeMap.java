/*
 * Fills a per-ordinal table with Spot 1, Positional 2 and Directional 3; other constants, and any
 * absent at run time (the caught NoSuchFieldError), stay 0.
 */
package collada;

import com.ixledex.light.LightType;

// Ordinal table for switches over LightType.
public final class LightTypeMap {
   public static final int[] LIGHT_TYPE_CASES = new int[LightType.values().length];

   static {
      try {
         LIGHT_TYPE_CASES[LightType.Spot.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         LIGHT_TYPE_CASES[LightType.Positional.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         LIGHT_TYPE_CASES[LightType.Directional.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
