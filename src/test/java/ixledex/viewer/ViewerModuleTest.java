package ixledex.viewer;

import static ixledex.tool.StartTest.HEIGHT;
import static ixledex.tool.StartTest.WIDTH;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.startedTool;
import static ixledex.tool.StartTest.topDialogText;
import static ixledex.tool.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.viewer.action.OpenModelAction;

import com.ixledex.model.Model;
import com.ixledex.ui.widget.Panel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerModuleTest {
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();

   /** Opens the viewer over the started world editor, as the tool opens a next module. */
   public static ViewerModule openViewer(PluginTool tool) {
      ViewerModule[] opened = new ViewerModule[1];
      tool.openNextModule(ViewerModule.class, module -> opened[0] = module, false);
      waitFor(() -> opened[0] != null && tool.isInitialized());
      return opened[0];
   }

   @Test
   public void viewerDrawsAModelAndPlaysItsAnimation() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule[] opened = new ViewerModule[1];
      tool.openNextModule(ViewerModule.class, module -> opened[0] = module, false);
      drawUntil(() -> opened[0] != null && tool.isInitialized());
      ViewerModule viewer = opened[0];
      File bvh = temp.newFile("walk.bvh");
      Files.writeString(bvh.toPath(), "HIERARCHY\nROOT hip\n{\n OFFSET 0 0 0\n CHANNELS 3 Xposition Yposition Zposition\n"
            + " JOINT knee\n {\n  OFFSET 0 -1 0\n  CHANNELS 1 Zrotation\n  End Site\n  {\n   OFFSET 0 -1 0\n  }\n }\n}\n"
            + "MOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0 0\n4 3 0 90\n");
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(bvh)).run(viewer);
      drawUntil(() -> viewer.getModel() != null);
      drawFrames(2);

      // the 3D view takes the window but for the menu and the slides, and draws the model: the
      // animation plays, its time runs and the knee turns
      Panel3D render = ((Panel) viewer.getContents()).find("viewer-render");
      assertTrue(render.getWidthOnScreen() > WIDTH * 9 / 10 && render.getHeightOnScreen() > HEIGHT * 8 / 10);
      Model model = viewer.getModel();
      double time = model.getAnimationContext().getAnimationContextTime();
      float knee = model.skeletonAbsoluteMatrices[1].m[1];
      drawFrames(10);
      assertTrue(model.getAnimationContext().getAnimationContextTime() > time);
      assertNotEquals(knee, model.skeletonAbsoluteMatrices[1].m[1], 1e-4f);
      // the camera box shows the view's camera
      assertFalse(loggedStackTraces(), loggedStackTraces().contains("camera"));
   }

   @Test
   public void viewerOpensAModelAndKeepsIt() throws Exception {
      PluginTool tool = startedTool();
      ViewerModule viewer = openViewer(tool);
      assertSame(viewer, tool.getCurrentModule());
      assertTrue(tool.getPreviousModule() instanceof WorldEditorModule);
      assertNotNull(viewer.getContents());
      // its layout was read and set up, and the world editor below reloaded its own
      assertEquals("", loggedStackTraces());

      File obj = temp.newFile("tri.obj");
      Files.write(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".getBytes(StandardCharsets.US_ASCII));
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(obj)).run(viewer);
      waitFor(() -> viewer.getModel() != null);
      Model model = viewer.getModel();
      assertEquals(1, model.getMeshes().size());
      assertEquals("", loggedStackTraces());

      // a file that cannot be read leaves the model in place and tells the user
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(new File(temp.getRoot(), "none.obj"))).run(viewer);
      waitFor(() -> topDialogText(tool).contains("failToLoad"));
      assertSame(model, viewer.getModel());
   }
}
