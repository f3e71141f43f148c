/*
 * Pins down how ParserUtils and TagUtil turn text, and ParserUtils turns other objects, into
 * numbers, booleans and vectors, and which inputs they refuse.
 */
package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class ParserUtilsTest {
   @Test
   public void parsesNumbersAndTokensAsTheTagReadersGiveThem() {
      // Leading and trailing spaces or tabs are ignored, and parseFloat accepts exponent notation.
      assertEquals(-12, ParserUtils.parseInt(" -12 "));
      assertEquals(150f, ParserUtils.parseFloat("\t1.5e2 "), 0f);
      assertEquals(1L << 40, ParserUtils.parseLong(" 1099511627776"));
      // ";"-separated tokens after an optional "count:" prefix
      assertArrayEquals(new float[] {1f, 2.5f, -3f}, TagUtil.parseFloats("3:1; 2.5 ;-3"), 0f);
      assertArrayEquals(new int[] {4, 5}, TagUtil.parseInts("4;5"));
      assertEquals(new Vec3(1, 2, 3), TagUtil.parseVec3(" 1;2; 3"));
      // A token that is not a number makes parseVec3 return null instead of throwing.
      assertNull(TagUtil.parseVec3("1;x;3"));
      try {
         // parseInt does not truncate a decimal string; it throws NumberFormatException.
         ParserUtils.parseInt("1.0");
         fail();
      }
      catch (NumberFormatException expected) {
      }
   }

   @Test
   public void parsesBooleansAndConvertsObjects() {
      for (String t : new String[] {"true", " TRUE ", "yes", "on", "1"}) {
         assertTrue(t, ParserUtils.parseBool(t));
      }
      for (String f : new String[] {"false", "No", "off", "0 "}) {
         assertFalse(f, ParserUtils.parseBool(f));
      }
      try {
         // Any word outside the accepted true and false forms throws IllegalArgumentException
         // rather than defaulting to false.
         ParserUtils.parseBool("maybe");
         fail();
      }
      catch (IllegalArgumentException expected) {
      }
      // toInt drops the fraction for strings and floats (2.7 gives 2, 3.9 gives 3) and maps null
      // to null.
      assertEquals(Integer.valueOf(2), ParserUtils.toInt(" 2.7"));
      assertEquals(Integer.valueOf(3), ParserUtils.toInt(3.9f));
      assertEquals(Float.valueOf(0.5f), ParserUtils.toFloat("0.5"));
      assertEquals(Float.valueOf(2f), ParserUtils.toFloat(2));
      assertNull(ParserUtils.toInt(null));
   }
}
