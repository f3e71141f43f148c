/*
 * Drives imports of unreadable model and texture files through the tree menus and the device's
 * file browser, and checks that each failure shows its message and leaves the editor usable.
 * project sets the tool, module and editor fields that pick, menu and imported then use, so it
 * runs first in each test. pick opens a folder's import, reaches the external storage folder in
 * the browser and picks a file. It returns the import screen or dialog, whose confirm button the
 * caller taps. imported waits for the import's queued actions to finish. A last test checks that
 * the material inspector's rename refuses a name already in use and accepts a free one.
 */
package ixledex.editor;

import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.listed;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static ixledex.tool.StartTest.topDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.material.MaterialOptions;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.ui.EditorMenu;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.browser.AssetBrowser;
import ixledex.editor.ui.screen.asset.material.MaterialPanel;
import ixledex.editor.ui.screen.asset.texture.TextureEditor;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.importer.ModelImportStudio;
import ixledex.tool.StartTest;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;

import com.ixledex.threading.Task;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Imports of files that no reader takes, from the start by taps: each ends with its message and
 * leaves the editor free, as a good import after them shows. And the material inspector's
 * rename, which refuses the name of another material.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedImportsTest {

   /**
    * The tests commit assets, so each test gets its own git settings.
    */
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /**
    * Set by project; pick, menu and imported all read it.
    */
   private PluginTool tool;
   private WorldEditorModule module;
   private EditorPanel editor;

   /** The tree folder's menu: its import, the file picked in the device's storage. */
   private Widget pick(String folder, String file) {
      menu(folder, "import_");
      Widget importer;
      // Models open a full import screen; textures and other kinds open a dialog with their own
      // open button.
      if (folder.equals("nodeModels")) {
         drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof ModelImportStudio);
         importer = module.getScreenManager().getCurrentScreen().getContents();
         // Opens the file browser from the model import screen's reader settings.
         tap(importer.find("readersettings-modelB"));
      } else {
         drawUntil(() -> topDialog(tool) != null && topDialog(tool).find("textureimport-open") != null);
         importer = topDialog(tool);
         tap(importer.find("textureimport-open"));
      }
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();
      // Waits until the browser has listed its folder before any row is looked for.
      drawUntil(() -> listed(tool.getHud().getFileBrowserComponent()));
      // If the browser starts elsewhere, one step up with the ".." row is taken, and the folder is
      // listed again.
      if (!new File(tool.getHud().getBrowserDir()).equals(Environment.getExternalStorageDirectory())) {
         tap(PopupsByTouchTest.shown(browser, ".."));
         drawUntil(() -> listed(tool.getHud().getFileBrowserComponent()));
      }
      tap(PopupsByTouchTest.shown(browser, file));
      // Returned so that the caller taps the import's own confirm button, which differs between
      // models and textures.
      return importer;
   }

   /** From the start, drawing: a new project made by the menu, the tree shown. */
   private Project project() {
      tool = drawingTool();
      module = tool.getCurrentModule();
      Project project = PopupsByTouchTest.newProjectByMenu(tool, module);
      editor = module.getEditor().getContents();
      // the first frames apply the project's UI settings
      drawFrames(2);
      tap(editor.find("editor-showhideleft"));
      tap(editor.find("editor-showhideright"));
      return project;
   }

   /** Waits for the import's end on the action queue: the asset inspected and selected in the tree. */
   private void imported(Supplier<Object> asset) {
      // An empty task queued behind the import's actions; once it is ready, the actions queued
      // before it have run.
      Task<Boolean> after = new Task<>(t -> true);
      tool.getActions().queueAction(after);
      // The asset must also be found, so a failed step that never registers it keeps the wait
      // going.
      drawUntil(() -> after.isReady() && asset.get() != null);
   }

   /** The folder's menu by touch, its entry tapped. */
   private void menu(String folder, String entry) {
      CheckButton softMenu = editor.find("editor-softmenu");
      // rightTap opens the folder row's menu using the soft menu button, and the named entry is
      // then tapped.
      tap(PopupsByTouchTest.shown(PopupsByTouchTest.rightTap(tool, softMenu, PopupsByTouchTest.shown(editor, folder)), entry));
   }

   @Test
   public void anUnreadableModelIsReported() throws Exception {
      Project project = project();
      // A .dae file with plain text, which the model reader cannot parse.
      Files.writeString(new File(Environment.getExternalStorageDirectory(), "notes.dae").toPath(), "this is no model");
      String logged = loggedStackTraces();
      tap(pick("nodeModels", "notes.dae").find("modelimport-open"));
      // The first dialog asks where in the assets the model goes; its text holds the
      // pathInAssetForS key.
      drawUntil(() -> topDialogText(tool).contains("pathInAssetForS"));
      tap(topDialog(tool).find("messagebox-yes"));
      // the import's follow-up shows failToLoad with the reader's exception, which it logs after
      // the failed task did
      drawUntil(() -> topDialogText(tool).equals("[contactSupport][ok]"));
      // The model entry is in the repository even though its file could not be read.
      assertNotNull(project.getAssetRepository().findModel("/notes"));
      String failure = "java.io.IOException: org.xml.sax.SAXParseException";
      // Only the log text written after the snapshot is searched; splitting with limit -1 keeps
      // trailing empty pieces, so the piece count minus one is the number of matches. For example,
      // "a F b F" splits into three pieces, giving two, which passes.
      assertTrue(loggedStackTraces().substring(logged.length()).split(failure, -1).length - 1 >= 2);
   }

   @Test
   public void anUnreadableTextureIsReportedAndTheEditorGoesOn() throws Exception {
      Project project = project();
      File dir = Environment.getExternalStorageDirectory();
      // A .tga file with plain text, which no texture reader takes.
      Files.writeString(new File(dir, "wall.tga").toPath(), "no image");
      // A valid TGA, imported at the end to show that the editor still works.
      AssetRepositoryJobsTest.writeTga(new File(dir, "rock.tga"));
      tap(pick("nodeTextures", "wall.tga").find("messagebox-yes"));
      // The folder name asked for after the first confirm; the texture then lands under /walls.
      PopupsByTouchTest.name(tool, "walls");
      imported(() -> project.getAssetRepository().findTexture("/walls/wall"));
      // its load, after the failed build, fails too: the asset browser shows the error
      menu("nodeTextures", "browse");
      drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof AssetBrowser);
      // shown finds the errorX entry on the browser screen, which marks the failed texture.
      PopupsByTouchTest.shown(module.getScreenManager().getCurrentScreen().getContents(), "errorX");
      StartTest.key(KeyEvent.KEYCODE_BACK);

      // a texture option and a save return: no task is left waiting in the repository
      TextureEditor inspector = module.getEditor().getInspector().getTextureEditor();
      // The first tab title is scrolled into view and tapped so that the filter combo box can be
      // reached.
      WorldEditorProjectTest.scrollTo(inspector.getTabTitleLabel(0));
      tap(inspector.getTabTitleLabel(0));
      ComboBox<?> magFilter = inspector.find("texparams-magfilter");
      WorldEditorProjectTest.scrollTo(magFilter);
      tap(magFilter);
      tap(PopupsByTouchTest.shown(tool.getUI().getPopup(), "Nearest"));
      assertEquals("Nearest", String.valueOf(magFilter.getSelectedElement()));
      EditorMenu menu = (EditorMenu) module.getMenu();
      tap(menu);
      tap(menu.getFilemenu());
      tap(menu.getSave());
      // The save ends only when the project reports it is saved and no dialog is left open.
      drawUntil(() -> project.getSaving().isSaved() && topDialog(tool) == null);

      // a good import still lands
      tap(pick("nodeTextures", "rock.tga").find("messagebox-yes"));
      drawUntil(() -> topDialogText(tool).contains("pathInAssetForS"));
      tap(topDialog(tool).find("messagebox-yes"));
      imported(() -> project.getAssetRepository().findTexture("/rock"));
      // The texture data itself must load, not just its repository entry.
      drawUntil(() -> project.getAssetRepository().findTexture("/rock").getTextureAsync().get() != null);
   }

   /** The field's text replaced by keys. */
   private static void retype(TextField field, String text) {
      // Sixteen backspaces and sixteen deletes clear old text of up to sixteen characters on each
      // side of the cursor before the new text is typed.
      WorldEditorProjectTest.keys(field, "\b".repeat(16) + "\u007f".repeat(16) + text);
   }

   @Test
   public void aMaterialIsRenamedOntoAFreeNameOnly() throws Exception {
      Project project = project();
      for (String name : new String[] {"gold", "iron"}) {
         menu("nodeMaterials", "add");
         // Waits for the new asset dialog, whose only text field takes the material's path.
         drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof NewAssetPanel) != null);
         retype(topDialog(tool).find(w -> w instanceof TextField), "/" + name);
         tap(topDialog(tool).find("messagebox-yes"));
         imported(() -> project.getAssetRepository().findMaterial("/" + name));
      }
      // The two materials and their options are kept so that the refused rename can be checked by
      // identity.
      MaterialInRepo gold = project.getAssetRepository().findMaterial("/gold"), iron = project.getAssetRepository().findMaterial("/iron");
      MaterialOptions goldOptions = gold.getOptions(), ironOptions = iron.getOptions();
      // Opens the materials folder, then selects gold so the inspector shows it.
      tap(PopupsByTouchTest.shown(editor, "nodeMaterials").getParent().getWidget(0));
      tap(PopupsByTouchTest.shown(editor, "gold"));
      MaterialPanel inspector = module.getEditor().getInspector().getMaterialEditor();
      drawUntil(() -> "/gold".equals(inspector.<TextField>find("renamer-nametext").getText()));

      // iron's name is refused: the error shows, apply stays off and a tap on it renames nothing
      WorldEditorProjectTest.scrollTo(inspector.find("renamer-nameedit"));
      tap(inspector.find("renamer-nameedit"));
      retype(inspector.find("renamerpopup-name"), "/iron");
      // The error label holds the nameInUse key as soon as the name is typed, before any apply.
      assertEquals("nameInUse", inspector.<Label>find("renamerpopup-error").getText());
      assertFalse(inspector.find("renamerpopup-apply").isEnabled());
      // A tap on the disabled apply button; the identity checks below show it replaced neither
      // material nor its options.
      tap(inspector.find("renamerpopup-apply"));
      assertSame(gold, project.getAssetRepository().findMaterial("/gold"));
      assertSame(iron, project.getAssetRepository().findMaterial("/iron"));
      assertSame(goldOptions, gold.getOptions());
      assertSame(ironOptions, iron.getOptions());

      // a free name is taken
      tap(inspector.find("renamer-nameedit"));
      retype(inspector.find("renamerpopup-name"), "/brass");
      tap(inspector.find("renamerpopup-apply"));
      drawUntil(() -> project.getAssetRepository().findMaterial("/brass") != null);
      // After the rename, /gold finds nothing, and iron is still the same object.
      assertNull(project.getAssetRepository().findMaterial("/gold"));
      assertSame(iron, project.getAssetRepository().findMaterial("/iron"));
   }
}
