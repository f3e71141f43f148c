/*
 * Checks that each Log call reaches an attached LogOutputStream as exactly one onLog holding the
 * whole text, multi-line stack traces included.
 */
package com.ixledex.io.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LogOutputTest {
   @After
   public void detach() {
      // The output is global, so it goes back to System.out after the test.
      Log.attachOutput(System.out);
   }

   @Test
   public void eachMessageReachesTheAttachedOutputOnce() {
      List<String> received = new ArrayList<>();
      Log.attachOutput(new LogOutputStream() {
         @Override
         public void onLog() {
            // getAndClearLog empties the buffer, so each entry holds only the latest message.
            received.add(getAndClearLog());
         }
      });

      Log.printf("Cache: %s not found\n", "a.png");
      Log.print("\u00e9t\u00e9");
      Log.printStack(new IllegalStateException("boom"), "failed:");

      assertEquals(3, received.size());
      assertEquals("Cache: a.png not found\n", received.get(0));
      assertEquals("\u00e9t\u00e9", received.get(1));
      assertTrue(received.get(2).startsWith("failed:"));
      assertTrue(received.get(2).contains("java.lang.IllegalStateException: boom"));
   }
}
