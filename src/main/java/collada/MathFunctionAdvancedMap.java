/*
 * Builds a lookup from MathFunction ordinal to a small case number for six functions, mix as 1
 * through clamp as 6. Any other function reads 0.
 */
package collada;

import com.ixledex.material.graph.nodes.MathFunction;

public final class MathFunctionAdvancedMap {
   /**
    * The array is sized by values().length, so every ordinal is a valid index. Each assignment has
    * its own try, so a constant missing from the enum at run time is skipped instead of failing
    * class initialization.
    */
   public static final int[] MATH_FUNCTION_CASES = new int[MathFunction.values().length];

   static {
      try {
         MATH_FUNCTION_CASES[MathFunction.mix.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.smoothstep.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.faceforward.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.refract2.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.refract.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.clamp.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }

   }
}
