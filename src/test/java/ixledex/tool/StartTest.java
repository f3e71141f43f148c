package ixledex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.editor.WorldEditorActivity;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.viewer.ModelViewerActivity;
import ixledex.viewer.ViewerModule;

import com.ixledex.threading.Task.TaskState;
import com.ixledex.ui.Theme;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

   // ---- helpers for the tests that run the started tool ----

   /** Starts the application's launcher activity and waits until the tool's init task is done. */
   public static PluginTool startedTool() {
      Robolectric.buildActivity(WorldEditorActivity.class).setup();
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      waitFor(() -> tool.getInitTask().getState() == TaskState.Ready || tool.getInitTask().getState() == TaskState.Failed);
      return tool;
   }

   public static void waitFor(BooleanSupplier condition) {
      for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
         try {
            Thread.sleep(25);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
      assertTrue("timed out", condition.getAsBoolean());
   }

   /**
    * The exceptions (and their causes) whose stack traces the engine has logged so far, through the
    * application's log output; one line each.
    */
   public static String loggedStackTraces() {
      StringBuilder sb = new StringBuilder();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IxleDex")) {
         if (item.msg.contains("\tat ")) {
            for (String line : item.msg.split("\n")) {
               if (!line.isBlank() && !line.startsWith("\t")) {
                  sb.append(line).append('\n');
               }
            }
         }
      }
      return sb.toString();
   }

   /** Texts of the labels in the dialog on top, or "" when no dialog is open. */
   public static String topDialogText(PluginTool tool) {
      List<?> open;
      try {
         Field dialogs = com.ixledex.ui.UI.class.getDeclaredField("dialogs");
         dialogs.setAccessible(true);
         open = (List<?>) dialogs.get(tool.getUI());
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
      StringBuilder sb = new StringBuilder();
      if (!open.isEmpty()) {
         ((Widget) open.get(open.size() - 1)).traverse(w -> {
            if (w instanceof Label && w.isVisibleHerited()) {
               sb.append('[').append(((Label) w).getText()).append(']');
            }
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
         });
      }
      return sb.toString();
   }

   // ---- start ----

   @Test
   public void worldEditorStarts() {
      PluginTool tool = startedTool();

      // the init task ended without an exception, with the world editor open
      assertTrue(tool.isInitialized());
      assertTrue(tool.getCurrentModule() instanceof WorldEditorModule);
      assertEquals(3, tool.getConfigurations().size());

      // theme and layouts come from the assets, through the application's stream fallback
      Theme theme = tool.getUI().getTheme();
      assertNotNull(theme.getStyle("label-default"));
      assertNotNull(theme.getSprite("button"));
      waitFor(() -> theme.getFontIfLoaded("default") != null);
      // the console starts hidden (F12 shows it, Escape hides it)
      assertFalse(tool.getPluginUi().isConsoleVisible());
      assertNotNull(tool.getCurrentModule().getContents());
      assertNotNull(tool.getHud().getFileBrowserComponent().getContents());
      assertEquals("", loggedStackTraces());
      // the device speaks English, which has its texts: nobody is asked for a translation
      assertEquals("", topDialogText(tool));

      try {
         tool.doInitialize(WorldEditorModule.class, null);
         fail();
      } catch (IllegalStateException e) {
         // once only
      }
      try {
         tool.registerModule(ViewerModule.class);
         fail();
      } catch (IllegalStateException e) {
         // once only
      }
   }

   @Test
   public void modelViewerActivityOpensItsSampleInTheViewer() throws Exception {
      // the application has started the tool with the world editor; the viewer activity comes later
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      waitFor(tool::isInitialized);
      File sample = new File(Environment.getExternalStorageDirectory(), "3d/female-rogue/female-rogue.jmf");
      assertTrue(sample.getParentFile().mkdirs());
      assertTrue(sample.createNewFile());

      assertNotNull(Robolectric.buildActivity(ModelViewerActivity.class).setup().get());
      waitFor(() -> tool.getCurrentModule() instanceof ViewerModule && tool.isInitialized());
      ViewerModule viewer = tool.getCurrentModule();
      assertTrue(tool.getPreviousModule() instanceof WorldEditorModule);
      // the empty sample is read and refused; the viewer keeps no model
      waitFor(() -> topDialogText(tool).contains("failToLoad"));
      assertNull(viewer.getModel());
      String traces = loggedStackTraces();
      assertTrue(traces, traces.startsWith("java.io.IOException: Invalid header") && traces.indexOf('\n') == traces.length() - 1);
   }
}
