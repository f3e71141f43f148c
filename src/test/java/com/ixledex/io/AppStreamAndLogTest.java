/*
 * Runs under Robolectric to check the app's startup wiring: a Stream opened on an asset path reads
 * the packaged asset, and Log output reaches the Android log under the tag IxleDex.
 */
package com.ixledex.io;

import static org.junit.Assert.assertTrue;

import com.ixledex.io.log.Log;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What the Android application sets up when it starts: engine streams fall back to the app's
 * assets, and the engine log reaches the Android log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStreamAndLogTest {
   @After
   public void resetGlobals() {
      // Both settings are static, so they are reset after each test to keep the app wiring out of
      // other tests.
      Stream.setCacheStreamCallback(null);
      Log.attachOutput(System.out);
   }

   @Test
   public void engineStreamsReadTheAppAssets() throws IOException {
      // the asset is packed in the app, not on the class path or in the file system
      String text = Stream.streamToString(new Stream("/com/ixledex/gamekit/component/shadow.pipeline.json"));
      assertTrue(text.contains("\"pipeline\""));
   }

   @Test
   public void engineLogReachesAndroidLog() {
      Log.println("engine says hi");
      assertTrue(ShadowLog.getLogsForTag("IxleDex").stream().anyMatch(item -> item.msg.contains("engine says hi")));
   }
}
