package ixledex.viewer;

import static com.ixledex.model.writer.ModelWritersTest.sortedPositions;
import static ixledex.tool.StartTest.HEIGHT;
import static ixledex.tool.StartTest.WIDTH;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.listed;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.startedTool;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static ixledex.tool.StartTest.topDialogText;
import static ixledex.tool.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.IxleDexApplication;
import ixledex.tool.StartTest;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.ui.ToolLayoutsTest;
import ixledex.viewer.action.OpenModelAction;
import ixledex.viewer.ui.ViewerMenu;

import com.ixledex.camera.Viewport;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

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
      return openViewer(tool, StartTest::waitFor);
   }

   /** Opens the viewer, waiting for it with the given wait (drawUntil when frames are drawn). */
   private static ViewerModule openViewer(PluginTool tool, Consumer<BooleanSupplier> wait) {
      ViewerModule[] opened = new ViewerModule[1];
      tool.openNextModule(ViewerModule.class, module -> opened[0] = module, false);
      wait.accept(() -> opened[0] != null && tool.isInitialized());
      return opened[0];
   }

   @Test
   public void viewerDrawsAModelAndPlaysItsAnimation() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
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
      // the clip loops, so its time may have wrapped when frames are slow
      assertNotEquals(time, model.getAnimationContext().getAnimationContextTime(), 0);
      assertNotEquals(knee, model.skeletonAbsoluteMatrices[1].m[1], 1e-4f);
      // with the skeleton setting off, a model that is only a skeleton still draws its bones
      assertFalse(viewer.getSettings().isRenderSkeleton());
      assertTrue((viewer.getSettings().getRenderOptions().getRenderMode() & RenderOptions.Bone) != 0);
      // the camera box shows the view's camera
      assertFalse(loggedStackTraces(), loggedStackTraces().contains("camera"));
   }

   @Test
   public void theAnimateKeyStopsTheAnimationAndDoesNoHarmWithNoModel() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      ViewerMenu menu = viewer.getViewerUi().getMenu();
      assertFalse(menu.getAnimate().isSelected());
      tap(((Panel) viewer.getContents()).find("viewer-render"));
      key(KeyEvent.KEYCODE_SPACE);
      assertTrue(menu.getAnimate().isSelected());
      assertEquals("", loggedStackTraces());

      // with a walk open, the key takes animate off and the walk's time holds
      File bvh = temp.newFile("walk.bvh");
      Files.writeString(bvh.toPath(), "HIERARCHY\nROOT hip\n{\n OFFSET 0 0 0\n CHANNELS 3 Xposition Yposition Zposition\n"
            + " End Site\n {\n  OFFSET 0 -1 0\n }\n}\nMOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0\n4 3 0\n");
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(bvh)).run(viewer);
      drawUntil(() -> viewer.getModel() != null);
      drawFrames(2); // the viewer takes the model in, and sets its menu, on a frame
      key(KeyEvent.KEYCODE_SPACE);
      assertFalse(menu.getAnimate().isSelected());
      double time = viewer.getModel().getAnimationContext().getAnimationContextTime();
      drawFrames(10);
      assertEquals(time, viewer.getModel().getAnimationContext().getAnimationContextTime(), 0);
      assertEquals("", loggedStackTraces());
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

   @Test
   public void meshEditorListsTheMapsOfATexturedMesh() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      openTexturedBox(viewer);
      String logged = loggedStackTraces();

      // the mesh picked in the model tree opens in the mesh editor, its UV panel offers the map
      viewer.getViewerController().showMeshPanel(viewer.getModel().getMeshes().get(0));
      drawFrames(5);
      assertEquals(logged, loggedStackTraces());
      ComboBox<Map> maps = viewer.getViewerUi().getMeshEditor().find("meshuv-texture");
      assertEquals(1, maps.getNumElements());
      assertEquals(Map.MapType.Diffuse, maps.getSelectedElement().type);
      assertEquals("wood.png", new File(maps.getSelectedElement().getTextureName()).getName());
   }

   @Test
   public void anotherModelOpensAfterAMaterialWasShown() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      openTexturedBox(viewer);
      Model box = viewer.getModel();
      viewer.getViewerController().showMaterialPanel(box.getMaterial(0));
      drawFrames(2);
      String logged = loggedStackTraces();

      // the material editor is cleared for the next model
      File obj = temp.newFile("tri.obj");
      Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(obj)).run(viewer);
      drawUntil(() -> viewer.getModel() != box && viewer.getModel() != null);
      drawFrames(2);
      assertEquals(logged, loggedStackTraces());
   }

   /** The label with that text that is laid out on screen, or null. */
   private static Widget label(Widget root, String text) {
      return root.find(w -> w instanceof Label && text.equals(((Label) w).getText()) && w.isRenderingAndEnabled()
            && w.getWidthOnScreen() > 0);
   }

   /** The label with that text, once it is laid out on screen and the file browser has listed. */
   private static Widget shown(Widget root, String text) {
      Widget[] found = new Widget[1];
      drawUntil(() -> listed(IxleDexApplication.get().getPluginScene().getTool().getHud().getFileBrowserComponent())
            && (found[0] = label(root, text)) != null);
      return found[0];
   }

   private static void type(String text) {
      for (char c : text.toCharArray()) {
         key(KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c)));
      }
   }

   @Test
   public void fileOpenBrowserGoesIntoATappedFolderAndPicksTheModelThere() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      drawFrames(2);
      // the file browser starts in the device's storage: two folders, a model and a text file in one
      File models = new File(Environment.getExternalStorageDirectory(), "models");
      assertTrue(models.mkdirs() && new File(models.getParentFile(), "textures").mkdirs());
      Files.writeString(new File(models, "tri.obj").toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      Files.writeString(new File(models, "notes.txt").toPath(), "no model");
      ViewerMenu menu = viewer.getViewerUi().getMenu();
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();
      tap(menu);
      tap(menu.getFilemenu());
      tap(menu.getOpen());
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find("readersettings-modelB") != null);
      Widget importer = topDialog(tool);
      tap(importer.find("readersettings-modelB"));
      tap(shown(browser, "> models"));
      // the list shows the tapped folder: the model, not the other folder nor the text file
      Widget tri = shown(browser, "tri.obj");
      assertTrue(label(browser, "> textures") == null && label(browser, "notes.txt") == null);
      tap(tri);
      tap(importer.find("modelimport-open"));
      drawUntil(() -> viewer.getModel() != null);
      assertEquals(1, viewer.getModel().getMeshes().size());
   }

   @Test
   public void fileSaveWritesEachFormatThatOpensAgainAndAKeyFileEncryptsTheJmf() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool);
      // the file browser starts in the device's storage
      File dir = Environment.getExternalStorageDirectory();
      Files.write(new File(dir, "a.mtl").toPath(), "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n".getBytes());
      Files.write(new File(dir, "a.obj").toPath(), ("mtllib a.mtl\no one\nusemtl red\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n"
            + "o two\nusemtl blue\nv 0 0 1\nv 1 0 1\nv 0 1 1\nf 4 5 6\n").getBytes());
      Files.write(new File(dir, "my.key").toPath(), "the user's own key".getBytes());
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(new File(dir, "a.obj"))).run(viewer);
      drawUntil(() -> viewer.getModel() != null);
      ViewerMenu menu = viewer.getViewerUi().getMenu();
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();

      for (String format : new String[] {"jmf", "jma", "obj", "3ds", "stl"}) {
         Model shownModel = viewer.getModel();
         tap(menu);
         tap(menu.getFilemenu());
         tap(menu.getSave());
         Widget box = topDialog(tool);
         Widget ok = box.find("messagebox-yes");
         // no output file is chosen for this export yet, in the tab of the last one either
         assertFalse(format, ok.isEnabled());
         tap(shown(box, format));
         Widget tab = box.<TabPanel>find("modelexport-tabs").getTabSelected();
         if (format.equals("jmf")) {
            tap(tab.find("exportpanel-keyLabel"));
            tap(shown(browser, "my.key"));
         }
         tap(tab.find("exportpanel-outputLabel"));
         tap(browser.getNewFile());
         type("x");
         tap(browser.getNewFileSave());
         assertTrue(format, ok.isEnabled());
         if (format.equals("jmf")) {
            // OK follows the tab shown
            tap(shown(box, "jma"));
            assertFalse(ok.isEnabled());
            tap(shown(box, "jmf"));
         }
         tap(ok);
         // the written file is opened again in place of the shown model, which kept its materials
         drawUntil(() -> viewer.getModel() != null && viewer.getModel() != shownModel);
         assertEquals(format, 2, shownModel.getNumMaterials());
         assertArrayEquals(format, sortedPositions(shownModel), sortedPositions(viewer.getModel()), 1e-6f);
         drawUntil(() -> topDialogText(tool).contains("exportOk"));
         tap(topDialog(tool).find("messagebox-yes"));
      }

      // the jmf went out encrypted with the chosen key, and opens again only with that key file
      File jmf = new File(dir, "x.jmf");
      assertEquals(4, Files.readAllBytes(jmf.toPath())[3] & 4);
      for (boolean withKey : new boolean[] {false, true}) {
         Model before = viewer.getModel();
         tap(menu);
         tap(menu.getFilemenu());
         tap(menu.getOpen());
         drawUntil(() -> topDialog(tool) != null && topDialog(tool).find("readersettings-modelB") != null);
         Widget importer = topDialog(tool);
         tap(importer.find("readersettings-modelB"));
         // the browser lists the folder again for models only: the key file leaves the list
         drawUntil(() -> label(browser, "x.jmf") != null && label(browser, "my.key") == null);
         tap(shown(browser, "x.jmf"));
         if (withKey) {
            tap(importer.find("readersettings-decryptB"));
            tap(shown(browser, "my.key"));
         }
         tap(importer.find("modelimport-open"));
         if (withKey) {
            drawUntil(() -> viewer.getModel() != before);
            assertEquals(2, viewer.getModel().getMeshes().size());
         } else {
            drawUntil(() -> topDialogText(tool).contains("failToLoad"));
            assertSame(before, viewer.getModel());
            tap(topDialog(tool).find("messagebox-yes"));
         }
      }
   }

   @Test
   public void theSidePanelsEditorsLieInsideItAndTheirTabsOpen() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      openTexturedBox(viewer);
      Panel contents = (Panel) viewer.getContents();
      // the model, its mesh, material and texture opened, as a tap in the model tree opens them
      Model model = viewer.getModel();
      MaterialStandard wood = model.getMaterial(0);
      viewer.getViewerController().showModelPanel(model);
      viewer.getViewerController().showMeshPanel(model.getMeshes().get(0));
      viewer.getViewerController().showMaterialPanel(wood);
      viewer.getViewerController().showTexturePanel(wood.getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTexture());
      drawFrames(5);
      Widget side = contents.find("viewer-toogleextensible");
      assertEquals(List.of(), ToolLayoutsTest.outside(side));
      assertTrue(contents.find("viewer-render").getWidthOnScreen() > WIDTH / 2);

      // the model editor's properties tab
      TabPanel modelTabs = viewer.getViewerUi().getModelEditor().find(w -> w instanceof TabPanel);
      dragIntoView(modelTabs.getTabTitleLabel(1));
      tap(modelTabs.getTabTitleLabel(1));
      assertEquals(1, modelTabs.getTabSelectedIndex());

      // the mesh editor's uv tab, whose title the user drags into its strip
      TabPanel meshTabs = viewer.getViewerUi().getMeshEditor().find(w -> w instanceof TabPanel);
      Widget uv = meshTabs.getTabTitleLabel(3), first = meshTabs.getTabTitleLabel(0);
      dragIntoView(first);
      // the strip follows the finger from its second move on
      int dx = (meshTabs.getLocationXOnScreen() + meshTabs.getWidthOnScreen() - uv.getLocationXOnScreen() - uv.getWidthOnScreen()) * 8 / 7 - 8;
      StartTest.drag(first.getLocationXOnScreen() + first.getWidthOnScreen() / 2, first.getLocationYOnScreen() + first.getHeightOnScreen() / 2, dx, 0);
      tap(uv);
      assertEquals(3, meshTabs.getTabSelectedIndex());
      assertEquals(List.of(), ToolLayoutsTest.outside(side));

      // the material editor's name takes a typed name, its maps tab opens
      TextField name = viewer.getViewerUi().getMaterialEditor().find("matproperties-name");
      dragIntoView(name);
      tap(name);
      for (int i = 0; i < 4; i++) {
         key(KeyEvent.KEYCODE_DEL);
      }
      type("oak");
      key(KeyEvent.KEYCODE_ENTER);
      assertEquals("oak", wood.getName());
      TabPanel matTabs = viewer.getViewerUi().getMaterialEditor().find(w -> w instanceof TabPanel);
      dragIntoView(matTabs.getTabTitleLabel(1));
      tap(matTabs.getTabTitleLabel(1));
      assertEquals(1, matTabs.getTabSelectedIndex());

      // the texture editor's parameters
      TabPanel texTabs = viewer.getViewerUi().getTextureEditor();
      dragIntoView(texTabs.getTabTitleLabel(1));
      tap(texTabs.getTabTitleLabel(1));
      assertEquals(1, texTabs.getTabSelectedIndex());
      assertEquals(List.of(), ToolLayoutsTest.outside(side));
   }

   @Test
   public void theShaderGeneratorUnloadsAndGeneratesFromItsButtons() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      openTexturedBox(viewer);
      MaterialStandard material = viewer.getModel().getMaterial(0);
      ViewerMenu menu = viewer.getViewerUi().getMenu();
      tap(menu);
      tap(menu.getRendermenu());
      tap(menu.getShadergen());
      drawFrames(2);
      Widget generator = ((Panel) viewer.getContents()).find("viewer-shadergen");
      Widget unload = generator.find("shadergen-unload"), generate = generator.find("shadergen-generate");
      dragIntoView(unload);
      assertEquals(List.of(), ToolLayoutsTest.outside(((Panel) viewer.getContents()).find("viewer-toogleextensible")));
      tap(unload);
      drawUntil(() -> material.getSurfaceDefault().getShader() == null);
      tap(generate);
      drawUntil(() -> material.getSurfaceDefault().getShader() != null);
   }

   @Test
   public void theExportDialogKeepsItsWidthWithALongKeyPath() throws Exception {
      PluginTool tool = drawingTool();
      ViewerModule viewer = openViewer(tool, StartTest::drawUntil);
      openTexturedBox(viewer);
      File key = new File(temp.getRoot(), "a-folder-whose-name-is-long/and-another-one-inside-it/the-users-own.key");
      Files.writeString(key.toPath(), "the user's own key");
      ViewerMenu menu = viewer.getViewerUi().getMenu();
      tap(menu);
      tap(menu.getFilemenu());
      tap(menu.getSave());
      Widget box = topDialog(tool);
      tap(shown(box, "jmf"));
      Widget tab = box.<TabPanel>find("modelexport-tabs").getTabSelected();
      tool.getHud().setBrowserDir(key.getParent());
      tap(tab.find("exportpanel-keyLabel"));
      tap(shown(tool.getHud().getFileBrowserComponent().getContents(), key.getName()));
      assertEquals(key.getPath(), tab.<TextField>find("exportpanel-key").getText());
      assertEquals(List.of(), ToolLayoutsTest.outside(box));
   }

   /**
    * A box with a textured material, in a folder whose path is long, opened in the viewer, whose
    * panels take it up.
    */
   private void openTexturedBox(ViewerModule viewer) throws Exception {
      File dir = new File(temp.getRoot(), "a-folder-whose-name-is-long/and-another-one-inside-it");
      assertTrue(dir.mkdirs());
      ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "wood.png"));
      Files.writeString(new File(dir, "box.mtl").toPath(), "newmtl wood\nKd 1 1 1\nmap_Kd wood.png\n");
      File obj = new File(dir, "box.obj");
      Files.writeString(obj.toPath(), "mtllib box.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nusemtl wood\nf 1/1 2/2 3/3\n");
      new OpenModelAction(OpenModelAction.fileToModelReaderSettings(obj)).run(viewer);
      drawUntil(() -> viewer.getModel() != null && viewer.getViewerUi().getModelInfoToogle().isEnabled());
   }

   /** Drags the side panel's toggles up or down until the widget shows in it, as a finger does. */
   static void dragIntoView(Widget widget) {
      ScrollPane pane = IxleDexApplication.get().getPluginScene().getTool().<ViewerModule>getCurrentModule().getViewerUi().getToogleScroll();
      for (int i = 0; i < 20; i++) {
         Viewport shown = pane.getViewportVisible();
         int below = shown.y - widget.getLocationYOnScreen(), above = widget.getLocationYOnScreen() + widget.getHeightOnScreen() - (shown.y + shown.height);
         int dy = MathFunc.clamp(below > 0 ? below : above > 0 ? -above : 0, -shown.height / 2, shown.height / 2);
         if (dy == 0) {
            return;
         }
         StartTest.drag(shown.x + shown.width / 2, shown.y + shown.height / 2 - dy / 2, 0, dy);
      }
   }
}
