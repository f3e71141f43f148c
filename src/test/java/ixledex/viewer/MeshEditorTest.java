/*
 * Tests the viewer's mesh editor on a sample the viewer opens from its launcher entry. The sample
 * is written as JMF into external storage: an OBJ/MTL pair is read, its second mesh's red geometry
 * gets a morph target, and the model is written back. tapTab scrolls the side panel and then the
 * tab strip with drags until a tab title is visible, then taps it. It is built on
 * ViewerModuleTest.dragIntoView. The tests step through every mesh editor tab on both meshes and
 * rename a geometry's material by typed keys, and each ends by requiring that no stack trace was
 * logged.
 */
package ixledex.viewer;

import static ixledex.tool.StartTest.drag;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.modelViewerEntry;
import static ixledex.tool.StartTest.startDrawing;
import static ixledex.tool.StartTest.tap;
import static ixledex.viewer.ViewerModuleTest.dragIntoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.ui.ToolLayoutsTest;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.camera.Viewport;
import com.ixledex.io.Stream;
import com.ixledex.material.IMaterial;
import com.ixledex.math.MathFunc;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshEditorTest {

   /**
    * The viewer from its launcher entry, with frames drawn, on its sample: a mesh with one red
    * geometry, and a mesh with a red and a blue one, whose red one has the morph target "smile".
    */
   public static ViewerModule viewerWithTwoMeshes() throws Exception {
      File dir = new File(Environment.getExternalStorageDirectory(), "3d/female-rogue");
      // mkdirs returns false when the folder already exists, so this requires a fresh external
      // storage.
      assertTrue(dir.mkdirs());
      Files.writeString(new File(dir, "a.mtl").toPath(), "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n");
      File obj = new File(dir, "a.obj");
      // Object "one" has one red face; "two" has a red face and then a blue one, so its geometries
      // 0 and 1 are red and blue.
      Files.writeString(obj.toPath(), "mtllib a.mtl\no one\nusemtl red\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n"
            + "o two\nusemtl red\nv 0 0 1\nv 1 0 1\nv 0 1 1\nf 4 5 6\nusemtl blue\nv 0 0 2\nv 1 0 2\nv 0 1 2\nf 7 8 9\n");
      ModelReaderSettings read = new ModelReaderSettings();
      read.stream = new Stream(obj.getPath());
      Model model = AssetManager.create(false).loadModelSync(read);
      // Mesh index 1 is "two", and its geometry 0 is the red one.
      VertexData vertices = model.getMeshes().get(1).getGeometries().get(0).getVertices();
      vertices.morphTargets = new MorphTargets();
      // The target is a clone of the geometry's own vertices, so "smile" exists but leaves the
      // positions unchanged.
      vertices.morphTargets.addTarget("smile", vertices.clone());
      ModelWriterSettings write = new ModelWriterSettings();
      write.stream = new Stream(new File(dir, "female-rogue.jmf").getPath());
      new JmfWriter().write(model, write);

      // Setting up the launcher entry before the tool starts drawing is what makes the viewer open
      // this sample.
      modelViewerEntry().setup();
      PluginTool tool = startDrawing();
      // Waits until the viewer is current, has the model, and has enabled the model info toggle,
      // so the editors can be opened.
      drawUntil(() -> tool.getCurrentModule() instanceof ViewerModule && ((ViewerModule) tool.getCurrentModule()).getModel() != null
            && ((ViewerModule) tool.getCurrentModule()).getViewerUi().getModelInfoToogle().isEnabled());
      return tool.getCurrentModule();
   }

   /** Drags the side panel, then the tab strip, until the tab's title shows, as a finger does; then taps it. */
   public static void tapTab(TabPanel tabs, int index) {
      Widget title = tabs.getTabTitleLabel(index);
      dragIntoView(title);
      // Three levels above the title label is assumed to be the strip's ScrollPane; the cast fails
      // if the layout nests it otherwise.
      ScrollPane strip = (ScrollPane) title.getParent().getParent().getParent();
      for (int i = 0; i < 20; i++) {
         Viewport shown = strip.getViewportVisible();
         // left is how far the title starts before the visible area, and right is how far it ends
         // past it; each is positive only on its own side.
         int left = shown.x - title.getLocationXOnScreen(), right = title.getLocationXOnScreen() + title.getWidthOnScreen() - (shown.x + shown.width);
         // For example, shown at x 100 and 400 wide with the title at x 600 and 80 wide, left is
         // -500 and right is 180, so dx is -180, within the ±200 clamp.
         int dx = MathFunc.clamp(left > 0 ? left : right > 0 ? -right : 0, -shown.width / 2, shown.width / 2);
         if (dx == 0) {
            break;
         }
         // The drag starts half of dx behind the centre, so it spans the middle of the strip; here
         // it goes from x 390 to 210.
         drag(shown.x + shown.width / 2 - dx / 2, shown.y + shown.height / 2, dx, 0);
      }
      tap(title);
      // Fails the test if the tap landed on another tab or did not select one.
      assertEquals(index, tabs.getTabSelectedIndex());
   }

   @Test
   public void everyTabOfTheMeshEditorOpensOnEachMesh() throws Exception {
      ViewerModule viewer = viewerWithTwoMeshes();
      TabPanel meshTabs = viewer.getViewerUi().getMeshEditor();
      ModelPreviewPanel targetPreview = meshTabs.find("morphtargets-preview");
      // The same TabPanel and preview widget are reused for each mesh; the tests go by
      // showMeshPanel, not by new editors.
      for (Mesh mesh : viewer.getModel().getMeshes()) {
         // the mesh as the double tap's pick opens it (the stand-in GPU reads back no pick)
         viewer.getViewerController().showMeshPanel(mesh);
         for (int i = 0; i < meshTabs.getNumTabs(); i++) {
            // Every tab is opened in turn, so each tab's panel is set up on this mesh.
            tapTab(meshTabs, i);
         }
         // Two frames let the tab contents take up the mesh before the checks.
         drawFrames(2);
         // the first mesh has no target, so its preview was resized with no model and no camera;
         // the second's "smile" is previewed
         boolean targets = mesh.getGeometries().get(0).getVertices().hasMorphTargets();
         // Mesh one has no targets, so no element is selected; mesh two's red geometry lists
         // "smile".
         assertEquals(targets ? "smile" : null, meshTabs.<ComboBox<String>>find("morphtargets-targets").getSelectedElement());
         assertEquals(targets, targetPreview.getModelInstance() != null);
      }
      tapTab(meshTabs, 0);
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void aGeometrysOpenOpensItsMaterialWhichTakesATypedName() throws Exception {
      ViewerModule viewer = viewerWithTwoMeshes();
      Mesh two = viewer.getModel().getMeshes().get(1);
      viewer.getViewerController().showMeshPanel(two);
      TabPanel meshTabs = viewer.getViewerUi().getMeshEditor();
      tapTab(meshTabs, 1);
      // The side panel that holds the editors is checked to lie within its own span and the window
      // after the tab opens.
      Panel side = ((Panel) viewer.getContents()).find("viewer-toogleextensible");
      assertEquals(List.of(), ToolLayoutsTest.outside(side));
      // the second geometry's row, under the first one; its "open" shows the material editor on
      // the geometry's material
      Panel rows = meshTabs.find("mesheditor-materials");
      Panel second = (Panel) rows.getWidget(1);
      // Row 1 must end, in on-screen Y, no later than row 0 begins, so the two rows do not
      // overlap.
      assertTrue(second.getLocationYOnScreen() + second.getHeightOnScreen() <= rows.getWidget(0).getLocationYOnScreen());
      // Finds the row's label whose text is "open"; its tap opens the material editor.
      Widget open = second.find(w -> w instanceof Label && "open".equals(((Label) w).getText()));
      dragIntoView(open);
      tap(open);
      // Geometry 1 of mesh "two" is the blue one, so the editor shows "blue".
      GeometryData blue = two.getGeometries().get(1);
      IMaterial material = blue.getMaterial();
      TextField name = viewer.getViewerUi().getMaterialEditor().find("matproperties-name");
      assertEquals("blue", name.getText());
      dragIntoView(name);
      tap(name);
      // Four deletes clear the four letters of "blue".
      for (int i = 0; i < 4; i++) {
         key(KeyEvent.KEYCODE_DEL);
      }
      // a slip of the finger, taken back
      for (int code : new int[] {KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_K}) {
         key(code);
      }
      // Enter commits the field to the material.
      key(KeyEvent.KEYCODE_ENTER);
      assertEquals("oak", material.getName());
      // The name is set on the geometry's existing material instance, not on a replacement.
      assertSame(material, blue.getMaterial());
      assertEquals("", loggedStackTraces());
   }
}
