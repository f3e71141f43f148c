/*
 * Single-entry table: only MathFunction.length maps to case 1, and every other ordinal stays 0.
 */
package collada;

import com.ixledex.material.graph.nodes.MathFunction;

public final class MathFunctionLengthMap {
   public static final int[] MATH_FUNCTION_CASES = new int[MathFunction.values().length];

   static {
      try {
         MATH_FUNCTION_CASES[MathFunction.length.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
   }
}
