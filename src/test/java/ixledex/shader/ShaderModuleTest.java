/*
 * Robolectric tests of the shader editor, driven through the shared StartTest helpers. Each test
 * starts the tool, opens the viewer and generates a MaterialShader for the material preview's
 * default surface. OpenShaderEditorAction then hands that shader to the viewer, which makes the
 * ShaderModule current. The first test checks what the module's Context shares with the viewer and
 * runs the default-shader, export and import actions against the file browser without drawing. The
 * other two use a drawing tool, compile edited fragment code and check the uniform panel and the
 * tab layout on screen.
 */
package ixledex.shader;

import static ixledex.tool.StartTest.HEIGHT;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.startedTool;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialogText;
import static ixledex.tool.StartTest.waitFor;
import static ixledex.tool.StartTest.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixledex.shader.action.ExportFragmentCode;
import ixledex.shader.action.ImportVertexCode;
import ixledex.shader.action.SetDefaultShaderAction;
import ixledex.shader.ui.ShaderUi;
import ixledex.shader.ui.UniformPanel;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.component.browser.FileBrowserComponent;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;
import ixledex.tool.ui.ToolLayoutsTest;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.ViewerModuleTest;
import ixledex.viewer.action.ui.OpenShaderEditorAction;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderParam;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shader editor as the viewer opens it, and its actions (compiling needs a GL context and is
 * left out).
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderModuleTest {
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();

   /**
    * The key event handed to performAction to confirm in the file browser; its character is a
    * newline.
    */
   private static final KeyEvent ENTER = new KeyEvent("test", 401, 1, 0, 10, '\n');

   @Test
   public void shaderEditorTakesTheViewersShaderAndLightsAndItsActionsWork() throws Exception {
      PluginTool tool = startedTool();
      ViewerModule viewer = ViewerModuleTest.openViewer(tool);
      MaterialStandard material = MaterialPreviewArea.createMaterial();
      MaterialShader shader = new ShaderGenerator(new ShaderGeneratorConfig())
         .generate(tool.getUI().getAssets(), ShaderParam.of(material.getSurfaceDefault(), false, false, false));

      new OpenShaderEditorAction(shader, material, false).run(viewer);
      // The switch to the shader editor does not happen within run(), so the test polls until the
      // tool reports it.
      waitFor(() -> tool.isInitialized() && tool.getCurrentModule() instanceof ShaderModule);
      ShaderModule module = tool.getCurrentModule();
      assertSame(viewer, tool.getPreviousModule());
      Context context = module.getContext();
      // The lights object is the viewer's own, not a copy, so light changes in one module show in
      // the other.
      assertSame(viewer.getSettings().getLights(), context.getLights());
      IMaterial edited = context.getMaterial();
      assertEquals(shader.getName(), edited.getName());
      assertSame(shader, edited.getSurface(null).getShader());
      // The edited material carries the generated shader on a surface other than the source
      // material's default surface.
      assertNotSame(material.getSurfaceDefault(), edited.getSurface(null));
      // the viewer below reloaded its layout with its own parts
      assertEquals("", loggedStackTraces());

      // SetDefaultShaderAction replaces the edited material with a MaterialStandard whose surface
      // already has a shader.
      new SetDefaultShaderAction().run(module);
      assertTrue(context.getMaterial() instanceof MaterialStandard);
      assertTrue(context.getMaterial().getSurface(null).getShader() != null);

      // exporting the fragment code saves it where the user says, then tells so
      File dir = temp.getRoot();
      FileBrowserComponent browser = tool.getHud().getFileBrowserComponent();
      FileBrowserPanel panel = browser.getContents();
      // The browser's folder and save name are set before the export opens it, so confirming the
      // new-file-save widget with ENTER writes dir/code with ".frag" added.
      tool.getHud().setBrowserDir(dir.getPath());
      browser.setSaveFile("code");
      new ExportFragmentCode("void main() {}").run(module);
      tool.getUI().performAction(panel.getNewFileSave(), ENTER, null);
      File saved = new File(dir, "code.frag");
      assertEquals("void main() {}", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
      // The dialog's texts serve as the failure message, so a wrong dialog shows what it said.
      assertTrue(topDialogText(tool), topDialogText(tool).contains("fragmentExportOk"));

      // importing reads the file that is picked
      String[] imported = new String[1];
      new ImportVertexCode(new IAnswer<String>() {
         public void onValid(String code) {
            imported[0] = code;
         }
      }).run(module);
      // The folder is listed on a worker; polling waits until no listing runs and the saved file
      // is in the list, which indexOf reports as -1 until then.
      waitFor(() -> listed(browser) && indexOf(panel, saved) >= 0);
      panel.getFiles().setSelectedIndex(indexOf(panel, saved));
      // ENTER on the file list picks the selected entry; the assertion right after shows that
      // ImportVertexCode has read it and called onValid by the time performAction returns.
      tool.getUI().performAction(panel.getFiles(), ENTER, null);
      assertEquals("void main() {}", imported[0]);
   }


   /** The viewer, drawn, opens the shader editor on the shader generated for its default material. */
   private static ShaderModule openedOnAGeneratedShader(PluginTool tool) throws Exception {
      ViewerModule viewer = ViewerModuleTest.openViewer(tool);
      MaterialStandard material = MaterialPreviewArea.createMaterial();
      MaterialShader shader = new ShaderGenerator(new ShaderGeneratorConfig())
         .generate(tool.getUI().getAssets(), ShaderParam.of(material.getSurfaceDefault(), false, false, false));
      new OpenShaderEditorAction(shader, material, false).run(viewer);
      // With a drawing tool, frames are drawn while polling, so the module switch made during a
      // frame can happen.
      drawUntil(() -> tool.isInitialized() && tool.getCurrentModule() instanceof ShaderModule);
      return tool.getCurrentModule();
   }

   @Test
   public void uniformPanelShowsTheVectorUniformsOfTheCompiledShader() throws Exception {
      PluginTool tool = drawingTool();
      ShaderModule module = openedOnAGeneratedShader(tool);

      // the fragment code gets three vector uniforms and is compiled
      module.getShaderUi().getFragmentShader().setText("precision mediump float;\nuniform vec2 offset;\n"
         + "uniform vec3 tint;\nuniform vec4 glow;\nvoid main() { gl_FragColor = glow + vec4(tint, 1.0) + offset.xyxy; }\n");
      tap(module.getShaderUi().getCompile());
      // The compile and the rebuilt uniform list show only after frames are drawn.
      drawFrames(3);

      // each one picked in the uniform tab shows its field, built from its layout
      tap(module.getShaderUi().getTabs2().getTabTitleLabel(1));
      UniformPanel panel = module.getShaderUi().getUniformPanel();
      ComboBox<ShaderUniform<?>> uniforms = panel.find("uniformpanel-uniforms");
      Panel editor = panel.find("uniformpanel-uniformEditor");
      int shown = 0;
      // Every listed uniform is selected in turn, but only the three declared in the code are
      // checked. Others listed from the shader are skipped with field left null, so shown must
      // reach exactly three.
      for (int i = 0; i < uniforms.getNumElements(); i++) {
         uniforms.setSelectedIndex(i);
         drawFrames(2);
         String name = uniforms.getElement(i).getName();
         Class<?> field = name.equals("offset") ? Vec2Field.class : name.equals("tint") ? Vec3Field.class
            : name.equals("glow") ? Vec4Field.class : null;
         if (field != null) {
            shown++;
            assertTrue(field.isInstance(editor.getWidget(0)));
            TextField x = editor.getWidget(0).find("x");
            assertEquals("0.0", x.getText());
            // The x field must be drawn and enabled, have a width and sit at or above the bottom
            // edge, which shows the layout placed it in the window.
            assertTrue(x.isRenderingAndEnabled() && x.getWidthOnScreen() > 0 && x.getLocationYOnScreen() >= 0);
         }
      }
      assertEquals(3, shown);
   }

   /** Where the file is listed; the list is filled on a worker, so a read in between gives -1. */
   private static int indexOf(FileBrowserPanel panel, File file) {
      // getElement can throw when the worker empties the list between the size check and the read;
      // that case counts as not found.
      try {
         for (int i = 0; i < panel.getFiles().getNumElements(); i++) {
            if (panel.getFiles().getElement(i).file.equals(file)) {
               return i;
            }
         }
      } catch (RuntimeException e) {
         // being refilled
      }
      return -1;
   }

   @Test
   public void theCodeScrollsInItsPaneAndEachTabIsTapped() throws Exception {
      PluginTool tool = drawingTool();
      ShaderUi ui = openedOnAGeneratedShader(tool).getShaderUi();
      drawFrames(2);

      // the generated vertex code, longer than the window is high, scrolls in a pane that keeps
      // the editor in the window: the fragment code's tab, then the lighting's, the textures' and
      // the shader's tabs take taps
      Widget code = ui.getVertexShader();
      // The code widget is taller than the window while its parent, the scroll pane, takes under
      // half of it, so the code scrolls instead of pushing the editor off screen.
      assertTrue(code.getHeightOnScreen() > HEIGHT && code.getParent().getHeightOnScreen() < HEIGHT / 2);
      assertEquals(List.of(), ToolLayoutsTest.outside(ui.getContents()));
      tap(ui.getTabsCode().getTabTitleLabel(1));
      assertEquals(1, ui.getTabsCode().getTabSelectedIndex());
      assertTrue(ui.getFragmentShader().isRenderingAndEnabled());
      // Titles 3 down to 1 are tapped in turn; each must lie fully inside the window's height and
      // become the selected tab, with nothing of the contents pushed outside.
      for (int tab = 3; tab >= 1; tab--) {
         Widget title = ui.getTabs().getTabTitleLabel(tab);
         assertTrue(title.getLocationYOnScreen() >= 0 && title.getLocationYOnScreen() + title.getHeightOnScreen() <= HEIGHT);
         tap(title);
         assertEquals(tab, ui.getTabs().getTabSelectedIndex());
         assertEquals(List.of(), ToolLayoutsTest.outside(ui.getContents()));
      }
   }
}
