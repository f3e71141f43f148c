package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.editor.WorldEditorProjectTest.keys;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.material.ModelMaterialStudio;
import ixledex.editor.ui.screen.model.material.ModelMaterialStudioPanel;
import ixledex.tool.plugin.PluginTool;

import com.ixledex.IxleDex;
import com.ixledex.threading.IWorker;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The material studio of an imported model, from the start by taps and keys. */
@RunWith(RobolectricTestRunner.class)
public class ModelMaterialStudioTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   private PluginTool tool;
   private WorldEditorModule module;

   /**
    * The studio opened by the "edit material" of the model's inspector, once the model's row is
    * tapped, with the maps of its material shown.
    */
   private ModelMaterialStudioPanel studio() {
      // the model is built, after its import or its changed maps, before its studio is opened
      IWorker worker = IxleDex.get().requestWorker();
      drawUntil(() -> worker.isQueueEmpty() && !worker.isWorking());
      tap(shown(module.getEditor().getContents(), "box"));
      Widget edit = module.getEditor().getInspector().getModelEditor().find("modeloptions-editmat");
      drawUntil(() -> edit.isVisibleHerited() && edit.isEnabled());
      WorldEditorProjectTest.scrollTo(edit);
      tap(edit);
      drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof ModelMaterialStudio);
      ModelMaterialStudioPanel studio = ((ModelMaterialStudio) module.getScreenManager().getCurrentScreen()).getContents();
      tap(studio.<TabPanel>find("modelmatstudio-tabpane").getTabTitleLabel(1));
      tap(studio.<TabPanel>find("modelmatstudio-mattabs").getTabTitleLabel(1));
      drawUntil(() -> studio.find("matmaps-map").isEnabled());
      return studio;
   }

   /** The map type chosen in the studio's map list. */
   private void choose(ModelMaterialStudioPanel studio, String type) {
      tap(studio.find("matmaps-map"));
      tap(shown(tool.getUI().getPopup(), type));
      // frames go on between taps, as on a device; the map's fields show it on the next ones
      drawFrames(2);
   }

   /**
    * A new project with a box whose material has a diffuse and a specular map; in the studio each
    * map gets its own u tile, the studio is left with back, then opened again.
    */
   @Test
   public void theTilesOfTwoMapsOfAMaterialAreBothKept() throws Exception {
      tool = drawingTool();
      module = tool.getCurrentModule();
      File src = tmp.newFolder("src");
      ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(src, "wood.png"));
      Files.writeString(new File(src, "box.mtl").toPath(), "newmtl wood\nKd 1 1 1\nmap_Kd wood.png\nmap_Ks wood.png\n");
      File obj = new File(src, "box.obj");
      Files.writeString(obj.toPath(), "mtllib box.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nusemtl wood\nf 1/1 2/2 3/3\n");
      AssetRepositoryJobsTest.importModel(newProjectByMenu(tool, module).getAssetRepository(), obj, "/");
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(editor.find("editor-showhideright"));
      tap(shown(editor, "nodeModels").getParent().getWidget(0));
      String logged = loggedStackTraces();

      ModelMaterialStudioPanel studio = studio();
      String clear = "\b".repeat(12) + "\u007f".repeat(12);
      choose(studio, "Diffuse");
      keys(studio.find("matmaps-utile"), clear + "2\n");
      choose(studio, "Specular");
      keys(studio.find("matmaps-utile"), clear + "3\n");
      key(KeyEvent.KEYCODE_BACK);

      // both maps show the tiles they were given
      studio = studio();
      choose(studio, "Diffuse");
      String diffuse = studio.<TextField>find("matmaps-utile").getText();
      choose(studio, "Specular");
      assertEquals("2.0 3.0", diffuse + " " + studio.<TextField>find("matmaps-utile").getText());
      assertEquals(logged, loggedStackTraces());
   }
}
