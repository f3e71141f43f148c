/*
 * Drives two flows through the running tool by taps, typed keys and drawn frames. The first opens
 * a cube's collision studio whose model is still loading. It checks that a tap neither shoots nor
 * brings up the preview's menu, then lets the worker run on and checks that one tap, once the
 * physics is in, records exactly one shot. The second builds a project with a skinned model, a
 * motion and an empty retarget info, then opens the new-retarget dialog from the model's menu. It
 * checks that an id already naming a motion is refused and that a free id makes a retarget tied to
 * that model and motion; both tests compare the logged stack traces before and after.
 */
package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.rightTap;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.collision.CollisionPreviewPanel;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudioPanel;
import ixledex.tool.plugin.PluginTool;

import com.ixledex.IxleDex;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the start by taps and keys: the collision studio's preview shot at while its model loads,
 * and a new retarget's id that names a motion.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingPreviewShotsAndRetargetIdsTest {

   /**
    * A fresh folder per test, for the model sources written to disk before import.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /**
    * A new project, made by the menu, with a skinned hero and a walk imported at its root, built so
    * that the walk's motion is found, and an empty retarget info "biped".
    */
   static AssetRepository projectWithAHeroAWalkAndABiped(PluginTool tool, WorldEditorModule module, TemporaryFolder tmp) throws Exception {
      // The project comes from the menu, whose helper needs the storage's world folder not to
      // exist yet, so this can run only once per test.
      AssetRepository repo = newProjectByMenu(tool, module).getAssetRepository();
      File src = tmp.newFolder("src");
      // Each pair is a file name and the text written under it; both are imported at the
      // repository root, so they are found later as /hero and /walk.
      for (String[] model : new String[][] {{"hero.dae", AssetRepositoryJobsTest.HERO_DAE}, {"walk.bvh", AssetRepositoryJobsTest.WALK_BVH}}) {
         File file = new File(src, model[0]);
         Files.writeString(file.toPath(), model[1]);
         AssetRepositoryJobsTest.importModel(repo, file, "/");
      }
      // The build is what makes the walk's motion findable, and waitForTasks holds until the
      // repository's queued jobs are done, so the dialog later lists the motion.
      module.getActions().buildAllPlatforms();
      repo.waitForTasks();
      // The info is committed under the id biped, which the dialog later offers as /biped.
      repo.commitOrUpdateRetargetInfo("biped", new RetargetInfo());
      return repo;
   }

   /**
    * Counts shots by reading the preview's private shoots array through reflection; zero means no
    * tap has become a shot.
    */
   private static int shots(CollisionPreviewPanel preview) throws ReflectiveOperationException {
      Field shoots = CollisionPreviewPanel.class.getDeclaredField("shoots");
      shoots.setAccessible(true);
      return ((Array<?>) shoots.get(preview)).size();
   }

   @Test
   public void theLoadingPreviewTakesATapAndOffersNoMenuAndIsShotOnceTheModelIsIn() throws Exception {
      CollisionStudioTest cube = new CollisionStudioTest();
      cube.tmp = tmp;
      CollisionPreviewPanel preview;
      String logged;
      try {
         ModelCollisionStudioPanel studio = cube.studioOfACube(true);
         preview = studio.find("modelcolstudio-preview");
         // Captured before the taps, so the final comparison only sees traces logged from here on.
         logged = loggedStackTraces();
         // no world yet: a tap shoots nothing, and the preview offers no menu
         tap(preview);
         // rightTap answers whatever popup is open after the second tap; null here means the
         // loading preview opened no menu.
         assertNull(rightTap(cube.tool, studio.find("modelcolstudio-softmenu"), preview));
         assertEquals(0, shots(preview));
      } finally {
         // the load goes on: the worker takes up its queue with the next task queued
         IxleDex.get().requestWorker().pause(false);
         IxleDex.get().requestWorker().queue(new Task<Boolean>(task -> true));
      }
      // Frames are drawn until the preview has its physics, the sign that the model has finished
      // loading.
      drawUntil(() -> preview.getPhysic() != null);
      tap(preview);
      // One tap after the load gives exactly one shot.
      assertEquals(1, shots(preview));
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void aRetargetIdThatNamesAMotionIsRefusedAndAFreeOneMakesTheRetarget() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      AssetRepository repo = projectWithAHeroAWalkAndABiped(tool, module, tmp);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(shown(editor, "nodeModels").getParent().getWidget(0));
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, "hero")), "retarget"));
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find("newmotionretarget-id") != null);
      Widget dialog = topDialog(tool);
      String logged = loggedStackTraces();
      // Each pair names a drop-down and the row to pick in the popup it opens: the motion /walk,
      // then the retarget info /biped.
      for (String[] pick : new String[][] {{"newmotionretarget-motion", "/walk"}, {"newmotionretarget-retarget", "/biped"}}) {
         tap(dialog.find(pick[0]));
         tap(shown(tool.getUI().getPopup(), pick[1]));
      }

      // "walk" names the walk's motion
      tap(dialog.find("newmotionretarget-id"));
      WorldEditorProjectTest.type("walk");
      // The typed id equals an existing motion's name, so the error label shows the not-valid
      // text, the id check is off and the yes button is disabled.
      assertEquals(WorldEditorTxt.fieldNotValid.get(), dialog.<Label>find("newmotionretarget-error").getText());
      assertFalse(dialog.<CheckButton>find("newmotionretarget-idcheck").isSelected());
      assertFalse(dialog.find("messagebox-yes").isEnabled());
      // A tap on the disabled yes must do nothing: two frames later the same dialog is still on
      // top.
      tap(dialog.find("messagebox-yes"));
      drawFrames(2);
      assertEquals(dialog, topDialog(tool));
      assertEquals(logged, loggedStackTraces());

      // The field still holds walk, so typing jog appends to it and the id becomes walkjog, the
      // name looked up below.
      WorldEditorProjectTest.type("jog");
      tap(dialog.find("messagebox-yes"));
      // The retarget is made on a later frame, so frames are drawn until the repository finds it.
      drawUntil(() -> repo.findMotion("walkjog") != null);
      MotionRetargetInRepo made = (MotionRetargetInRepo) repo.findMotion("walkjog");
      // The new retarget links the model the dialog was opened from and the motion picked in it.
      assertEquals(repo.findModel("/hero"), made.getModelInRepo());
      assertEquals(repo.findMotion("/walk"), made.getMotionInRepo());
      assertEquals(logged, loggedStackTraces());
   }
}
