package ixledex.editor;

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
import ixledex.editor.ui.screen.asset.browser.AssetBrowser;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;
import ixledex.editor.ui.screen.editor.EditorPanel;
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
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editor's soft buttons, the asset browser's item menus and the mesh editor's target preview,
 * reached by touch from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftButtonsAndPreviewsByTouchTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /** Where the widgets lie on screen and how big they are, one "x,y wxh" each. */
   private static List<String> places(Widget... widgets) {
      List<String> places = new ArrayList<>();
      for (Widget w : widgets) {
         places.add(w.getLocationXOnScreen() + "," + w.getLocationYOnScreen() + " " + w.getWidthOnScreen() + "x" + w.getHeightOnScreen());
      }
      return places;
   }

   @Test
   public void theSoftButtonsKeepTheirSizeAndTakeATapOffTheirCentres() {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      Widget softKeyboard = editor.find("editor-softkeyboard"), softMouse = editor.find("editor-softmouse");
      CheckButton softMenu = editor.find("editor-softmenu");
      List<String> places = places(softKeyboard, softMouse, softMenu);
      // one square size, at least that of their 30x30 sprites
      int side = softKeyboard.getWidthOnScreen();
      assertTrue(places.toString(), side >= 30);
      String size = side + "x" + side;
      assertEquals(List.of(size, size, size), places.stream().map(p -> p.split(" ")[1]).toList());
      InputMethodManager keyboard = (InputMethodManager) IxleDexApplication.get().getSystemService(Context.INPUT_METHOD_SERVICE);

      // a tap 10 px off each button's centre, right, up, left and down; the buttons stay where
      // they are, of one size, while the soft mouse steps through its states
      int[][] offsets = {{10, 0}, {0, 10}, {-10, 0}, {0, -10}};
      for (int i = 0; i < offsets.length; i++) {
         int dx = offsets[i][0], dy = offsets[i][1];
         tap(softMouse, dx, dy);
         assertEquals((i + 1) % 3, module.getEditor().getSoftMouseState());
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
         assertNull(tool.getUI().getPopup());
      }
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void anAssetBrowserItemsMenuOpensByTouch() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      Project project = newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      File obj = new File(tmp.newFolder("src"), "plate.obj");
      Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      AssetRepositoryJobsTest.importModel(project.getAssetRepository(), obj, "/");

      // the models folder's browse shows the asset browser, with the model's item
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, "nodeModels")), "browse"));
      drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof AssetBrowser);
      Panel browser = (Panel) module.getScreenManager().getCurrentScreen().getContents();
      Widget[] item = new Widget[1];
      drawUntil(() -> (item[0] = browser.find(w -> w instanceof PreviewItemPanel && ((PreviewItemPanel<?>) w).getAsset() == project.getAssetRepository().findModel("/plate"))) != null);

      // a plain tap opens nothing; the screen's own toggle, then a tap on the item, opens the
      // item's menu, and the toggle is off after it
      tap(item[0]);
      assertNull(tool.getUI().getPopup());
      CheckButton softMenu = browser.find("assetbrowser-softmenu");
      tap(softMenu);
      assertTrue(softMenu.isSelected());
      tap(item[0]);
      assertFalse(softMenu.isSelected());
      Widget menu = tool.getUI().getPopup();
      assertTrue(String.valueOf(menu), menu instanceof ModelPopup);

      // its export asks for the folder
      tap(shown(menu, "export"));
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof FileBrowserPanel) != null);
      key(KeyEvent.KEYCODE_BACK);
      drawUntil(() -> topDialog(tool) == null);
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void theTargetsPreviewShowsInTheSidePanel() throws Exception {
      ViewerModule viewer = MeshEditorTest.viewerWithTwoMeshes();
      viewer.getViewerController().showMeshPanel(viewer.getModel().getMeshes().get(1));
      TabPanel meshTabs = viewer.getViewerUi().getMeshEditor();
      // the targets tab, laid out on the next frames, with the mesh's target picked
      MeshEditorTest.tapTab(meshTabs, 5);
      drawFrames(2);
      ComboBox<String> targets = meshTabs.find("morphtargets-targets");
      assertEquals("smile", targets.getSelectedElement());
      ModelPreviewPanel preview = meshTabs.find("morphtargets-preview");
      assertNotNull(preview.getModelInstance());

      // the preview shows in the side panel's view with a height of its own, between the material
      // list above it and the targets list below it, which stay in the panel
      Viewport shown = viewer.getViewerUi().getToogleScroll().getViewportVisible();
      int bottom = preview.getLocationYOnScreen(), top = bottom + preview.getHeightOnScreen();
      assertTrue(bottom + "-" + top + " in " + shown.y + "-" + (shown.y + shown.height),
            Math.min(top, shown.y + shown.height) - Math.max(bottom, shown.y) >= 100);
      assertTrue(targets.getLocationYOnScreen() + targets.getHeightOnScreen() <= bottom);
      assertTrue(meshTabs.find("morphtargets-material").getLocationYOnScreen() >= top);
      Panel side = ((Panel) viewer.getContents()).find("viewer-toogleextensible");
      assertEquals(List.of(), ToolLayoutsTest.outside(side));
      assertEquals("", loggedStackTraces());
   }
}
