package collada;

import com.ixledex.material.graph.nodes.MathFunction;

/**
 * Maps the three-argument MathFunction constants to switch case numbers 1 to 6. Entries not listed
 * stay 0 and reach the default branch.
 */
public final class MathFunctionAdvancedMap {
   public static final int[] $SwitchMap$com$ixledex$material$graph$nodes$MathFunction = new int[MathFunction.values().length];

   static {
      try {
         $SwitchMap$com$ixledex$material$graph$nodes$MathFunction[MathFunction.mix.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$material$graph$nodes$MathFunction[MathFunction.smoothstep.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$material$graph$nodes$MathFunction[MathFunction.faceforward.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$material$graph$nodes$MathFunction[MathFunction.refract2.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$material$graph$nodes$MathFunction[MathFunction.refract.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$ixledex$material$graph$nodes$MathFunction[MathFunction.clamp.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }

   }
}
