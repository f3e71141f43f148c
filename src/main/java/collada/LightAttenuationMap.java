/*
 * Maps each LightAttenuationFunction ordinal to a case number, exponential to 1 and linear to 2.
 * Every other constant keeps the array default of 0.
 */
package collada;

import com.ixledex.light.LightAttenuationFunction;

public final class LightAttenuationMap {
   public static final int[] ATTENUATION_FUNCTION_CASES = new int[LightAttenuationFunction.values().length];

   static {
      try {
         ATTENUATION_FUNCTION_CASES[LightAttenuationFunction.exponential.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         ATTENUATION_FUNCTION_CASES[LightAttenuationFunction.linear.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

   }
}
