/*
 * Gives fourteen MathFunction constants, pow through cross, the case numbers 1 to 14 by ordinal.
 * The advanced and length tables reuse the same numbers for other functions, so a value has
 * meaning only within its own table.
 */
package collada;

import com.ixledex.material.graph.nodes.MathFunction;

public final class MathFunctionBasicMap {
   /**
    * Constants not listed here, such as length or mix, stay 0. Sizing by values().length keeps
    * every ordinal a valid index.
    */
   public static final int[] MATH_FUNCTION_CASES = new int[MathFunction.values().length];

   static {
      // Each entry is guarded on its own. If the enum lacks this constant when the class loads,
      // the caught NoSuchFieldError leaves that slot at 0 and the later entries are still filled.
      try {
         MATH_FUNCTION_CASES[MathFunction.pow.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.step.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.reflect.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.add.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.subtract.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.multiply.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.divide.ordinal()] = 7;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.atan.ordinal()] = 8;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.mod.ordinal()] = 9;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.min.ordinal()] = 10;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.max.ordinal()] = 11;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.distance.ordinal()] = 12;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.dot.ordinal()] = 13;
      } catch (NoSuchFieldError e) {
      }

      try {
         MATH_FUNCTION_CASES[MathFunction.cross.ordinal()] = 14;
      } catch (NoSuchFieldError e) {
      }

   }
}
