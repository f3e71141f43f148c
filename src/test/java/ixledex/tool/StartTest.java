package ixledex.tool;

import static org.junit.Assert.assertNotNull;

import ixledex.tool.editor.WorldEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

   @Test
   public void worldEditorStarts() {
      WorldEditorActivity activity = Robolectric.buildActivity(WorldEditorActivity.class).setup().get();
      assertNotNull(activity);
      assertNotNull(IxleDexApplication.get().getPluginScene());
   }
}
