/*
 * Checks by touch the toggles and buttons laid over the editor's views, on several screens. The
 * editor's soft keyboard, soft mouse and soft menu buttons must keep one square size and fixed
 * places while taps 10 px off their centres work them. The asset browser's and collision studio's
 * soft menu toggles must match the editor's toggle in size and open the menus of a browser item
 * and of the preview. A script error panel's hide button must stay clear of the soft buttons as
 * the right panel changes, and the mesh editor's targets preview must be laid out inside the
 * scrolled side panel. Places and sizes are compared as "x,y wxh" strings, and each test ends by
 * checking the logged stack traces.
 */
package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.name;
import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.rightTap;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.editor.WorldEditorProjectTest.keys;
import static ixledex.tool.StartTest.drag;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.editor.ui.screen.asset.browser.AssetBrowser;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudioPanel;
import ixledex.tool.IxleDexApplication;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.ui.ToolLayoutsTest;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;
import ixledex.viewer.MeshEditorTest;
import ixledex.viewer.ViewerModule;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editor's soft buttons, the studios' and the asset browser's soft menu toggles, the asset
 * browser's item menus, the script error panel beside the soft buttons and the mesh editor's target
 * preview, reached by touch from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftButtonsAndPreviewsByTouchTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /** Where the widgets lie on screen and how big they are, one "x,y wxh" each. */
   private static List<String> places(Widget... widgets) {
      // In argument order, for example "10,20 30x30" for a widget at 10,20 that is 30 px square.
      List<String> places = new ArrayList<>();
      for (Widget w : widgets) {
         places.add(w.getLocationXOnScreen() + "," + w.getLocationYOnScreen() + " " + w.getWidthOnScreen() + "x" + w.getHeightOnScreen());
      }
      return places;
   }

   /**
    * Only the width by height part, used to compare toggles on different screens.
    */
   private static String size(Widget w) {
      return w.getWidthOnScreen() + "x" + w.getHeightOnScreen();
   }

   /**
    * A tap 10 px off the toggle's centre, right, up, left and down, turns it on; the next one, the
    * right tap, off again, and opens no popup.
    */
   private static void assertTogglesByTapsOffItsCentre(PluginTool tool, CheckButton toggle) {
      // Each pair is the dx, dy of the tap from the toggle's centre.
      for (int[] d : new int[][] {{10, 0}, {0, 10}, {-10, 0}, {0, -10}}) {
         tap(toggle, d[0], d[1]);
         assertTrue(toggle.isSelected());
         // The same offset again is the right tap; with only the toggle under it, no popup may
         // open.
         tap(toggle, d[0], d[1]);
         assertFalse(toggle.isSelected());
         assertNull(tool.getUI().getPopup());
      }
   }

   @Test
   public void theSoftButtonsKeepTheirSizeAndTakeATapOffTheirCentres() {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      Widget softKeyboard = editor.find("editor-softkeyboard"), softMouse = editor.find("editor-softmouse");
      CheckButton softMenu = editor.find("editor-softmenu");
      // Recorded once before any tap; every later call to places must give the same list.
      List<String> places = places(softKeyboard, softMouse, softMenu);
      // one square size, at least that of their 30x30 sprites
      int side = softKeyboard.getWidthOnScreen();
      assertTrue(places.toString(), side >= 30);
      String size = side + "x" + side;
      // Splitting "x,y wxh" at the space keeps the size, so all three must read side by side, as
      // in "40x40".
      assertEquals(List.of(size, size, size), places.stream().map(p -> p.split(" ")[1]).toList());
      // The input method service, whose Robolectric shadow reports whether the soft keyboard is
      // showing.
      InputMethodManager keyboard = (InputMethodManager) IxleDexApplication.get().getSystemService(Context.INPUT_METHOD_SERVICE);

      // a tap 10 px off each button's centre, right, up, left and down; the buttons stay where
      // they are, of one size, while the soft mouse steps through its states
      int[][] offsets = {{10, 0}, {0, 10}, {-10, 0}, {0, -10}};
      for (int i = 0; i < offsets.length; i++) {
         int dx = offsets[i][0], dy = offsets[i][1];
         tap(softMouse, dx, dy);
         // The soft mouse state goes round three values starting at 0: after taps one to four it
         // reads 1, 2, 0, 1.
         assertEquals((i + 1) % 3, module.getEditor().getSoftMouseState());
         // Compared after every mouse tap, so a state change that moves or resizes a button fails
         // here.
         assertEquals(places, places(softKeyboard, softMouse, softMenu));

         tap(softKeyboard, dx, dy);
         assertTrue(shadowOf(keyboard).isSoftInputVisible());
         // the device's keyboard closed again
         keyboard.hideSoftInputFromWindow(null, 0);

         tap(softMenu, dx, dy);
         assertTrue(softMenu.isSelected());
         // the next tap is the right tap, after which the toggle is off
         tap(softMenu, dx, dy);
         assertFalse(softMenu.isSelected());
         // The right tap on the toggle alone opens no popup.
         assertNull(tool.getUI().getPopup());
      }
      // An empty log means nothing was thrown while tapping.
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void anAssetBrowserItemsMenuOpensByTouch() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      Project project = newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      // One triangle in OBJ form, imported at the root as /plate.
      File obj = new File(tmp.newFolder("src"), "plate.obj");
      Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      AssetRepositoryJobsTest.importModel(project.getAssetRepository(), obj, "/");

      // the models folder's browse shows the asset browser, with the model's item
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, "nodeModels")), "browse"));
      drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof AssetBrowser);
      Panel browser = (Panel) module.getScreenManager().getCurrentScreen().getContents();
      Widget[] item = new Widget[1];
      // Items appear on later frames; the wait ends when an item holds the very repository object
      // for /plate, compared by identity.
      drawUntil(() -> (item[0] = browser.find(w -> w instanceof PreviewItemPanel && ((PreviewItemPanel<?>) w).getAsset() == project.getAssetRepository().findModel("/plate"))) != null);

      // a plain tap opens nothing; the screen's own toggle, of the editor's one's size, takes taps
      // off its centre; on, then a tap on the item, it opens the item's menu, and is off after it
      tap(item[0]);
      assertNull(tool.getUI().getPopup());
      CheckButton softMenu = browser.find("assetbrowser-softmenu");
      assertEquals(size(editor.find("editor-softmenu")), size(softMenu));
      // The helper leaves the toggle off with no popup, so the next tap turns it on.
      assertTogglesByTapsOffItsCentre(tool, softMenu);
      tap(softMenu);
      assertTrue(softMenu.isSelected());
      // With the toggle on, the tap on the item is taken as a right tap, turns the toggle off and
      // opens the item's menu.
      tap(item[0]);
      assertFalse(softMenu.isSelected());
      Widget menu = tool.getUI().getPopup();
      assertTrue(String.valueOf(menu), menu instanceof ModelPopup);

      // its export asks for the folder
      tap(shown(menu, "export"));
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof FileBrowserPanel) != null);
      // The back key closes the folder dialog without exporting.
      key(KeyEvent.KEYCODE_BACK);
      drawUntil(() -> topDialog(tool) == null);
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void theCollisionStudiosToggleTakesTapsOffItsCentreAndOpensThePreviewsMenu() throws Exception {
      CollisionStudioTest cube = new CollisionStudioTest();
      cube.tmp = tmp;
      ModelCollisionStudioPanel studio = cube.studioOfACube(false);
      Widget preview = studio.find("modelcolstudio-preview");
      // Captured after the studio is open, so traces logged while opening it are not counted.
      String logged = loggedStackTraces();
      CheckButton softMenu = studio.find("modelcolstudio-softmenu");
      EditorPanel editor = ((WorldEditorModule) cube.tool.getCurrentModule()).getEditor().getContents();
      // The studio's toggle must be the editor's size, though they sit on different screens.
      assertEquals(size(editor.find("editor-softmenu")), size(softMenu));
      // no tap falls through to the preview, where it would shoot
      assertTogglesByTapsOffItsCentre(cube.tool, softMenu);
      // on, then a tap on the preview, it opens the preview's menu
      tap(softMenu, 0, -10);
      tap(preview);
      assertFalse(softMenu.isSelected());
      // The popup is searched for a Menu entry reading shoot, which marks it as the preview's
      // menu.
      assertNotNull(cube.tool.getUI().getPopup().find(w -> w instanceof Menu && "shoot".equals(((Menu) w).getText())));
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void theScriptErrorPanelsHideTakesATapBesideTheSoftButtonsAsTheViewNarrows() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      Project project = newProjectByMenu(tool, module);
      // the user's script, whose start throws, compiled into the project's scripts folder
      File src = tmp.newFolder("src");
      // The class extends ScriptComponent and its start throws an IllegalStateException with the
      // message boom.
      Files.writeString(new File(src, "boom.java").toPath(),
            "package game; public class boom extends com.ixledex.gamekit.component.ScriptComponent { @Override public void start() { throw new IllegalStateException(\"boom\"); } }");
      // The system Java compiler builds it against target/classes into the project's scripts
      // folder; run answers 0 on success, so a compile error fails here.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", new File(project.getDir(), "scripts").getPath(), src + "/boom.java"));
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(editor.find("editor-showhideright"));
      // The script field is given ./scripts and Enter, the folder the class was compiled into.
      keys(editor.find("script-script"), "./scripts\n");
      // a new object with a Script component of that class
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor.find("editor-levels"), "gameObjects")), "add"));
      name(tool, "crate");
      drawUntil(() -> module.getEditor().getCurrentSelection().hasSelectedGameObjects());
      Panel inspector = module.getEditor().getGameObjectEditor();
      WorldEditorProjectTest.scrollTo(inspector.find("gameobject-add"));
      tap(inspector.find("gameobject-add"));
      // The Script entry is looked for within the inspector, where the add button's list shows.
      tap(shown(inspector, "Script"));
      drawUntil(() -> inspector.find(w -> w instanceof ComponentPanel) != null);
      // The Class field's text field gets game.boom and Enter, the compiled class's full name.
      keys(((Panel) WorldEditorProjectTest.fieldWidget(inspector.find(w -> w instanceof ComponentPanel), "Class")).find(w -> w instanceof TextField), "game.boom\n");

      ExceptionPanel error = editor.find("editor-scriptexception");
      Widget hide = error.find("exception-hide"), softButtons = editor.find("editor-softbuttons"), right = editor.find("editor-right");
      TabPanel versioning = editor.find("editor-historytab");
      // the right panel at its width, with the versioning's "history" tab, then dragged 300 px wider
      for (int step = 0; step < 3; step++) {
         if (step == 1) {
            tap(versioning.getTabTitleLabel(1));
            assertEquals(1, versioning.getTabSelectedIndex());
         } else if (step == 2) {
            // The target width is fixed before dragging: up to 20 drags of 40 px to the left, 800
            // px in all, stop as soon as the width is reached.
            int wide = right.getWidthOnScreen() + 300;
            for (int i = 0; i < 20 && right.getWidthOnScreen() < wide; i++) {
               // Each drag starts 2 px inside the panel's left edge, at half its height.
               drag(right.getLocationXOnScreen() + 2, right.getLocationYOnScreen() + right.getHeightOnScreen() / 2, -40, 0);
            }
            assertTrue(right.getWidthOnScreen() >= wide);
         }
         // run: the script throws, and its error panel slides in
         tap(editor.find("editor-moderun"));
         drawUntil(error::isVisible);
         // Wall-clock start; frames are drawn until more than a second has passed, so the panel
         // has finished sliding in before its place is read.
         long shown = System.currentTimeMillis();
         drawUntil(() -> System.currentTimeMillis() - shown > 1000);
         // "hide" lies clear of the soft buttons, and a tap at its centre hides the panel
         assertTrue(places(hide, softButtons).toString(), hide.getLocationXOnScreen() + hide.getWidthOnScreen() <= softButtons.getLocationXOnScreen()
               || hide.getLocationYOnScreen() >= softButtons.getLocationYOnScreen() + softButtons.getHeightOnScreen());
         // Read before the tap on hide, so an unchanged state proves the tap did not reach the
         // soft mouse.
         int softMouse = module.getEditor().getSoftMouseState();
         tap(hide);
         assertEquals(softMouse, module.getEditor().getSoftMouseState());
         drawUntil(() -> !error.isVisible());
         // the soft buttons still take taps
         tap(editor.find("editor-softmouse"));
         // One tap moves the state on by one, from 2 round to 0.
         assertEquals((softMouse + 1) % 3, module.getEditor().getSoftMouseState());
         tap(editor.find("editor-modeedit"));
         // Edit mode is awaited, so the next step's run starts from edit.
         drawUntil(() -> module.getLevel().getMode() == Level.Mode.edit);
      }
      // The boom exception's line, expected from each run, is removed before the log must be
      // empty.
      assertEquals("", loggedStackTraces().replace("java.lang.IllegalStateException: boom\n", ""));
   }

   @Test
   public void theTargetsPreviewShowsInTheSidePanel() throws Exception {
      // The second mesh's panel is shown, the one whose target is checked below.
      ViewerModule viewer = MeshEditorTest.viewerWithTwoMeshes();
      viewer.getViewerController().showMeshPanel(viewer.getModel().getMeshes().get(1));
      TabPanel meshTabs = viewer.getViewerUi().getMeshEditor();
      // the targets tab, laid out on the next frames, with the mesh's target picked
      MeshEditorTest.tapTab(meshTabs, 5);
      // Two frames let the tab lay out before its widgets are read.
      drawFrames(2);
      ComboBox<String> targets = meshTabs.find("morphtargets-targets");
      // The targets list must start on the mesh's target, smile.
      assertEquals("smile", targets.getSelectedElement());
      ModelPreviewPanel preview = meshTabs.find("morphtargets-preview");
      assertNotNull(preview.getModelInstance());

      // the preview shows in the side panel's view with a height of its own, between the material
      // list above it and the targets list below it, which stay in the panel
      Viewport shown = viewer.getViewerUi().getToogleScroll().getViewportVisible();
      // y counts up here: bottom is the preview's y and top adds its height.
      int bottom = preview.getLocationYOnScreen(), top = bottom + preview.getHeightOnScreen();
      assertTrue(bottom + "-" + top + " in " + shown.y + "-" + (shown.y + shown.height),
            Math.min(top, shown.y + shown.height) - Math.max(bottom, shown.y) >= 100);
      // The targets list must end at or below the preview's bottom, and the material list must
      // start at or above its top.
      assertTrue(targets.getLocationYOnScreen() + targets.getHeightOnScreen() <= bottom);
      assertTrue(meshTabs.find("morphtargets-material").getLocationYOnScreen() >= top);
      Panel side = ((Panel) viewer.getContents()).find("viewer-toogleextensible");
      // ToolLayoutsTest.outside must find nothing out of the side panel; an empty List.of() equals
      // any empty list.
      assertEquals(List.of(), ToolLayoutsTest.outside(side));
      assertEquals("", loggedStackTraces());
   }
}
