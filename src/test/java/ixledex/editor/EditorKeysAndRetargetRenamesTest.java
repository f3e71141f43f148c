/*
 * Checks, through Robolectric taps and key events from a fresh start, two editor paths. The first
 * is that the P, S and C keys on the editor view change nothing while no project is open. With a
 * project open, P changes the manipulation pivot, S flips the spline display, and C changes the
 * camera once the level holds an object. The second renames a motion retarget twice from its tree
 * row's edit entry and checks that the inspector's id field follows each new id. It also checks
 * that leaving the retarget studio by Back logs no stack trace.
 */
package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.name;
import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.rightTap;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static ixledex.tool.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ixledex.assetrepo.AssetRepository;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.editor.ManipulationPivot;
import ixledex.editor.ui.screen.motion.retargermapper.MotionRetargetStudio;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;

import com.ixledex.IxleDex;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the start by taps and keys: the world editor's P, S and C keys with and without a project,
 * and a retarget shown in the inspector renamed by its "edit" entry.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorKeysAndRetargetRenamesTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   @Test
   public void pSAndCDoNothingWithoutAProjectAndStepThePivotSplinesAndCameraWithOne() throws Exception {
      // The tool starts with no project, so the first keys are pressed with none open.
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      EditorPanel editor = module.getEditor().getContents();
      Widget view = editor.find("editor-editorview");
      String logged = loggedStackTraces();
      // The editor view is tapped first so that it takes the keys that follow.
      tap(view);
      for (int k : new int[] {KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_C}) {
         key(k);
      }
      drawFrames(2);
      assertNull(module.getProject());
      // No dialog and no new stack trace shows the keys were ignored, not refused with a message.
      assertNull(topDialog(tool));
      assertEquals(logged, loggedStackTraces());

      newProjectByMenu(tool, module);
      Settings settings = module.getSettings();
      // Tapped again, since making the project by menu moved input away from the view.
      tap(view);
      ManipulationPivot pivot = settings.getManipulationPivot();
      key(KeyEvent.KEYCODE_P);
      // Compared by identity, so any other pivot value passes.
      assertNotSame(pivot, settings.getManipulationPivot());
      boolean splines = settings.isShowSplines();
      key(KeyEvent.KEYCODE_S);
      assertEquals(!splines, settings.isShowSplines());
      // C switches the camera of a level that holds an object
      tap(editor.find("editor-showhideleft"));
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor.find("editor-levels"), "gameObjects")), "add"));
      name(tool, "crate");
      // C is pressed only once the level exists and holds the new object.
      drawUntil(() -> module.getLevel() != null && module.getLevel().get().getNumGameObjects() == 1);
      tap(view);
      WithCameraSelector.CameraType camera = settings.getCameraType();
      key(KeyEvent.KEYCODE_C);
      assertNotSame(camera, settings.getCameraType());
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void aRetargetInTheInspectorRenamedTwiceByItsEditEntryIsShownUnderEachNewIdAndBackLogsNothing() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      // A project holding a model, a motion and a biped mapping, which the retarget below is
      // committed from.
      AssetRepository repo = LoadingPreviewShotsAndRetargetIdsTest.projectWithAHeroAWalkAndABiped(tool, module, tmp);
      repo.commitMotionRetarget("herojog", repo.findModel("/hero"), repo.findMotion("/walk"), "biped", repo.newMotionOptions());
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      // Opens the motions folder so that the retarget's row can be found.
      tap(shown(editor, "nodeMotions").getParent().getWidget(0));
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, "herojog")), "options"));
      TextField shownId = editor.find("motionoptions-id");
      // shownId stays the same widget through the loop, so later checks see whether the inspector
      // follows each rename.
      drawUntil(() -> "/herojog".equals(shownId.getText()) && shownId.isVisibleHerited());

      // Each pass renames ids[i - 1] to ids[i]: herojog to herorun, then herorun to herowalk.
      String[] ids = {"herojog", "herorun", "herowalk"};
      for (int i = 1; i < ids.length; i++) {
         String to = ids[i];
         tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, ids[i - 1])), "edit"));
         drawUntil(() -> topDialog(tool) != null && topDialog(tool).find("newmotionretarget-id") != null);
         Widget dialog = topDialog(tool);
         TextField id = dialog.find("newmotionretarget-id");
         tap(id);
         // n deletes and n backspaces remove the whole old id wherever the cursor is, then the new
         // id is typed.
         int n = id.getText().length();
         WorldEditorProjectTest.type("\u007f".repeat(n) + "\b".repeat(n) + to);
         tap(dialog.find("messagebox-yes"));
         // The rename opens the retarget studio, so the test waits for it and for the motion to be
         // found under its new id.
         drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof MotionRetargetStudio && repo.findMotion(to) != null);
         // The old id no longer finds a motion, so the asset was renamed, not copied.
         assertNull(repo.findMotion(ids[i - 1]));
         // the loads and builds that the rename started have ended
         waitFor(() -> IxleDex.get().requestWorker().isQueueEmpty() && !IxleDex.get().requestWorker().isWorking());
         // Taken only after the worker is idle, so that only what Back causes is compared below.
         String logged = loggedStackTraces();

         key(KeyEvent.KEYCODE_BACK);
         // Ten frames give the return to the editor and the inspector's refresh time to run.
         drawFrames(10);
         assertSame(module.getEditor(), module.getScreenManager().getCurrentScreen());
         // The inspector shows the new id with a leading slash.
         assertEquals("/" + to, shownId.getText());
         assertEquals(logged, loggedStackTraces());
      }
   }
}
