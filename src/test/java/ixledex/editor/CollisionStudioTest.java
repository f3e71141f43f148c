/*
 * Drives the editor with Robolectric taps to a model collision studio opened for a placed cube,
 * then checks the shapes the studio writes back to the object. studioOfACube walks from a new
 * project to the open studio and stores the tool, the inspector and the shape field's edit button
 * in fields. choose and kept rely on those fields, so studioOfACube must run first in each test.
 * kept leaves the studio by Back and returns the shape on the object's collision component, and
 * previewBody reads the preview panel's private rigid body. Each test compares the stack traces
 * logged before and after its steps, so any new logged exception fails it.
 */
package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.assertOnScreen;
import static ixledex.editor.PopupsByTouchTest.name;
import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.rightTap;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.editor.WorldEditorProjectTest.keys;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.key;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static ixledex.tool.StartTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.collision.CollisionPreviewPanel;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudio;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudioPanel;
import ixledex.tool.plugin.PluginTool;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.RigidBody;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Sphere;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The collision studio of a game object with a model, from the start by taps: compounds, its
 * layout, and a studio opened while the model loads.
 */
@RunWith(RobolectricTestRunner.class)
public class CollisionStudioTest {

   /**
    * Gives studioOfACube a fresh folder for the crate's source file in each test.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /**
    * Set by studioOfACube; choose and kept open popups and dialogs through it.
    */
   PluginTool tool;
   /**
    * Set by studioOfACube; kept reads the object's collision component from it after the studio
    * closes.
    */
   private GameObjectEditor inspector;
   /**
    * The shape field's edit button, found and tapped by studioOfACube to open the studio.
    */
   private Widget edit;

   /**
    * A new project; a unit cube committed, put in the level from its tree row's menu and given a
    * Collision Shape in the inspector; the studio then opened from the shape field's edit button.
    * With the asset worker paused (a slow load), the object's model is still loading.
    */
   ModelCollisionStudioPanel studioOfACube(boolean loading) throws Exception {
      tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      Project project = newProjectByMenu(tool, module);
      File obj = new File(tmp.newFolder("src"), "crate.obj");
      // The crate's geometry is written to disk so that the model import reads a real file.
      Files.writeString(obj.toPath(), WorldEditorProjectTest.CRATE_OBJ);
      AssetRepositoryJobsTest.importModel(project.getAssetRepository(), obj, "/");
      EditorPanel editor = module.getEditor().getContents();
      // Both side panels are shown so that the tree rows and the inspector can be found and
      // tapped.
      tap(editor.find("editor-showhideleft"));
      tap(editor.find("editor-showhideright"));
      // The first widget of the models folder's row is tapped so that the crate row can be found
      // below it.
      tap(shown(editor, "nodeModels").getParent().getWidget(0));
      // Pausing here, before the object is placed, holds back the model load that the placement
      // queues; with false the worker runs as usual.
      IxleDex.get().requestWorker().pause(loading);
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor, "crate")), "instanciate"));
      name(tool, "box");
      inspector = module.getEditor().getGameObjectEditor();
      // The inspector has the new object only after some frames, so the Add button is tapped once
      // it does.
      drawUntil(() -> inspector.getGameObjectAsset() != null);
      tap(inspector.find("gameobject-add"));
      tap(shown(tool.getUI().getPopup(), "physic"));
      tap(shown(tool.getUI().getPopup(), "collision"));
      tap(shown(tool.getUI().getPopup(), "Collision Shape"));
      // Waits until the chosen component is on the object, so that its panel exists in the
      // inspector.
      drawUntil(() -> inspector.getGameObjectAsset().get().collision != null);
      ComponentPanel shapePanel = inspector.find(w -> w instanceof ComponentPanel && ((ComponentPanel) w).getComponent().getComponentClass() == CollisionShapeComponent.class);
      // The edit button is the one Label in the Shape field that is not a TextField, since a text
      // field is also a Label.
      edit = ((Panel) WorldEditorProjectTest.fieldWidget(shapePanel, "Shape")).find(w -> w instanceof Label && !(w instanceof TextField));
      // Scrolled into view first so that the tap lands on the button and not outside the visible
      // area.
      WorldEditorProjectTest.scrollTo(edit);
      tap(edit);
      drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof ModelCollisionStudio);
      // Two more frames are drawn so that the studio is laid out before its widgets are tapped.
      drawFrames(2);
      return ((ModelCollisionStudio) module.getScreenManager().getCurrentScreen()).getContents();
   }

   /**
    * Opens the studio's type list and taps the entry with that text; tool must already be set by
    * studioOfACube.
    */
   private void choose(ModelCollisionStudioPanel studio, String type) {
      tap(studio.find("modelcolstudio-type"));
      tap(shown(tool.getUI().getPopup(), type));
   }

   /** Back leaves the studio, whose question is answered with yes; the object's shape. */
   private CollisionShape kept() {
      // Back asks whether to keep the edit, and the dialog's yes button answers it.
      key(KeyEvent.KEYCODE_BACK);
      drawFrames(2);
      tap(topDialog(tool).find("messagebox-yes"));
      drawFrames(2);
      // The cast assumes that the object's collision component is the Collision Shape added in
      // studioOfACube.
      return ((CollisionShapeComponent) inspector.getGameObjectAsset().get().collision).shape;
   }

   /**
    * Reads the private rigidBody field of the studio's preview panel by reflection. It is null
    * until a preview body has been built, which the loading test waits on.
    */
   private static RigidBody previewBody(ModelCollisionStudioPanel studio) throws ReflectiveOperationException {
      Field body = CollisionPreviewPanel.class.getDeclaredField("rigidBody");
      body.setAccessible(true);
      return (RigidBody) body.get(studio.find("modelcolstudio-preview"));
   }

   @Test
   public void aHullTurnedCompoundBecomesABoxAndASphereTypedInTheStudio() throws Exception {
      ModelCollisionStudioPanel studio = studioOfACube(false);
      // A snapshot of the log; the equality checks below pass only if no new stack trace was
      // logged in between.
      String logged = loggedStackTraces();
      // Twelve backspaces and twelve deletes, typed before a value, remove the field's old text on
      // both sides of the cursor.
      String clear = "\b".repeat(12) + "\u007f".repeat(12);
      choose(studio, "ConvexHull");
      tap(studio.find("modelcolstudio-compound"));
      // Once the hull has been moved into the compound, the type list shows None.
      assertEquals("None", String.valueOf(studio.<ComboBox<?>>find("modelcolstudio-type").getSelectedElement()));
      assertEquals(logged, loggedStackTraces());

      // the hull's place takes a box 2 wide; "add", then a sphere of radius 0.75
      choose(studio, "Box");
      tap(studio.find("modelcolstudio-editvolume"));
      keys(studio.find("modelcolstudio-bwidth"), clear + "2\n");
      key(KeyEvent.KEYCODE_BACK);
      tap(studio.find("modelcolstudio-shapeadd"));
      choose(studio, "Sphere");
      tap(studio.find("modelcolstudio-editvolume"));
      keys(studio.find("modelcolstudio-sradius"), clear + "0.75\n");
      key(KeyEvent.KEYCODE_BACK);
      CollisionShape set = kept();
      assertEquals(2, set.getNumChildShapes());
      Box box = new Box(new Vec3(), new Vec3());
      set.getChildShape(0).getBox(box);
      // The box is centred, so its max corner holds half of each side: a width of 2 gives x = 1,
      // and the untouched sides give 0.5.
      assertEquals(new Vec3(1, 0.5f, 0.5f), box.getMax());
      Sphere sphere = Sphere.empty();
      set.getChildShape(1).getSphere(sphere);
      assertEquals(0.75f, sphere.getRadius(), 0f);
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void theStudioAndItsOpenTypeListLieInTheWindowWithALongShapeInTheCompound() throws Exception {
      // Opened without a held load; the checks here are only about layout.
      ModelCollisionStudioPanel studio = studioOfACube(false);
      // the longest name a shape list shows
      choose(studio, "ConvexDecomposition");
      tap(studio.find("modelcolstudio-compound"));
      tap(studio.find("modelcolstudio-type"));
      drawFrames(2);
      // Both the studio and the open type popup are walked, since the popup is not a child of the
      // studio.
      for (Widget root : new Widget[] {studio, tool.getUI().getPopup()}) {
         root.traverse(w -> {
            // Only widgets that are visible, with their parents, must lie on the screen; hidden
            // ones may be anywhere.
            if (w.isVisibleHerited()) {
               assertOnScreen(w);
            }
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
         });
      }
   }

   @Test
   public void aHullChosenWhileTheModelLoadsIsPreviewedOnceItIsInAndSetOnTheObject() throws Exception {
      ModelCollisionStudioPanel studio;
      String logged;
      try {
         // With true, the cube's model load waits in the paused worker, so the studio opens before
         // the model is in.
         studio = studioOfACube(true);
         logged = loggedStackTraces();
         choose(studio, "ConvexHull");
         // The hull is chosen before the model has loaded, so no preview body exists yet.
         assertNull(previewBody(studio));
      } finally {
         // the load goes on: the worker takes up its queue with the next task queued
         IxleDex.get().requestWorker().pause(false);
         IxleDex.get().requestWorker().queue(new Task<Boolean>(task -> true));
      }
      // The preview body appears once the worker has run the load; a reflection failure is
      // rethrown as an AssertionError so that it fails the test from inside the condition.
      drawUntil(() -> {
         try {
            return previewBody(studio) != null;
         } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
         }
      });
      // the cube's hull
      assertEquals(12, previewBody(studio).getCollisionShape().getConvexHullVolume().getFaceData().getNumFaces());
      assertEquals(12, kept().getConvexHullVolume().getFaceData().getNumFaces());
      assertEquals(logged, loggedStackTraces());
   }
}
