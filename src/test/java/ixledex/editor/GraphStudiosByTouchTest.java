package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.rightTap;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.editor.WorldEditorProjectTest.touch;
import static ixledex.editor.WorldEditorProjectTest.type;
import static ixledex.tool.StartTest.drag;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.sceneTarget;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.ui.screen.animation.AnimGraphStudioPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.editor.SoftMenuButton;
import ixledex.editor.ui.screen.material.MaterialGraphStudioPanel;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;
import ixledex.tool.ui.animeditor.AnimNodeTimelinePanel;
import ixledex.tool.ui.grapheditor.GraphNodeWidget;
import ixledex.tool.ui.grapheditor.GraphOutWidget;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;
import ixledex.tool.ui.matgrapheditor.GraphPanel;
import ixledex.tool.ui.matgrapheditor.GraphRootWidget;

import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.math.Vec4;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The material and anim graph studios used as on a device: from the start, frames drawn, by taps,
 * drags and keys, with the studio's soft menu toggle on where a right click is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphStudiosByTouchTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /** Two taps on the widget's centre, the second within the time of a double tap. */
   private static void doubleTap(Widget widget) {
      drawFrames(1);
      int x = widget.getLocationXOnScreen() + widget.getWidthOnScreen() / 2;
      int y = sceneTarget().getAppSize().height - (widget.getLocationYOnScreen() + widget.getHeightOnScreen() / 2);
      for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
         touch(action, x, y);
      }
   }

   /**
    * In a new project, a graph added from the menu of its folder in the assets tree and opened by a
    * double tap: the studio's panel.
    */
   private static Panel studioOfANewGraph(PluginTool tool, String folder, String graph) {
      WorldEditorModule module = tool.getCurrentModule();
      newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, folder)), "add"));
      drawUntil(() -> topDialog(tool) != null && topDialog(tool).find(w -> w instanceof NewAssetPanel) != null);
      tap(topDialog(tool).find("messagebox-yes"));
      tap(shown(editor, folder).getParent().getWidget(0));
      doubleTap(shown(editor, graph));
      drawUntil(() -> !(module.getScreenManager().getCurrentScreen().getContents() instanceof EditorPanel));
      return (Panel) module.getScreenManager().getCurrentScreen().getContents();
   }

   /**
    * The graph's menu opened where a right click opens it: the studio's soft menu on, then a tap at
    * x, y, after which the soft menu is off.
    */
   private static Widget graphMenu(PluginTool tool, Panel studio, int x, int y) {
      CheckButton softMenu = studio.find(w -> w instanceof SoftMenuButton);
      tap(softMenu);
      drag(x, y, 0, 0);
      assertFalse(softMenu.isSelected());
      return tool.getUI().getPopup();
   }

   /** The node widget of the graph whose node is of that type. */
   private static GraphNodeWidget<?> node(Panel graph, Class<?> type) {
      return graph.find(w -> w instanceof GraphNodeWidget && type.isInstance(((GraphNodeWidget<?>) w).getNode()));
   }

   @Test
   public void materialGraphStudioAddsWiresAndEditsConstantsByTouch() throws Exception {
      PluginTool tool = drawingTool();
      MaterialGraphStudioPanel studio = (MaterialGraphStudioPanel) studioOfANewGraph(tool, "nodeMaterialGraphs", "materialgraph-1");
      GraphPanel graphPanel = studio.find("matgraphstudio-graph");
      // a plain tap on the graph opens nothing
      drag(450, 650, 0, 0);
      assertNull(tool.getUI().getPopup());

      // a Constant4 where the graph is empty, wired by a drag to the pixel colour: its x typed
      // shows in the generated code
      tap(shown(graphMenu(tool, studio, 450, 650), "constants"));
      tap(shown(tool.getUI().getPopup(), "constant4"));
      GraphNodeWidget<?> vec4 = node(graphPanel, ConstantVec4.class);
      Widget out = vec4.find(w -> w instanceof GraphOutWidget);
      Widget pixel = graphPanel.<GraphRootWidget>find("graph-end").getIoWidget(1);
      drag(out.getLocationXOnScreen() + 3, out.getLocationYOnScreen() + 7, pixel.getLocationXOnScreen() - out.getLocationXOnScreen(), pixel.getLocationYOnScreen() - out.getLocationYOnScreen());
      assertSame(vec4.getNode(), studio.getMaterialGraph().getMaterialGraph().getFragColor());
      tap(shown(vec4, "+"));
      tap(vec4.<Widget>find(w -> w instanceof Vec4Field).find("x"));
      type("\b\b\b0.25\n");
      MaterialShader shader = studio.<MaterialPreviewArea>find("matgraphstudio-preview").getMaterial().getSurface(null).getShader();
      drawUntil(() -> shader.getFragment() != null && shader.getFragment().contains("vec4(0.25, 0.0, 0.0, 0.0)"));

      // a Constant1 added where the output node stands takes the taps on its "+" and field, and
      // the keys typed next
      tap(shown(graphMenu(tool, studio, 100, 136), "constants"));
      tap(shown(tool.getUI().getPopup(), "constant1"));
      GraphNodeWidget<?> float1 = node(graphPanel, ConstantFloat.class);
      tap(shown(float1, "+"));
      tap(float1.find(w -> w instanceof TextField && "0.0".equals(((TextField) w).getText())));
      type("\b\b\b2.5\n");
      assertEquals(2.5f, ((ConstantFloat) float1.getNode()).getConstant(), 0f);
      assertEquals(new Vec4(0.25f, 0, 0, 0), ((ConstantVec4) vec4.getNode()).getConstant());
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void animGraphStudioOffersANewParamToItsBlendNode() throws Exception {
      PluginTool tool = drawingTool();
      AnimGraphStudioPanel studio = (AnimGraphStudioPanel) studioOfANewGraph(tool, "nodeAnimGraphs", "animgraph-1");
      Panel graphPanel = studio.find("animstudio-graph");
      tap(graphMenu(tool, studio, 100, 600).find("graph-animnode"));
      tap(graphMenu(tool, studio, 400, 600).find("graph-blendnode"));
      assertNotNull(node(graphPanel, AnimNode.class));
      // the anim node's track is drawn on its timeline, with the cursor a line 1 pixel wide
      drawFrames(2);
      assertEquals(1, studio.<AnimNodeTimelinePanel>find(w -> w instanceof AnimNodeTimelinePanel).getCursorSize());

      // a parameter "lean", Float, 0.75, added in the params panel
      tap(graphPanel.find("params-add"));
      Panel params = graphPanel.find("params-content");
      TextField name = params.find(w -> w instanceof TextField);
      tap(name);
      type("lean");
      tap(params.find(w -> w instanceof ComboBox));
      tap(shown(tool.getUI().getPopup(), "Float"));
      tap(params.find(w -> w instanceof TextField && w != name));
      type("\b\b\b0.75\n");
      assertEquals(0.75f, studio.getAnimGraph().value.getParams().getFloat("lean"), 0f);

      // the blend node's amount reference offers it at once
      GraphNodeWidget<?> blend = node(graphPanel, BlendNode.class);
      tap(shown(blend, "+"));
      tap(blend.find(w -> w instanceof ComboBox));
      tap(shown(tool.getUI().getPopup(), "lean"));
      assertEquals("lean", ((BlendNode) blend.getNode()).getAmountRef());
      assertEquals("", loggedStackTraces());
   }
}
