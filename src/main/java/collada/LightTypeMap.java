package collada;

import com.ixledex.light.LightType;

// Ordinal table for switches over LightType.
public final class LightTypeMap {
   public static final int[] $SwitchMap$com$ixledex$light$LightType = new int[LightType.values().length];

   static {
      // Each entry is set on its own, so a missing enum constant leaves its slot at 0 instead of
      // failing.
      try {
         $SwitchMap$com$ixledex$light$LightType[LightType.Spot.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$ixledex$light$LightType[LightType.Positional.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$ixledex$light$LightType[LightType.Directional.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
