package collada;

import com.ixledex.light.LightAttenuationFunction;

/**
 * Maps attenuation function ordinals to switch case numbers. Any other function stays 0 and takes
 * the default branch.
 */
public final class LightAttenuationMap {
   public static final int[] $SwitchMap$com$ixledex$light$LightAttenuationFunction = new int[LightAttenuationFunction.values().length];

   static {
      try {
         $SwitchMap$com$ixledex$light$LightAttenuationFunction[LightAttenuationFunction.exponential.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$light$LightAttenuationFunction[LightAttenuationFunction.linear.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

   }
}
