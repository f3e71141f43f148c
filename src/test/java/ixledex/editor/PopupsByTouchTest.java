package ixledex.editor;

import static ixledex.tool.StartTest.HEIGHT;
import static ixledex.tool.StartTest.WIDTH;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.listed;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static ixledex.tool.StartTest.topDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.editor.gl.level.LevelPopup;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.level.popup.GameObjectPopup;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.ui.EditorMenu;
import ixledex.editor.ui.screen.asset.AssetsPopup;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudio;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;

import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Context menus, submenus and drop-down lists of the world editor used as on a device: from the
 * start, frames drawn, by taps only, with the editor's soft menu toggle on where a right click is
 * needed.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsByTouchTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /** The label with that text that is shown, once it is. */
   static Widget shown(Widget root, String text) {
      Widget[] found = new Widget[1];
      drawUntil(() -> (found[0] = root.find(w -> w instanceof Label && w.isVisibleHerited() && text.equals(((Label) w).getText()))) != null);
      return found[0];
   }

   static void assertOnScreen(Widget w) {
      int x = w.getLocationXOnScreen(), y = w.getLocationYOnScreen();
      assertTrue(w + " at " + x + "," + y, x >= 0 && y >= 0 && x + w.getWidthOnScreen() <= WIDTH && y + w.getHeightOnScreen() <= HEIGHT);
   }

   /** A new project in a folder of the device's storage, made through the menu's file browser. */
   static Project newProjectByMenu(PluginTool tool, WorldEditorModule module) {
      assertTrue(new File(Environment.getExternalStorageDirectory(), "world").mkdirs());
      EditorMenu menu = (EditorMenu) module.getMenu();
      tap(menu);
      tap(menu.getFilemenu());
      tap(menu.getOpen());
      drawUntil(() -> topDialog(tool) != null && listed(tool.getHud().getFileBrowserComponent()));
      tap(shown(topDialog(tool), "> world"));
      drawUntil(() -> listed(tool.getHud().getFileBrowserComponent()));
      tap(topDialog(tool).find("filebrowse-open"));
      // the committer's details that the editor asks for are kept with "ok"
      drawUntil(() -> {
         Widget dialog = topDialog(tool);
         if (dialog != null && dialog.find("messagebox-yes") != null) {
            tap(dialog.find("messagebox-yes"));
         }
         return module.getProject() != null && !module.getProject().isLoading() && topDialog(tool) == null;
      });
      // the editor has taken the project in (panels and kept settings) once it shows the soft buttons
      drawUntil(module.getEditor().getContents().find("editor-softmenu")::isVisibleHerited);
      return module.getProject();
   }

   /**
    * A tap on the row that selects it, then one with the soft menu on, which goes off again after
    * it; the popup open then.
    */
   static Widget rightTap(PluginTool tool, CheckButton softMenu, Widget row) {
      tap(row);
      tap(softMenu);
      assertTrue(softMenu.isSelected());
      tap(row);
      assertFalse(softMenu.isSelected());
      return tool.getUI().getPopup();
   }

   /** Types the name into the name field of the dialog on top and taps its "ok". */
   static void name(PluginTool tool, String name) {
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof TextField) != null);
      TextField field = topDialog(tool).find(w -> w instanceof TextField);
      tap(field);
      WorldEditorProjectTest.type(name);
      tap(topDialog(tool).find("messagebox-yes"));
   }

   @Test
   public void treeRowsOpenTheirContextMenusByTouch() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      Project project = newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      CheckButton softMenu = editor.find("editor-softmenu");

      // the Splines folder's menu adds a spline, whose name the editor asks for
      Widget folderMenu = rightTap(tool, softMenu, shown(editor, "nodeSplines"));
      assertTrue(folderMenu instanceof AssetsPopup);
      tap(shown(folderMenu, "add"));
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof NewAssetPanel) != null);
      tap(topDialog(tool).find("messagebox-yes"));
      drawUntil(() -> project.getAssetRepository().findSpline("/spline-1") != null);

      // a model's own menu, whole on screen, stays open over the tree's; its export asks for the
      // folder
      File obj = new File(tmp.newFolder("src"), "plate.obj");
      Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      AssetRepositoryJobsTest.importModel(project.getAssetRepository(), obj, "/");
      tap(shown(editor, "nodeModels").getParent().getWidget(0));
      Widget modelMenu = rightTap(tool, softMenu, shown(editor, "plate"));
      assertTrue(modelMenu instanceof ModelPopup);
      drawFrames(2);
      assertSame(modelMenu, tool.getUI().getPopup());
      assertOnScreen(modelMenu);
      tap(shown(modelMenu, "export"));
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof FileBrowserPanel) != null);
      key(KeyEvent.KEYCODE_BACK);
      drawUntil(() -> topDialog(tool) == null);

      // the level's game objects: the group's menu adds one, the object's menu duplicates it
      Widget levels = editor.find("editor-levels");
      Widget groupMenu = rightTap(tool, softMenu, shown(levels, "gameObjects"));
      assertTrue(groupMenu instanceof LevelPopup);
      tap(shown(groupMenu, "add"));
      name(tool, "crate");
      Widget objectMenu = rightTap(tool, softMenu, shown(levels, "crate"));
      assertTrue(objectMenu instanceof GameObjectPopup);
      tap(shown(objectMenu, "duplicate"));
      name(tool, "box");
      drawUntil(() -> module.getLevel().get().getNumGameObjects() == 2);
      assertEquals(List.of("crate", "box"), List.of(module.getLevel().get().getGameObjectRoots().get(0).getName(),
            module.getLevel().get().getGameObjectRoots().get(1).getName()));

      // the spline, picked in the tree, is inspected: its key-frame actions open below their
      // label, and "add" adds a control point
      tap(editor.find("editor-showhideright"));
      tap(shown(editor, "nodeSplines").getParent().getWidget(0));
      tap(shown(editor, "spline-1"));
      Spline spline = project.getAssetRepository().findSpline("/spline-1");
      Widget actions = module.getWorldEditorUi().getScreenController().getSplineEditor().find("keyframe-actionOk");
      WorldEditorProjectTest.scrollTo(actions);
      tap(actions);
      Widget add = shown(tool.getUI().getPopup(), "add");
      assertOnScreen(add);
      int points = spline.getNumControlPoints();
      tap(add);
      assertEquals(points + 1, spline.getNumControlPoints());
      // once "removeAll" has emptied it, "insertBefore" and "insertAfter" each add a point, and
      // "removeAllExcept", with no point to keep, leaves it empty, logs nothing and says so
      String logged = loggedStackTraces();
      String[] actionsInTurn = {"removeAll", "insertBefore", "removeAll", "insertAfter", "removeAll", "removeAllExcept"};
      int[] pointsLeft = {0, 1, 0, 1, 0, 0};
      for (int i = 0; i < actionsInTurn.length; i++) {
         tap(actions);
         tap(shown(tool.getUI().getPopup(), actionsInTurn[i]));
         assertEquals(actionsInTurn[i], pointsLeft[i], spline.getNumControlPoints());
      }
      assertEquals(logged, loggedStackTraces());
      assertEquals("[noTransformSelected][ok]", topDialogText(tool));
   }

   @Test
   public void submenusAndDropDownListsOpenOnScreen() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();

      // the main menu's language submenu: its last entry, below the menu's own items, asks for a
      // translation
      tap(module.getMenu());
      tap(shown(tool.getUI().getPopup(), "lang"));
      Widget editTrad = shown(tool.getUI().getPopup(), "editTrad");
      assertOnScreen(editTrad);
      tap(editTrad);
      drawUntil(() -> topDialogText(tool).contains("askForTrad"));
      tap(topDialog(tool).find("messagebox-no"));
      drawUntil(() -> topDialog(tool) == null);

      newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(editor.find("editor-showhideright"));
      CheckButton softMenu = editor.find("editor-softmenu");
      tap(shown(rightTap(tool, softMenu, shown(editor.find("editor-levels"), "gameObjects")), "add"));
      name(tool, "crate");

      // the inspector's add menu, at the right edge: its collision submenu opens where it fits
      GameObjectEditor inspector = module.getEditor().getGameObjectEditor();
      drawUntil(() -> inspector.getGameObjectAsset() != null);
      tap(inspector.find("gameobject-add"));
      tap(shown(tool.getUI().getPopup(), "physic"));
      tap(shown(tool.getUI().getPopup(), "collision"));
      Widget shape = shown(tool.getUI().getPopup(), "Collision Shape");
      assertOnScreen(shape);
      tap(shape);
      drawUntil(() -> inspector.getGameObjectAsset().get().collision != null);
      assertTrue(inspector.getGameObjectAsset().get().collision instanceof CollisionShapeComponent);

      // the collision studio's shape list, at the bottom of the screen, opens above its box
      ComponentPanel shapePanel = inspector.find(w -> w instanceof ComponentPanel);
      Widget edit = ((Panel) WorldEditorProjectTest.fieldWidget(shapePanel, "Shape")).find(w -> w instanceof Label && !(w instanceof TextField));
      WorldEditorProjectTest.scrollTo(edit);
      tap(edit);
      drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof ModelCollisionStudio);
      ComboBox<?> type = ((ModelCollisionStudio) module.getScreenManager().getCurrentScreen()).getContents().find("modelcolstudio-type");
      tap(type);
      Widget sphere = shown(tool.getUI().getPopup(), "Sphere");
      assertOnScreen(sphere);
      tap(sphere);
      assertEquals("Sphere", String.valueOf(type.getSelectedElement()));
   }
}
