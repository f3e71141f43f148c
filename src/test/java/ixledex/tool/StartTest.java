/*
 * Starts the application under Robolectric and drives it as a device would, both for its own start
 * tests and as helpers for other tests. The helpers do by hand what GLSurfaceView's GL thread
 * does: create and size the surface on the shared scene target, then draw frames, running the main
 * looper's queue after each one. Touches and keys go through the target's event receiver with a
 * frame after each step, so an activity must be set up and drawing begun before any input. Polling
 * gives up after 30 s. Reflection reads private state that the tests have no other way to observe:
 * the browser's listing task and the UI's open dialogs. Logged stack traces are collected from the
 * IxleDex log tag.
 */
package ixledex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.tool.editor.WorldEditorActivity;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.settings.Settings;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.viewer.ModelViewerActivity;
import ixledex.viewer.ViewerModule;

import com.ixledex.io.Stream;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.threading.Task.TaskState;
import com.ixledex.ui.Theme;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

   // ---- helpers for the tests that run the started tool ----

   /** Starts the application's launcher activity and waits until the tool's init task is done. */
   public static PluginTool startedTool() {
      // setup() runs the activity's lifecycle up to resumed; the tool comes from the application's
      // plugin scene, not from the activity.
      Robolectric.buildActivity(WorldEditorActivity.class).setup();
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      // A failed init also ends the wait, so callers check isInitialized to tell the two apart.
      waitFor(() -> tool.getInitTask().getState() == TaskState.Ready || tool.getInitTask().getState() == TaskState.Failed);
      return tool;
   }

   /** ModelViewerActivity started through its launcher entry, as the device's launcher does. */
   public static ModelViewerActivity startedModelViewer() {
      return modelViewerEntry().setup().get();
   }

   /** ModelViewerActivity from its launcher entry, before its lifecycle runs. */
   public static ActivityController<ModelViewerActivity> modelViewerEntry() {
      // Looks the activity up among the manifest's MAIN/LAUNCHER entries and sends an explicit
      // intent for it. An activity that is missing from the launcher fails the test here instead
      // of starting unnoticed.
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      for (ResolveInfo entry : IxleDexApplication.get().getPackageManager().queryIntentActivities(main, 0)) {
         if (entry.activityInfo.name.equals(ModelViewerActivity.class.getName())) {
            main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            return Robolectric.buildActivity(ModelViewerActivity.class, main);
         }
      }
      throw new AssertionError("ModelViewerActivity has no launcher entry");
   }

   // ---- the GL thread's part: surface and frames; input as the surface view hands it on ----

   /** The screen size that the start gives the surface. */
   public static final int WIDTH = 1280, HEIGHT = 800;

   public static SceneTarget_android sceneTarget() {
      // The application's single scene target: the renderer whose callbacks these helpers call and
      // the receiver of touch and key input.
      return IxleDexApplication.get().getSceneTarget();
   }

   /** The launcher activity started, drawing frames (see startDrawing). */
   public static PluginTool drawingTool() {
      Robolectric.buildActivity(WorldEditorActivity.class).setup();
      return startDrawing();
   }

   /**
    * What GLSurfaceView's GL thread does once an activity has set the surface up: the surface is
    * created, then sized WIDTH x HEIGHT, then frames are drawn until the tool's init task is done,
    * and one more, in which the UI takes the surface's input.
    */
   public static PluginTool startDrawing() {
      // No GL objects are passed; creation must come before sizing, as on a device.
      sceneTarget().onSurfaceCreated(null, null);
      sceneTarget().onSurfaceChanged(null, WIDTH, HEIGHT);
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      drawUntil(() -> tool.getInitTask().getState() == TaskState.Ready || tool.getInitTask().getState() == TaskState.Failed);
      drawFrames(1);
      return tool;
   }

   /** Draws n frames as the GL thread does; the main thread's queue runs after each. */
   public static void drawFrames(int n) {
      for (int i = 0; i < n; i++) {
         sceneTarget().onDrawFrame(null);
         // Runs whatever the frame posted to the main thread, so its effects are visible before
         // the next frame or check.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   /** Draws frames until the condition holds (timed out as waitFor). */
   public static void drawUntil(BooleanSupplier condition) {
      // Each poll draws one frame before asking, so the condition is checked right after a frame;
      // the limit is the same 1200 polls as waitFor.
      waitFor(() -> {
         drawFrames(1);
         return condition.getAsBoolean();
      });
   }

   /**
    * A tap at the widget's centre: touch down, a frame, touch up, a frame; then the time of a
    * double tap passes, so that the next tap is one of its own. A touch on the very spot of the
    * last one sends the UI no move (AndroidEvents.onTouch), so a widget that has come up there since
    * (a new dialog's button) is not under the pointer and misses the tap.
    */
   public static void tap(Widget widget) {
      tap(widget, 0, 0);
   }

   /** As {@link #tap(Widget)}, dx, dy pixels (y up) off the widget's centre. */
   public static void tap(Widget widget, int dx, int dy) {
      // a frame first, so that a panel laid out again on its next update stands where it is drawn
      drawFrames(1);
      // The horizontal centre plus dx; a widget at x 100 with width 40 and dx 0 is tapped at 120.
      int x = widget.getLocationXOnScreen() + widget.getWidthOnScreen() / 2 + dx;
      // UI y counts up from the bottom, touch y down from the top
      int y = sceneTarget().getAppSize().height - (widget.getLocationYOnScreen() + widget.getHeightOnScreen() / 2 + dy);
      for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
         long time = SystemClock.uptimeMillis();
         MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
         sceneTarget().getEvents().onTouch(sceneTarget().getGLSurface(), event);
         event.recycle();
         drawFrames(1);
      }
      // Moves the looper clock on by the double-click delay without sleeping, so the next tap is
      // not read as the second half of a double tap.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MouseEvent.DOUBLE_CLICK_DELAY));
   }

   /**
    * A finger dragged by dx, dy from the point x, y (UI coordinates, y up): down, eight moves and
    * up, a frame after each.
    */
   public static void drag(int x, int y, int dx, int dy) {
      int height = sceneTarget().getAppSize().height;
      // Step 0 is the down, steps 1 to 8 the moves and step 9 the up at the full offset, since
      // min(i, 8) keeps the last point. With dx 80 each move goes 10 px; the division truncates,
      // so a dx of 5 first moves at step 2.
      for (int i = 0; i <= 9; i++) {
         int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 9 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
         int step = Math.min(i, 8);
         long time = SystemClock.uptimeMillis();
         // Same flip from UI y, counted up, to touch y, counted down, as in tap.
         MotionEvent event = MotionEvent.obtain(time, time, action, x + dx * step / 8, height - (y + dy * step / 8), 0);
         sceneTarget().getEvents().onTouch(sceneTarget().getGLSurface(), event);
         event.recycle();
         drawFrames(1);
      }
   }

   /** A key pressed and released on the surface view, a frame after each. */
   public static void key(int keyCode) {
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
         // Each press and release is a new KeyEvent with only action and key code.
         sceneTarget().getEvents().onKey(sceneTarget().getGLSurface(), keyCode, new KeyEvent(action, keyCode));
         drawFrames(1);
      }
   }

   /** Waits until the condition holds, asking it every 25 ms for up to 30 s. */
   public static void waitFor(BooleanSupplier condition) {
      // A condition that already holds returns at once without sleeping; otherwise 1200 polls 25
      // ms apart give the 30 s limit.
      boolean done = condition.getAsBoolean();
      for (int i = 0; i < 1200 && !done; i++) {
         try {
            Thread.sleep(25);
         } catch (InterruptedException e) {
            // An interrupt during the wait fails the test instead of being swallowed.
            throw new AssertionError(e);
         }
         done = condition.getAsBoolean();
      }
      assertTrue("timed out", done);
   }

   /**
    * Whether the file browser has listed its folder and no listing runs: a listing empties the
    * list first, and it runs again when the folder or the filters change meanwhile.
    */
   public static boolean listed(FileBrowserComponent browser) {
      try {
         // Reads the private task field by name; a renamed field fails here with an
         // AssertionError.
         Field field = FileBrowserComponent.class.getDeclaredField("updateFileTask");
         field.setAccessible(true);
         return !((com.ixledex.threading.Task<?>) field.get(browser)).isComputing();
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * The exceptions (and their causes) whose stack traces the engine has logged so far, through the
    * application's log output; one line each.
    */
   public static String loggedStackTraces() {
      StringBuilder sb = new StringBuilder();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IxleDex")) {
         // Only messages holding a stack frame line count. Of those, lines starting with a tab are
         // dropped, leaving the exception line and its cause lines; a message whose first line is
         // "java.io.IOException: x" followed by "\tat" lines gives just that first line.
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

   /** The dialog on top, or null when no dialog is open. */
   public static Widget topDialog(PluginTool tool) {
      List<?> open;
      try {
         // The UI's private dialog list is read directly; its last element is the one on top.
         Field dialogs = com.ixledex.ui.UI.class.getDeclaredField("dialogs");
         dialogs.setAccessible(true);
         open = (List<?>) dialogs.get(tool.getUI());
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
      return open.isEmpty() ? null : (Widget) open.get(open.size() - 1);
   }

   /** Texts of the labels in the dialog on top, or "" when no dialog is open. */
   public static String topDialogText(PluginTool tool) {
      Widget dialog = topDialog(tool);
      StringBuilder sb = new StringBuilder();
      if (dialog != null) {
         dialog.traverse(w -> {
            // Only labels visible through all their parents count, each wrapped in brackets.
            // DEEP_TRAVERSAL goes on into every child, so nested labels are included.
            if (w instanceof Label && w.isVisibleHerited()) {
               sb.append('[').append(((Label) w).getText()).append(']');
            }
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
         });
      }
      return sb.toString();
   }

   // ---- start ----

   /** No answers kept from an earlier run (a "never again" on the quit dialog). */
   @BeforeClass
   public static void noKeptSettings() {
      // A settings file left over from an earlier run could hold a "never again" answer that skips
      // the quit dialog the tests expect.
      Settings.DEFAULT_FILE.delete();
   }

   @Test
   public void worldEditorStarts() {
      // The activity is set up before startDrawing, as the GL thread only makes the surface once
      // an activity has set up its view.
      WorldEditorActivity activity = Robolectric.buildActivity(WorldEditorActivity.class).setup().get();
      PluginTool tool = startDrawing();
      drawFrames(5);

      // the init task ended without an exception, with the world editor open
      assertTrue(tool.isInitialized());
      assertTrue(tool.getCurrentModule() instanceof WorldEditorModule);
      assertEquals(3, tool.getConfigurations().size());

      // theme and layouts come from the assets, through the application's stream fallback
      Theme theme = tool.getUI().getTheme();
      assertNotNull(theme.getStyle("label-default"));
      assertNotNull(theme.getSprite("button"));
      // The font loads in the background, so the test polls for it.
      waitFor(() -> theme.getFontIfLoaded("default") != null);
      // the console starts hidden (F12 shows it, Escape hides it)
      assertFalse(tool.getPluginUi().isConsoleVisible());
      assertNotNull(tool.getCurrentModule().getContents());
      assertNotNull(tool.getHud().getFileBrowserComponent().getContents());
      assertEquals("", loggedStackTraces());
      // the device speaks English, which has its texts: nobody is asked for a translation
      assertEquals("", topDialogText(tool));

      // Back at the root asks whether to quit; a tap on "no" keeps the world editor going
      key(KeyEvent.KEYCODE_BACK);
      // Back is handled in a frame and the dialog shows in a later one, so frames are drawn until
      // it appears.
      drawUntil(() -> topDialog(tool) != null);
      Widget no = topDialog(tool).find("messagebox-no");
      // The button must be drawn, enabled and fully inside the window's height, or the tap would
      // miss it.
      assertTrue(no.isRenderingAndEnabled() && no.getLocationYOnScreen() >= 0 && no.getLocationYOnScreen() + no.getHeightOnScreen() <= HEIGHT);
      tap(no);
      assertNull(topDialog(tool));
      drawFrames(2);
      assertTrue(tool.getCurrentModule() instanceof WorldEditorModule);
      assertEquals("", loggedStackTraces());

      try {
         // Initializing a second time throws IllegalStateException, as does registering a module
         // after initialization.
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

      // Back again and "yes": the tool quits and the activity that shows it finishes
      key(KeyEvent.KEYCODE_BACK);
      drawUntil(() -> topDialog(tool) != null);
      tap(topDialog(tool).find("messagebox-yes"));
      // Quitting finishes the activity in a later frame, so frames are drawn until it is
      // finishing.
      drawUntil(activity::isFinishing);
      assertEquals("", loggedStackTraces());
      // Quitting writes the settings file; delete() returning true proves it was written and also
      // clears it for the next test.
      assertTrue(Settings.DEFAULT_FILE.delete());
   }

   @Test
   public void modelViewerActivityOpensItsSampleInTheViewer() throws Exception {
      // the application has begun to start the tool with the world editor; the viewer activity
      // comes at once, as on a device, while the tool's init task still runs
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      // An empty file at the path the viewer opens, so loading it fails with a known error.
      File sample = new File(Environment.getExternalStorageDirectory(), "3d/female-rogue/female-rogue.jmf");
      assertTrue(sample.getParentFile().mkdirs());
      assertTrue(sample.createNewFile());

      assertNotNull(startedModelViewer());
      // the viewer opens over the world editor; the empty sample is read and refused, and the
      // viewer keeps no model
      waitFor(() -> topDialogText(tool).contains("failToLoad") && tool.isInitialized());
      ViewerModule viewer = tool.getCurrentModule();
      assertTrue(tool.getPreviousModule() instanceof WorldEditorModule);
      assertNull(viewer.getModel());
      String traces = loggedStackTraces();
      // Exactly one line may be logged: the IOException for the bad header, ending in the only
      // newline.
      assertTrue(traces, traces.startsWith("java.io.IOException: Invalid header") && traces.indexOf('\n') == traces.length() - 1);

      // frames drawn with the viewer current; a tap on "ok" closes its dialog
      startDrawing();
      tap(topDialog(tool).find("messagebox-yes"));
      assertNull(topDialog(tool));
      drawFrames(2);
      assertSame(viewer, tool.getCurrentModule());

      // Back closes the viewer from inside a frame: the world editor below is current again, and
      // frames go on
      key(KeyEvent.KEYCODE_BACK);
      // key() draws a frame after each step, so the viewer is closed by the time it returns.
      assertTrue(tool.getCurrentModule() instanceof WorldEditorModule);
      assertNull(tool.getPreviousModule());
      drawFrames(2);
      // Closing the viewer writes its own settings file, which is removed so later tests start
      // without it.
      assertTrue(ixledex.viewer.Settings.settingsFile.delete());
   }

   @Test
   public void worldEditorViewTakesTheWindowAndIsDrawn() {
      PluginTool tool = drawingTool();
      EditorPanel editor = ((WorldEditorModule) tool.getCurrentModule()).getEditor().getContents();
      Panel3D view = editor.find("editor-editorview");
      // without a project the side panels are hidden: the 3D view takes the window, and each
      // frame draws it
      assertTrue(view.getWidthOnScreen() > WIDTH * 9 / 10 && view.getHeightOnScreen() > HEIGHT * 9 / 10);
      ISceneViewRenderable editorRendering = view.getRenderable();
      int[] drawn = new int[1];
      // Wraps the view's renderable to count calls while still drawing the scene, so two frames
      // must give exactly two renders.
      view.setRenderable((gl, sceneView) -> {
         drawn[0]++;
         editorRendering.render(gl, sceneView);
      });
      drawFrames(2);
      assertEquals(2, drawn[0]);
   }

   @Test
   public void theTwoLauncherEntriesComeToTheFrontOneAfterTheOther() throws Exception {
      // the viewer's sample, a model written as jmf
      File sample = new File(Environment.getExternalStorageDirectory(), "3d/female-rogue/female-rogue.jmf");
      assertTrue(sample.getParentFile().mkdirs());
      File obj = new File(sample.getParentFile(), "tri.obj");
      // A single triangle in OBJ, loaded synchronously and written as jmf to the sample path, so
      // the viewer has a real model to open.
      Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      ModelReaderSettings read = new ModelReaderSettings();
      read.stream = new Stream(obj.getPath());
      ModelWriterSettings write = new ModelWriterSettings();
      write.stream = new Stream(sample.getPath());
      new JmfWriter().write(AssetManager.create(false).loadModelSync(read), write);

      // the viewer's entry first: its window takes the application's one surface, and the viewer
      // opens its sample over the world editor
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      BooleanSupplier viewerShown = () -> tool.getCurrentModule() instanceof ViewerModule && ((ViewerModule) tool.getCurrentModule()).getModel() != null
            && tool.getPreviousModule() instanceof WorldEditorModule;
      BooleanSupplier editorShown = () -> tool.getCurrentModule() instanceof WorldEditorModule && tool.getPreviousModule() == null;
      // The viewer's entry comes first; its activity owns the surface when drawing starts.
      ActivityController<ModelViewerActivity> viewer = modelViewerEntry().setup();
      startDrawing();
      drawUntil(viewerShown);

      // the user goes to the launcher and starts the world editor's entry, then the viewer's, then
      // the world editor's again: the surface goes to the window of the one at the front (its GL
      // thread makes the surface there anew), which shows its module and draws
      viewer.pause();
      ActivityController<WorldEditorActivity> editor = Robolectric.buildActivity(WorldEditorActivity.class).setup();
      viewer.stop();
      assertSame(editor.get().getWindow().getDecorView(), sceneTarget().getGLSurface().getRootView());
      startDrawing();
      drawUntil(editorShown);
      for (int i = 0; i < 2; i++) {
         // On the first pass the editor goes back and the viewer comes front; on the second it is
         // the other way round.
         ActivityController<?> back = i == 0 ? editor : viewer, front = i == 0 ? viewer : editor;
         back.pause();
         // A stopped activity comes back through restart() and then resume().
         front.restart().resume();
         back.stop();
         assertSame(front.get().getWindow().getDecorView(), sceneTarget().getGLSurface().getRootView());
         // The surface is made anew in the front window, so drawing starts again from creation and
         // sizing.
         startDrawing();
         drawUntil(i == 0 ? viewerShown : editorShown);
      }
      drawFrames(2);
      assertTrue(editorShown.getAsBoolean());
      assertEquals("", loggedStackTraces());
      assertTrue(ixledex.viewer.Settings.settingsFile.delete());
   }
}
