package ixledex.editor;

import static ixledex.tool.StartTest.HEIGHT;
import static ixledex.tool.StartTest.WIDTH;
import static ixledex.tool.StartTest.drawFrames;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.startDrawing;
import static ixledex.tool.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.AssetRepositoryJobsTest;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionRetargetInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.LevelTree;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.EditorMenu;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.animation.AnimGraphStudioPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.material.MaterialBuildPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.editor.ui.screen.editor.ManipulationPivot;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.motion.retargermapper.JointToJointList;
import ixledex.editor.ui.screen.motion.retargermapper.MotionRetargetPanel;
import ixledex.editor.ui.screen.motion.retargermapper.MotionRetargetStudio;
import ixledex.editor.ui.screen.motion.retargetpreview.MotionRetargetPreviewStudio;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.editor.ui.screen.model.collision.CollisionPreviewPanel;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudio;
import ixledex.editor.ui.screen.model.collision.ModelCollisionStudioPanel;
import ixledex.editor.ui.screen.model.importer.ModelImportStudio;
import ixledex.editor.version.Version;
import ixledex.tool.IxleDexApplication;
import ixledex.tool.StartTest;
import ixledex.tool.api.AnswerSync;
import ixledex.tool.api.IAnswer;
import ixledex.tool.editor.WorldEditorActivity;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.plugin.ui.screen.ScreenManager;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;
import ixledex.tool.ui.ToolLayoutsTest;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.grapheditor.GraphNodeWidget;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.gamekit.component.OmniLightComponent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.light.Light;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.math.Point;
import com.ixledex.math.Color3;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.RigidBody;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.util.Tree;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The world editor as the application starts it: projects, levels, game objects and versioning
 * driven through the editor's actions, with the editor's dialogs answered as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldEditorProjectTest {

   /** A unit cube standing on the ground, as an OBJ file. */
   static final String CRATE_OBJ = "v -0.5 0 -0.5\nv 0.5 0 -0.5\nv 0.5 0 0.5\nv -0.5 0 0.5\nv -0.5 1 -0.5\nv 0.5 1 -0.5\nv 0.5 1 0.5\nv -0.5 1 0.5\n"
         + "f 1 2 3\nf 1 3 4\nf 5 7 6\nf 5 8 7\nf 1 5 6\nf 1 6 2\nf 2 6 7\nf 2 7 3\nf 3 7 8\nf 3 8 4\nf 4 8 5\nf 4 5 1\n";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   private PluginTool tool;
   private WorldEditorModule module;
   /** Answers a message box, or leaves it open with null. */
   private Function<MessageBox, MessageBox.MessageResult> user = box -> null;
   private final Set<MessageBox> answered = new HashSet<>();

   @Before
   public void start() throws Exception {
      Robolectric.buildActivity(WorldEditorActivity.class).setup();
      tool = IxleDexApplication.get().getPluginScene().getTool();
      await(tool::isInitialized);
      module = tool.getCurrentModule();
   }

   // ---------------------------------------------------------------------------------------
   // The user

   @SuppressWarnings("unchecked")
   private List<Widget> dialogs() throws Exception {
      Field dialogs = UI.class.getDeclaredField("dialogs");
      dialogs.setAccessible(true);
      return new ArrayList<>((List<Widget>) dialogs.get(tool.getUI()));
   }

   private void answerDialogs() throws Exception {
      for (Widget dialog : dialogs()) {
         if (!dialog.isVisible() || !(dialog instanceof Panel)) {
            continue;
         }
         MessageBox box = ((Panel) dialog).find(w -> w instanceof MessageBox);
         if (box != null && !answered.contains(box)) {
            MessageBox.MessageResult result = user.apply(box);
            if (result != null) {
               answered.add(box);
               box.onChoose(result);
            }
         }
      }
   }

   private void await(BooleanSupplier done) throws Exception {
      long end = System.currentTimeMillis() + 60_000;
      while (!done.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out");
         }
         answerDialogs();
         Thread.sleep(20);
      }
   }

   private static boolean shows(MessageBox box, Object text) {
      return box.find(w -> w instanceof Label && ((Label) w).getTextObject() == text) != null;
   }

   private static boolean holds(MessageBox box, Class<?> content) {
      return box.find(content::isInstance) != null;
   }

   /** The user names himself in the committer panel and answers the restore question as given. */
   private void userRestoresSnapshot(boolean restore) {
      user = box -> {
         if (holds(box, UserPanel.class)) {
            TextField name = box.find(w -> w instanceof TextField && User.DEFAULT_USER_NAME.equals(((TextField) w).getText()));
            name.setText("");
            type(name, "Ann");
            return MessageBox.MessageResult.Yes;
         }
         if (shows(box, WorldEditorTxt.restoreLatestVersion)) {
            return restore ? MessageBox.MessageResult.Yes : MessageBox.MessageResult.No;
         }
         return null;
      };
   }

   /** Runs on the editor's action queue, after what is queued there, and waits for the end. */
   private void act(Runnable action) throws Exception {
      CompletableFuture<Boolean> done = new CompletableFuture<>();
      tool.getActions().queueAction(new Task<Boolean>(task -> {
         try {
            action.run();
            done.complete(true);
         } catch (Throwable t) {
            done.completeExceptionally(t);
         }
         return true;
      }));
      await(done::isDone);
      done.get();
   }

   private Project openProject(File dir) throws Exception {
      CompletableFuture<Project> opened = new CompletableFuture<>();
      module.getActions().openProject(dir, new IAnswer<Project>() {
         @Override
         public void onValid(Project project) {
            opened.complete(project);
         }
      });
      await(opened::isDone);
      return opened.get();
   }

   private static List<String> names(LevelAsset[] levels) {
      List<String> names = new ArrayList<>();
      for (LevelAsset level : levels) {
         names.add(level.getName());
      }
      return names;
   }

   private static List<String> names(Iterable<GameObjectAsset> gameObjects) {
      List<String> names = new ArrayList<>();
      for (GameObjectAsset go : gameObjects) {
         names.add(go.getName());
      }
      return names;
   }

   private static String revision(Project project) {
      return project.getVersioning().getRevision().getRevisionId();
   }

   /** From the start, drawing: a new project, its level made through the actions. */
   private Project drawnProjectWithALevel() throws Exception {
      startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      drawFrames(2);
      act(() -> module.getActions().addLevel());
      return project;
   }

   /** The user types this name into the next new game object panels; returns the answers before. */
   private Function<MessageBox, MessageBox.MessageResult> userNamesTheGameObject(String typed) {
      Function<MessageBox, MessageBox.MessageResult> before = user;
      user = box -> {
         if (holds(box, NewGameObjectPanel.class)) {
            ((TextField) box.find(w -> w instanceof TextField)).setText(typed);
            return MessageBox.MessageResult.Yes;
         }
         return before.apply(box);
      };
      return before;
   }

   /** A game object named by the user in the new game object panel. */
   private GameObjectAsset addGameObject(Level level, String name) throws Exception {
      Function<MessageBox, MessageBox.MessageResult> before = userNamesTheGameObject(" " + name + " ");
      int count = level.get().getNumGameObjects();
      act(() -> module.getActions().addGameObject(level, null, null));
      await(() -> level.get().getNumGameObjects() > count);
      user = before;
      return level.get().getGameObjectRoots().get(count);
   }

   private void undo() throws Exception {
      module.getActions().restorePrevious();
      act(() -> { });
   }

   private void redo() throws Exception {
      module.getActions().restoreNext();
      act(() -> { });
   }

   private static KeyEvent key(Object source, char c) {
      return new KeyEvent(source, 401, 0, 0, c == '\n' ? 10 : 0, c);
   }

   /** Types into a text field as the keyboard does. */
   private void type(TextField field, String text) {
      try {
         Method press = TextField.class.getDeclaredMethod("onKeyPressed", UI.class, KeyEvent.class);
         press.setAccessible(true);
         for (char c : text.toCharArray()) {
            press.invoke(field, tool.getUI(), key(field, c));
         }
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Scrolls the inspector to the field, taps it and hands the text in as keys on the surface
    * view, frames drawn.
    */
   static void keys(TextField field, String text) {
      scrollTo(field);
      tap(field);
      type(text);
   }

   /**
    * The text as keys on the surface view, frames drawn: letters, digits, '-', '.', '/', '\b'
    * (delete), '\u007f' (forward delete) and '\n' (enter).
    */
   static void type(String text) {
      for (char c : text.toCharArray()) {
         StartTest.key(c == '\b' ? android.view.KeyEvent.KEYCODE_DEL : c == '\n' ? android.view.KeyEvent.KEYCODE_ENTER
            : c == '\u007f' ? android.view.KeyEvent.KEYCODE_FORWARD_DEL
            : c == '-' ? android.view.KeyEvent.KEYCODE_MINUS : c == '.' ? android.view.KeyEvent.KEYCODE_PERIOD
            : c == '/' ? android.view.KeyEvent.KEYCODE_SLASH
            : c <= '9' ? android.view.KeyEvent.KEYCODE_0 + c - '0' : android.view.KeyEvent.KEYCODE_A + c - 'a');
      }
   }

   /** Scrolls the panels that hold the widget so that it shows. */
   static void scrollTo(Widget widget) {
      for (Widget w = widget.getParent(); w != null; w = w.getParent()) {
         if (w instanceof ScrollPane) {
            ((ScrollPane) w).ensureVisible(widget);
         }
      }
      StartTest.drawFrames(2);
   }

   /** The editor widget in the row of the field labelled so. */
   static Widget fieldWidget(Panel panel, String label) {
      for (int i = 0; i < panel.getNumWidgets() - 1; i++) {
         Widget w = panel.getWidget(i);
         if (w instanceof Label && label.equals(((Label) w).getText())) {
            return panel.getWidget(i + 1);
         }
      }
      throw new AssertionError("no field " + label);
   }

   // ---------------------------------------------------------------------------------------
   // Tests

   @Test
   public void projectIsCreatedSavedAndReopened() throws Exception {
      // the module starts with no project
      assertNull(module.getProject());
      assertEquals(0, module.getLevels().length);
      assertNotNull(tool.getUI().getAssets().models);

      File dir = tmp.newFolder("world");
      userRestoresSnapshot(false);
      Project project = openProject(dir);
      assertSame(project, module.getProject());
      assertTrue(project.getBundle().exists());
      assertTrue(new File(dir, "user.json").exists());
      assertEquals("Ann", project.getUser().getUserName());
      // the new project is commit 1.0 on master
      assertEquals("1.0", revision(project));
      assertTrue(project.getSaving().isSaved());
      Version master = project.getRepository().getVersionOnMaster();
      assertTrue(project.getVersioning().getRevision().isIdentical(master));
      assertEquals("Ann", master.getPersonIdent().getName());
      assertEquals(0, project.getRepository().getVersions().getNumChilds());

      // edits go to snapshots, a save commits 1.1 on master
      act(() -> module.getActions().addLevel());
      assertFalse(project.getSaving().isSaved());
      act(() -> module.getActions().setLevelName(module.getLevel().get(), "hall"));
      module.getActions().saveProject();
      act(() -> { });
      assertEquals("1.1", revision(project));
      assertTrue(project.getSaving().isSaved());
      assertTrue(project.getVersioning().getRevision().isIdentical(project.getRepository().getVersionOnMaster()));

      // deleting the history keeps the saved versions only
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> shows(box, WorldEditorTxt.deleteHistoyQ) ? MessageBox.MessageResult.Yes : base.apply(box);
      module.getActions().clearHistory();
      act(() -> { });
      user = base;
      Tree<Version> history = project.getRepository().getVersions();
      assertEquals("1.0", history.get().getRevisionId().getRevisionId());
      assertEquals(1, history.getNumChilds());
      assertEquals(0, history.getChild(0).getNumChilds());
      assertTrue(project.getVersioning().getRevision().isIdentical(history.getChild(0).get()));

      // more edits, then the project is closed: they are kept in a snapshot
      act(() -> module.getActions().addLevel());
      act(() -> project.getSaving().autoSaveOnClose());
      assertEquals("1.1.1", revision(project));

      // reopened: the user may go back to the saved version ...
      Project saved = openProject(dir);
      assertEquals("1.1", revision(saved));
      assertEquals("Ann", saved.getUser().getUserName());
      assertEquals(List.of("hall"), names(saved.getAssetRepository().getLevels()));

      // ... or on with the snapshot
      userRestoresSnapshot(true);
      Project restored = openProject(dir);
      assertEquals("1.1.1", revision(restored));
      List<String> levels = names(restored.getAssetRepository().getLevels());
      levels.sort(null);
      assertEquals(List.of("default_name", "hall"), levels);
   }

   @Test
   public void projectFilesThatCannotBeReadAreRefused() throws Exception {
      File old = tmp.newFolder("old");
      Files.write(new File(old, "project.worldproject.json").toPath(),
         "{\"world_project\":{\"xml_version\":{\"value\":\"16\"}}}".getBytes(StandardCharsets.UTF_8));
      Project project = new Project(module, new ProjectBundle(old));
      assertEquals(Project.ProjectOpenState.VersionTooOldUpgradeTo126, project.open());
      assertFalse(project.isLoading());

      File broken = tmp.newFolder("broken");
      Files.write(new File(broken, "project.worldproject.json").toPath(), "{ no".getBytes(StandardCharsets.UTF_8));
      assertEquals(Project.ProjectOpenState.UnknownError, new Project(module, new ProjectBundle(broken)).open());
   }

   @Test
   public void theMenuNeedsAnOpenProjectAndClosingOneReleasesItsLevel() throws Exception {
      // frames are drawn: closing releases the level on the GL thread
      StartTest.startDrawing();
      EditorMenu menu = (EditorMenu) module.getMenu();
      List<Menu> needProject = List.of(menu.getSave(), menu.getClose(), menu.getHistorymenu(), menu.getPlugins());
      needProject.forEach(item -> assertFalse(item.isEnabled()));

      userRestoresSnapshot(true);
      File dir = tmp.newFolder("world");
      openProject(dir);
      needProject.forEach(item -> assertTrue(item.isEnabled()));
      act(() -> module.getActions().addLevel());
      GameObjectAsset eye = addGameObject(module.getLevel(), "eye");
      GameObject running = eye.get();

      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> shows(box, TTxt.closeWithoutSave) ? MessageBox.MessageResult.Yes : base.apply(box);
      module.getActions().closeProject();
      await(() -> {
         StartTest.drawFrames(1);
         return module.getProject() == null && needProject.stream().noneMatch(Menu::isEnabled);
      });
      StartTest.drawFrames(2);
      assertNotSame(running, eye.get());

      // opened again, the kept level is drawn with the editor's grid built anew
      openProject(dir);
      await(() -> {
         StartTest.drawFrames(1);
         return module.getLevel() != null && !module.getLevel().isEmpty();
      });
      StartTest.drawFrames(2);
      assertEquals("", StartTest.loggedStackTraces());
   }

   @Test
   public void framesDrawnWhileAProjectClosesShowNothingItsCloseDestroyed() throws Exception {
      StartTest.startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      addGameObject(module.getLevel(), "eye");
      StartTest.drawFrames(2);
      // the close's GL part runs at once on this thread, which draws the frames; the project is
      // still the module's until the action queue drops it
      module.getWorldEditorRenderer().destroyProjectForClose(project, new AnswerSync<>());
      StartTest.drawFrames(2);
      assertEquals("", StartTest.loggedStackTraces());
   }

   @Test
   public void levelAndGameObjectEditsAreUndoneAndRedone() throws Exception {
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      Level level = module.getLevel();

      GameObjectAsset crate = addGameObject(level, "crate");
      assertEquals("crate", crate.getName());
      assertSame(crate, module.getEditor().getGameObjectEditor().getGameObjectAsset());
      act(() -> module.getActions().renameGameObject(module.newChangeTracker(), crate, "box"));
      assertEquals("1.0.3", revision(project));
      // removed once the user confirms
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> shows(box, WorldEditorTxt.removeGameObject) ? MessageBox.MessageResult.Yes : base.apply(box);
      act(() -> module.getActions().removeGameObject(level.get(), crate));
      act(() -> { });
      assertTrue(level.isEmpty());
      assertEquals("1.0.4", revision(project));

      // undo: back to the stored versions, one step each
      undo();
      assertEquals("1.0.3", revision(project));
      assertEquals(List.of("box"), names(module.getLevel().get().getGameObjectRoots()));
      undo();
      assertEquals(List.of("crate"), names(module.getLevel().get().getGameObjectRoots()));
      undo();
      assertEquals(List.of(), names(module.getLevel().get().getGameObjectRoots()));
      undo();
      assertEquals("1.0", revision(project));
      assertEquals(0, module.getLevels().length);

      // redo follows the newest child
      redo();
      redo();
      assertEquals(List.of("crate"), names(module.getLevel().get().getGameObjectRoots()));
      redo();
      assertEquals(List.of("box"), names(module.getLevel().get().getGameObjectRoots()));
      redo();
      assertTrue(module.getLevel().isEmpty());
      assertNull(project.getRepository().getProjectNextVersion());
   }

   @Test
   public void componentFieldsAreEditedThroughTheirAnnotations() throws Exception {
      userRestoresSnapshot(false);
      openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      GameObjectAsset eye = addGameObject(module.getLevel(), "eye");
      GameObjectEditor inspector = module.getEditor().getGameObjectEditor();

      // a camera from the add menu of the inspector
      Menu camera = inspector.find(w -> w instanceof Menu && "Camera".equals(((Menu) w).getText()));
      act(() -> tool.getUI().performAction(camera, key(camera, '\n'), null));
      ComponentAsset cameraAsset = eye.getComponents().iterator().next();
      assertEquals(CameraComponent.class, cameraAsset.getComponentClass());
      ComponentPanel panel = inspector.find(w -> w instanceof ComponentPanel);

      // the annotations name the fields and pick their editors
      Widget fov = fieldWidget(panel, "Field of view");
      assertTrue(fov instanceof Slider2);
      Label fovLabel = panel.find(w -> w instanceof Label && "Field of view".equals(((Label) w).getText()));
      assertEquals("vertical, in degrees", ((Label) fovLabel.getTooltip()).getText());
      TextField near = (TextField) fieldWidget(panel, "Near");
      assertEquals("0.1", near.getText());

      // typed values reach the asset and the running component; text that is no number is refused
      // once the edit is finished
      act(() -> {
         near.setText("");
         type(near, "0.5");
         type(near, "x\n");
      });
      assertEquals(0.5f, cameraAsset.<Float>get("zNear"), 0f);
      assertEquals(0.5f, eye.get().camera.zNear, 0f);
      assertEquals("0.5", near.getText());
      String edited = revision(module.getProject());

      // undo goes back before the edit, redo brings the stored value back into the new component
      undo();
      CameraComponent restored = module.getLevel().get().getGameObjectRoots().get(0).get().camera;
      assertEquals(0.1f, restored.zNear, 0f);
      redo();
      assertEquals(edited, revision(module.getProject()));
      GameObjectAsset eyeBack = module.getLevel().get().getGameObjectRoots().get(0);
      assertEquals(0.5f, eyeBack.get().camera.zNear, 0f);

      // made a prefab: the object now extends a bank copy of itself and keeps its values
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> {
         if (holds(box, NewAssetPanel.class)) {
            ((TextField) box.find(w -> w instanceof TextField)).setText("/cam");
            return MessageBox.MessageResult.Yes;
         }
         return base.apply(box);
      };
      act(() -> module.getActions().convertToGameObjectBank(module.getLevel(), eyeBack));
      await(() -> module.getGameObjectBank("/cam") != null);
      assertSame(module.getGameObjectBank("/cam"), eyeBack.getExtend());
      assertEquals(0.5f, eyeBack.get().camera.zNear, 0f);

      // a field of the instance differs from the prefab until it is reverted from its label's menu
      act(() -> inspector.setGameObject(eyeBack));
      ComponentPanel instancePanel = inspector.find(w -> w instanceof ComponentPanel);
      TextField instanceNear = (TextField) fieldWidget(instancePanel, "Near");
      Label nearLabel = instancePanel.find(w -> w instanceof Label && "Near".equals(((Label) w).getText()));
      assertNull(nearLabel.getMenuPopup());
      act(() -> {
         instanceNear.setText("");
         type(instanceNear, "0.7");
      });
      assertEquals(0.7f, eyeBack.get().camera.zNear, 0f);
      Menu revert = nearLabel.getMenuPopup().find(w -> w instanceof Menu);
      act(() -> tool.getUI().performAction(revert, key(revert, '\n'), null));
      assertEquals(0.5f, eyeBack.get().camera.zNear, 0f);
      assertEquals("0.5", instanceNear.getText());
      assertNull(nearLabel.getMenuPopup());
   }

   /** A Script component added from the inspector's menu, its class name typed in its Class field. */
   private ScriptComponentSandbox addScript(GameObjectAsset go, String className) throws Exception {
      Menu script = module.getEditor().getGameObjectEditor().find(w -> w instanceof Menu && "Script".equals(((Menu) w).getText()));
      act(() -> tool.getUI().performAction(script, key(script, '\n'), null));
      act(() -> type(classField().find(w -> w instanceof TextField), className));
      reloadScript();
      return (ScriptComponentSandbox) go.getComponent(go.getComponents().iterator().next());
   }

   private Panel classField() {
      return (Panel) fieldWidget(module.getEditor().getGameObjectEditor().find(w -> w instanceof ComponentPanel), "Class");
   }

   /** The button beside the Class field, which loads the class again. */
   private void reloadScript() throws Exception {
      Button reload = classField().find(w -> w.getClass() == Button.class);
      act(() -> tool.getUI().performAction(reload, key(reload, '\n'), null));
   }

   @Test
   public void scriptClassesOnTheScriptClasspathBecomeTheObjectsScripts() throws Exception {
      startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      GameObjectAsset hero = addGameObject(module.getLevel(), "hero");

      // the user's classes, Spin compiled into <project>/scripts, Jarred into scripts.jar
      File src = tmp.newFolder("src"), scripts = new File(project.getDir(), "scripts");
      String base = "package game.logic; public class %s extends com.ixledex.gamekit.component.ScriptComponent { %s }";
      Files.writeString(new File(src, "Spin.java").toPath(), String.format(base, "Spin", "public static int updates; @Override public void update(long t) { updates++; }"));
      Files.writeString(new File(src, "Jarred.java").toPath(), String.format(base, "Jarred", ""));
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", scripts.getPath(), src + "/Spin.java", src + "/Jarred.java"));
      File jarred = new File(scripts, "game/logic/Jarred.class");
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(project.getDir(), "scripts.jar")))) {
         jar.putNextEntry(new JarEntry("game/logic/Jarred.class"));
         Files.copy(jarred.toPath(), jar);
      }
      assertTrue(jarred.delete());

      // a class name given before any classpath is set finds no class
      ScriptComponentSandbox heroScript = addScript(hero, ".Spin");
      assertNull(heroScript.getScript());

      // the options' script panel: the folder, the jar and the package
      Panel options = module.getEditor().getScriptPanel();
      act(() -> {
         type(options.find("script-script"), "./scripts");
         type(options.find("script-resource"), "./scripts.jar");
         type(options.find("script-base"), "game.logic.");
      });
      reloadScript();
      assertEquals("game.logic.Spin", heroScript.getScript().getClass().getName());
      GameObjectAsset guard = addGameObject(module.getLevel(), "guard");
      assertEquals("game.logic.Jarred", addScript(guard, ".Jarred").getScript().getClass().getName());

      // in run mode the level's new objects get their scripts again, whose update runs each frame
      Widget run = tool.getUI().getContents().find("editor-moderun");
      act(() -> tool.getUI().performAction(run, key(run, '\n'), null));
      drawFrames(2);
      assertEquals(Level.Mode.run, module.getLevel().getMode());
      Class<?> spin = ((ScriptComponentSandbox) hero.getComponent(hero.getComponents().iterator().next())).getScript().getClass();
      int updates = spin.getField("updates").getInt(null);
      drawFrames(3);
      assertEquals(updates + 3, spin.getField("updates").getInt(null));
   }

   @Test
   public void sidePanelsShowTheLevelTreeAndTheToggles() throws Exception {
      userRestoresSnapshot(false);
      openProject(tmp.newFolder("world"));
      startDrawing();
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      // no level yet: a tap on a mode button has no level to switch (the end checks that nothing threw)
      tap(editor.find("editor-moderun"));
      drawFrames(2);
      act(() -> module.getActions().addLevel());
      addGameObject(module.getLevel(), "door");
      drawFrames(2);
      tap(editor.find("editor-showhideright"));
      drawFrames(2);

      // the game-object tree shows the door inside the window; the 3D view keeps most of it
      Label door = editor.find(w -> w instanceof Label && "door".equals(((Label) w).getText()));
      assertTrue(door.isVisibleHerited() && door.getHeightOnScreen() > 0 && door.getLocationYOnScreen() >= 0
            && door.getLocationXOnScreen() + door.getWidthOnScreen() <= WIDTH);
      Panel3D view = editor.find("editor-editorview");
      assertTrue(view.getWidthOnScreen() > WIDTH * 2 / 5 && view.getHeightOnScreen() > HEIGHT * 9 / 10);
      // each toggle's bar is on screen; a tap on its button minimizes it, one on its title restores it
      for (String name : new String[] {"editor-levelstoogle", "editor-assetstoogle", "editor-inspectorToogle", "editor-optionstoogle", "editor-versioningtoogle"}) {
         PanelToogle toogle = editor.find(name);
         Widget bar = toogle.find("toogle-bar");
         assertTrue(name, bar.getLocationYOnScreen() >= 0 && bar.getLocationYOnScreen() + bar.getHeightOnScreen() <= HEIGHT);
         tap(toogle.find("toogle-barButton"));
         assertTrue(name, toogle.isMinimized());
         drawFrames(2);
         tap(toogle.find("toogle-barLabel"));
         assertFalse(name, toogle.isMinimized());
         drawFrames(2);
      }

      // a Script component's row fits the right side panel, its reload button too
      tap(module.getEditor().getGameObjectEditor().find("gameobject-add"));
      drawFrames(2);
      tap(module.getEditor().getGameObjectEditor().find(w -> w instanceof Menu && "Script".equals(((Menu) w).getText())));
      drawUntil(() -> module.getEditor().getGameObjectEditor().find(w -> w instanceof ComponentPanel) != null);
      drawFrames(2);
      Widget reload = classField().find(w -> w.getClass() == Button.class), right = editor.find("editor-right");
      assertTrue(reload.isVisibleHerited() && reload.getLocationXOnScreen() + reload.getWidthOnScreen() <= right.getLocationXOnScreen() + right.getWidthOnScreen());
      // the mode buttons take taps while the log push shows a message at the window's bottom
      Widget logPush = tool.getUI().getContents().find("plugin-logpush");
      tool.getPluginUi().pushMessage("saved");
      drawUntil(() -> logPush.getLocationYOnScreen() >= 0);
      tap(editor.find("editor-moderun"));
      drawUntil(() -> module.getLevel().getMode() == Level.Mode.run);
      tap(editor.find("editor-modeedit"));
      drawUntil(() -> module.getLevel().getMode() == Level.Mode.edit);

      // closed: the level's mode buttons go with the side panels, a tap where one was changes nothing
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> shows(box, TTxt.closeWithoutSave) ? MessageBox.MessageResult.Yes : base.apply(box);
      module.getActions().closeProject();
      drawUntil(() -> {
         try {
            answerDialogs();
         } catch (Exception e) {
            throw new AssertionError(e);
         }
         return module.getProject() == null;
      });
      tap(editor.find("editor-modesim"));
      drawFrames(2);
      assertFalse(loggedStackTraces().contains("getEditLevel"));
   }

   @Test
   public void animGraphStudioPreviewsTheModelAndOffersItsMotions() throws Exception {
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      File bvh = tmp.newFile("walk.bvh");
      Files.writeString(bvh.toPath(), "HIERARCHY\nROOT hip\n{\n OFFSET 0 0 0\n CHANNELS 3 Xposition Yposition Zposition\n"
            + " JOINT knee\n {\n  OFFSET 0 -1 0\n  CHANNELS 1 Zrotation\n  End Site\n  {\n   OFFSET 0 -1 0\n  }\n }\n}\n"
            + "MOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0 0\n4 3 0 90\n");
      AnimGraph graph = new AnimGraph();
      act(() -> {
         AssetRepositoryJobsTest.importModel(project.getAssetRepository(), bvh, "anims");
         project.getAssetRepository().commitOrUpdateAnimGraph("graph", graph);
      });
      startDrawing();
      module.getWorldEditorUi().getScreenController().requestAnimGraphStudio(new AssetNode<>("graph", graph));
      drawFrames(3);
      AnimGraphStudioPanel studio = (AnimGraphStudioPanel) module.getScreenManager().getCurrentScreen().getContents();
      ModelPreviewPanel preview = studio.find("animstudio-preview");
      assertTrue(preview.getWidthOnScreen() > 200 && preview.getHeightOnScreen() > HEIGHT / 2);

      // the user taps the combo, nothing chosen yet, and picks the model in its list: the preview
      // loads it and the graph takes it up
      ComboBox<?> models = studio.find("animstudio-models");
      tap(models);
      drawFrames(2);
      com.ixledex.ui.widget.List<?> list = ((Panel) tool.getUI().getPopup()).find(w -> w instanceof com.ixledex.ui.widget.List);
      tap(list.getWidget(list.getNumWidgets() - 1));
      // the preview loads the model, whose compatible motions then come: the motion "walk" joins
      // the model's own "bind-pose.walk" on the action queue
      drawUntil(() -> preview.getModelInstance() != null && preview.getModelInstance().isLoaded()
            && GraphPanel.getSkelAnimations(preview.getModelInstance().getInternalModelIfLoaded(), false).stream()
               .anyMatch(anim -> "walk".equals(anim.name)));
      // an anim node added from the graph's menu offers the model's motions
      GraphPanel graphPanel = studio.find("animstudio-graph");
      Menu animNode = graphPanel.find("graph-animnode");
      tool.getUI().performAction(animNode, key(animNode, '\n'), null);
      drawUntil(() -> {
         ComboBox<?> motions = graphPanel.find(w -> w instanceof ComboBox);
         for (int i = 0; motions != null && i < motions.getNumElements(); i++) {
            if (motions.getElement(i) != null && "walk".equals(motions.getElement(i).toString())) {
               return true;
            }
         }
         return false;
      });
   }

   @Test
   public void splinesAreExportedAndImported() throws Exception {
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      Spline spline = new Spline();
      spline.add(new ControlPoint(), 0f);
      spline.add(new ControlPoint(), 1f);
      String[] newName = {null};
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> {
         if (holds(box, NewAssetPanel.class)) {
            if (newName[0] != null) {
               ((TextField) box.find(w -> w instanceof TextField)).setText(newName[0]);
            }
            return MessageBox.MessageResult.Yes;
         }
         return base.apply(box);
      };
      act(() -> module.getActions().addSpline(spline));
      await(() -> project.getAssetRepository().getSplineID(spline) != null);
      assertEquals("/spline-1", project.getAssetRepository().getSplineID(spline));

      // exported to the file named in the file browser
      File out = tmp.newFolder("out");
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();
      act(() -> module.getActions().exportSpline(spline));
      act(() -> {
         browser.getFolder().setText(out.getPath());
         type(browser.getNewFile(), "path");
         tool.getUI().performAction(browser.getNewFileSave(), key(browser, '\n'), null);
      });
      File file = new File(out, "path.spline.json");
      assertTrue(file.exists());

      // imported from the file picked in the browser; its name is taken, so the user gives another
      newName[0] = "/copy";
      act(() -> module.getActions().importSpline());
      await(() -> StartTest.listed(tool.getHud().getFileBrowserComponent()) && browser.getFiles().getNumElements() > 1);
      act(() -> {
         for (int i = 0; i < browser.getFiles().getNumElements(); i++) {
            if (file.equals(browser.getFiles().getElement(i).file)) {
               browser.getFiles().actionOn(tool.getUI(), key(browser, '\n'), i);
            }
         }
      });
      await(() -> project.getAssetRepository().findSpline("/copy") != null);
      Spline copy = project.getAssetRepository().findSpline("/copy");
      assertEquals(2, copy.getNumControlPoints());
      assertSame(spline, project.getAssetRepository().findSpline("/spline-1"));
   }

   @Test
   public void splinePointAndWeightTakeTheTypedNumbers() throws Exception {
      StartTest.startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      Spline spline = new Spline();
      spline.setType(Spline.SplineType.Hermite);
      spline.add(new ControlPoint(), 0f);
      spline.add(new ControlPoint(), 1f);
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> holds(box, NewAssetPanel.class) ? MessageBox.MessageResult.Yes : base.apply(box);
      act(() -> module.getActions().addSpline(spline));
      await(() -> project.getAssetRepository().getSplineID(spline) != null);
      StartTest.drawFrames(5);
      // the inspector stands in the right side panel, which the user shows
      tap(module.getEditor().getContents().find("editor-showhideright"));
      ScreenController screens = module.getWorldEditorUi().getScreenController();
      act(() -> {
         screens.inspectSpline(spline, false, true);
         screens.inspectSplineControlPoint(spline.getControlPoint(0), true);
      });
      StartTest.drawFrames(5);
      SplineEditor editor = screens.getSplineEditor();
      TextField x = editor.<Widget>find("controlpoint-t").<Widget>find("t").find("x");
      TextField weight = editor.find("spline-weight");

      // each field is cleared and a new number typed; the weight's slip is refused once it is left
      keys(x, "\b\b\b-12.5\n");
      keys(weight, "\b\b\b2.5x");
      keys(x, "");
      assertEquals(-12.5f, spline.getControlPoint(0).getTransform().getPosition(new Vec3()).x, 0f);
      assertEquals("-12.5", x.getText());
      assertEquals(2.5f, spline.getWeight(), 0f);
      assertEquals("2.5", weight.getText());
   }

   @Test
   public void aModelAddedToALevelShowsInItsTree() throws Exception {
      StartTest.startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      File obj = new File(tmp.newFolder("src"), "plate.obj");
      Files.writeString(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      ModelInRepo plate = AssetRepositoryJobsTest.importModel(project.getAssetRepository(), obj, "/").getModelInRepo();
      String logged = StartTest.loggedStackTraces();

      // the level is made for it, the user names the object in the new game object panel
      userNamesTheGameObject("plate");
      act(() -> module.getActions().addGameObjectWithModel(plate));
      await(() -> module.getLevel() != null && !module.getLevel().isEmpty());
      StartTest.drawFrames(2);
      GameObjectAsset added = module.getLevel().get().getGameObjectRoots().get(0);
      assertEquals("plate", added.getName());
      LevelTree tree = module.getEditor().getLevelsPanel().find(w -> w instanceof LevelTree);
      assertNotNull(tree.findNode(added));
      ModelComponent model = (ModelComponent) added.getComponent(added.getComponent(ModelComponent.class));
      assertSame(plate.getAsyncModel(), model.modelInstance.getFromModel());
      assertEquals(logged, StartTest.loggedStackTraces());
   }

   @Test
   public void anOmniLightShowsItsFieldsAndItsObjectTakesATypedPosition() throws Exception {
      drawnProjectWithALevel();
      GameObjectAsset lamp = addGameObject(module.getLevel(), "lamp");
      // the new object is selected; the inspector stands in the right side panel, which the user shows
      tap(module.getEditor().getContents().find("editor-showhideright"));
      drawFrames(10);
      GameObjectEditor inspector = module.getEditor().getGameObjectEditor();
      // frames go on between taps, as on a device
      tap(inspector.find("gameobject-add"));
      drawFrames(2);
      tap(inspector.find(w -> w instanceof Menu && ((Menu) w).getTextObject() == WorldEditorTxt.rendering));
      drawFrames(2);
      tap(inspector.find(w -> w instanceof Menu && "Omni Light".equals(((Menu) w).getText())));
      drawFrames(5);

      // the light's vector fields, made in code, come up with their text fields
      ComponentPanel panel = inspector.find(w -> w instanceof ComponentPanel);
      Vec3Field direction = (Vec3Field) fieldWidget((Panel) fieldWidget(panel, "Light"), "Spot Direction");
      assertEquals("-1.0", direction.<TextField>find("z").getText());

      // a position typed into the object's transform moves it
      TextField x = inspector.<Widget>find("gameobject-t").<Widget>find("t").find("x");
      keys(x, "\b\b\b3.5\n");
      assertEquals(3.5f, lamp.getTransform(new Transform()).getPosition(new Vec3()).x, 0f);
      assertEquals("3.5", x.getText());
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void aNewMaterialGraphDrawsAndTakesConstantNodes() throws Exception {
      startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      drawFrames(2);
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> holds(box, NewAssetPanel.class) ? MessageBox.MessageResult.Yes : base.apply(box);
      act(() -> module.getActions().addMaterialGraph());
      await(() -> project.getAssetRepository().getMaterialGraphs().iterator().hasNext());
      MaterialGraphInRepo graph = project.getAssetRepository().getMaterialGraphs().iterator().next();
      act(() -> module.getWorldEditorUi().getScreenController().requestMaterialGraphStudio(graph));
      // the empty graph does not compile: frames go on, its preview has no shader
      act(() -> { });
      drawFrames(5);
      assertEquals("", loggedStackTraces());

      // each constant from the graph's menu, opened where a right click opens it, comes up as a
      // node with its vector field
      Panel studio = (Panel) tool.getUI().getContents();
      MenuPopup graphMenu = studio.<Widget>find("matgraphstudio-graph").getMenuPopup();
      TTxt[] items = {TTxt.constant2, TTxt.constant3, TTxt.constant4};
      for (int i = 0; i < items.length; i++) {
         TTxt item = items[i];
         Point at = new Point(60, 700 - 200 * i);
         act(() -> graphMenu.showPopup(tool.getUI(), at));
         drawFrames(2);
         tap(graphMenu.find(w -> w instanceof Menu && ((Menu) w).getTextObject() == TTxt.constants));
         drawFrames(2);
         tap(graphMenu.find(w -> w instanceof Menu && ((Menu) w).getTextObject() == item));
         drawFrames(2);
      }
      List<GraphNode> nodes = new ArrayList<>();
      studio.traverse(w -> {
         if (w instanceof GraphNodeWidget) {
            nodes.add((GraphNode) ((GraphNodeWidget<?>) w).getNode());
         }
         return WidgetTraversal.Status.DEEP_TRAVERSAL;
      });
      assertEquals(3, nodes.size());
      assertTrue(nodes.get(2) instanceof ConstantVec4);
      assertEquals("", StartTest.topDialogText(tool));

      // 3.5 typed into the shown constant gives 3.5
      Vec4Field field = studio.find(w -> w instanceof Vec4Field);
      Label show = field.getParent().getParent().find(w -> w instanceof Label && "+".equals(((Label) w).getText()));
      tap(show);
      drawFrames(2);
      keys(field.find("x"), "\b\b\b3.5\n");
      assertEquals(3.5f, ((ConstantVec4) nodes.get(2)).getConstant().x, 0f);
      assertEquals("3.5", field.<TextField>find("x").getText());
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void twoMaterialsAreInspectedOneAfterTheOther() throws Exception {
      startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> holds(box, NewAssetPanel.class) ? MessageBox.MessageResult.Yes : base.apply(box);
      ScreenController screens = module.getWorldEditorUi().getScreenController();
      String logged = loggedStackTraces();
      for (String name : new String[] {"gold", "iron"}) {
         act(() -> module.getActions().addMaterial(name, null, null));
         await(() -> project.getAssetRepository().findMaterial(name) != null);
         // frames go on (the first ones apply the project's UI settings); then what the assets
         // tree does for the material tapped
         drawFrames(2);
         act(() -> screens.inspectMaterial(project.getAssetRepository().findMaterial(name), true));
         drawFrames(2);

         // one tab of options per platform, the first shown; mobile copies desktop's
         TabPanel platforms = module.getEditor().getInspector().getMaterialEditor().find("material-platforms");
         assertEquals(List.of("desktop", "mobile"), List.of(platforms.getTabTitle(0), platforms.getTabTitle(1)));
         MaterialBuildPanel shown = platforms.getTabSelected();
         assertEquals("desktop", shown.getPlatform());
         assertTrue(shown.find("materialbuild-editpanel").isVisibleHerited());
         MaterialBuildPanel mobile = platforms.getTab(1);
         assertTrue(mobile.<CheckBox>find("materialbuild-copy").isSelected());
         assertEquals("desktop", mobile.<ComboBox<String>>find("materialbuild-platforms").getSelectedElement());
      }
      assertEquals(logged, loggedStackTraces());
   }

   /** The Z turn, in degrees, of the joint in the motion at the time. */
   private static float turn(JointMotion motion, String joint, float time) {
      Transform pose = new Transform();
      motion.getJoint(joint).keys.getValue(pose, time);
      Quat rotation = pose.getRotation(new Quat());
      return (float) Math.toDegrees(2 * Math.atan2(rotation.getZ(), rotation.getW()));
   }

   @Test
   public void theRetargetMapperDetectsTheJointsAndTheWalkPlaysAndIsBuiltWithTheSpinesTurn() throws Exception {
      startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      AssetRepository repo = project.getAssetRepository();
      File src = tmp.newFolder("src");
      for (String[] model : new String[][] {{"hero.dae", AssetRepositoryJobsTest.HERO_DAE, "chars"}, {"walk.bvh", AssetRepositoryJobsTest.WALK_BVH, "anims"}}) {
         File file = new File(src, model[0]);
         Files.writeString(file.toPath(), model[1]);
         AssetRepositoryJobsTest.importModel(repo, file, model[2]);
      }
      act(() -> module.getActions().buildAllPlatforms());
      repo.waitForTasks();
      RetargetInfo biped = new RetargetInfo();
      repo.commitOrUpdateRetargetInfo("biped", biped);
      // what the new retarget panel's answer does
      ScreenController screens = module.getWorldEditorUi().getScreenController();
      MotionRetargetInRepo heroWalk = repo.commitMotionRetarget("herowalk", repo.findModel("/chars/hero"), repo.findMotion("/anims/walk"), "biped", repo.newMotionOptions());
      act(() -> screens.requestMotionRetargetStudio(heroWalk));
      ScreenManager screenManager = module.getScreenManager();
      drawUntil(() -> screenManager.getCurrentScreen() instanceof MotionRetargetStudio);
      MotionRetargetPanel mapper = ((MotionRetargetStudio) screenManager.getCurrentScreen()).getContents();
      Label autodetect = mapper.find("mapper-autodetect");

      // once both joint lists are loaded, auto-detect maps the joints of the same name
      drawUntil(() -> mapper.<JointToJointList>find("mapper-list").isInit());
      assertTrue(autodetect.isEnabled());
      tap(autodetect);
      assertEquals(Map.of("Hips", "Hips", "Spine", "Spine"), biped.getModelToMotion());
      // Spine is the hero's last joint: its own turn is carried when it is reoriented
      tap(mapper.find("mapper-reorientlastjoint"));
      StartTest.key(android.view.KeyEvent.KEYCODE_BACK);
      assertTrue(screenManager.getCurrentScreen() instanceof Editor);
      act(() -> module.getActions().buildAllPlatforms());
      repo.waitForTasks();
      assertEquals(90f, AssetRepositoryJobsTest.lastTurn(new File(project.getBundle().getDir(), "assets-build/mobile/herowalk.jaf"), "Spine"), 0.01f);

      // the preview plays the walk on the hero: its time runs to the end, Spine turning
      act(() -> screens.requestMotionRetargetPreviewStudio(heroWalk));
      drawUntil(() -> screenManager.getCurrentScreen() instanceof MotionRetargetPreviewStudio);
      ModelPreviewPanel preview = ((MotionRetargetPreviewStudio) screenManager.getCurrentScreen()).getContents().find("retargetpreview-preview");
      assertTrue(preview.getWidthOnScreen() > 200 && preview.getHeightOnScreen() > HEIGHT / 2);
      drawUntil(() -> preview.getModelInstance() != null && preview.getModelInstance().isLoaded() && preview.getModelInstance().getInternalModelIfLoaded().skeleton.getNumMotions() == 1);
      Model hero = preview.getModelInstance().getInternalModelIfLoaded();
      assertEquals("walk", hero.getAnimationContext().getAnimation().name);
      Timeline timeline = hero.getAnimationContext().getAnimationTimeline();
      drawUntil(() -> timeline.getTime() >= 1);
      assertEquals(45f, turn(hero.skeleton.getMotion(0), "Spine", 0.5f), 0.01f);
      assertEquals(90f, turn(hero.skeleton.getMotion(0), "Spine", (float) timeline.getTime()), 0.01f);
      // the retargeted walk loops: its time goes past the clip's end (1 s) and the walk starts again
      drawUntil(() -> timeline.getTime() > 1.1 && hero.getAnimationContext().getAnimationContextTime() < 0.9);
   }

   /** Taps the widget of the panel, then each entry of a menu path that the one before opened. */
   private static void tapMenus(Panel panel, String opener, String... path) {
      scrollTo(panel.find(opener));
      tap(panel.find(opener));
      for (String text : path) {
         drawFrames(2);
         tap(panel.find(w -> w instanceof Menu && w.isVisibleHerited() && text.equals(((Menu) w).getText())));
      }
      drawFrames(2);
   }

   /**
    * The crate, tapped in the shown side panels' tree, put at y 2 in the inspector and given a
    * collision shape and a rigid body from the inspector's add menu; its shape's field, whose edit
    * button opens the collision studio.
    */
   private Panel crateWithABodyInTheInspector() {
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      drawFrames(2);
      tap(editor.find("editor-showhideright"));
      Predicate<Widget> crate = w -> w instanceof Label && w.isVisibleHerited() && "crate".equals(((Label) w).getText());
      drawUntil(() -> editor.find(crate) != null);
      tap(editor.find(crate));
      drawFrames(2);
      GameObjectEditor inspector = module.getEditor().getGameObjectEditor();
      keys(inspector.<Widget>find("gameobject-t").<Widget>find("t").find("y"), "\b\b\b\u007f\u007f\u007f2\n");
      tapMenus(inspector, "gameobject-add", "physic", "collision", "Collision Shape");
      tapMenus(inspector, "gameobject-add", "physic", "Rigid Body");
      ComponentPanel shapePanel = inspector.find(w -> w instanceof ComponentPanel && ((ComponentPanel) w).getComponent().getComponentClass() == CollisionShapeComponent.class);
      return (Panel) fieldWidget(shapePanel, "Shape");
   }

   @Test
   public void aBoxCollisionMadeInTheStudioKeepsItsPlaceThroughASimulation() throws Exception {
      userRestoresSnapshot(false);
      openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      Level level = module.getLevel();
      GameObjectAsset crate = addGameObject(level, "crate");
      startDrawing();
      String logged = loggedStackTraces();
      EditorPanel editor = module.getEditor().getContents();
      Panel shapeField = crateWithABodyInTheInspector();
      Widget edit = shapeField.find(w -> w instanceof Label && !(w instanceof TextField));
      scrollTo(edit);
      tap(edit);
      drawFrames(2);

      // a box, made 2 wide, on the studio's preview
      ModelCollisionStudioPanel studio = ((ModelCollisionStudio) module.getScreenManager().getCurrentScreen()).getContents();
      ComboBox<?> type = studio.find("modelcolstudio-type");
      tap(type);
      drawFrames(2);
      tap(type.find(w -> w instanceof Label && w.isVisibleHerited() && "Box".equals(((Label) w).getText())));
      tap(studio.find("modelcolstudio-editvolume"));
      keys(studio.find("modelcolstudio-bwidth"), "\b\b\b\u007f\u007f\u007f2\n");
      drawFrames(2);
      CollisionPreviewPanel preview = studio.find("modelcolstudio-preview");
      assertTrue(preview.getWidthOnScreen() > WIDTH / 3 && preview.getHeightOnScreen() > HEIGHT / 2);
      Field previewBody = CollisionPreviewPanel.class.getDeclaredField("rigidBody");
      previewBody.setAccessible(true);
      Box box = new Box(new Vec3(), new Vec3());
      ((RigidBody) previewBody.get(preview)).getCollisionShape().getBox(box);
      assertEquals(new Vec3(1, 0.5f, 0.5f), box.getMax());
      // Back leaves the text field, then the studio, which asks whether to keep the change
      StartTest.key(android.view.KeyEvent.KEYCODE_BACK);
      StartTest.key(android.view.KeyEvent.KEYCODE_BACK);
      drawFrames(2);
      tap(StartTest.topDialog(tool).find("messagebox-yes"));
      drawFrames(2);
      assertEquals("box", shapeField.<TextField>find(w -> w instanceof TextField).getText());
      ((CollisionShapeComponent) crate.get().collision).shape.getBox(box);
      assertEquals(new Vec3(1, 0.5f, 0.5f), box.getMax());

      // simulated for a while, the body stays where the crate is; back in edit mode, the crate is
      // where it was
      tap(editor.find("editor-modesim"));
      long simulated = System.currentTimeMillis();
      drawUntil(() -> System.currentTimeMillis() - simulated > 200);
      assertEquals(Level.Mode.simulate, level.getMode());
      GameObject running = level.get().getGameObjectRoots().get(0).get();
      assertEquals(new Vec3(0, 2, 0), running.collision.getCollisionObject().getTransform(new Transform()).getPosition(new Vec3()));
      assertEquals(new Vec3(0, 2, 0), running.getWorldTransform(new Transform()).getPosition(new Vec3()));
      tap(editor.find("editor-modeedit"));
      drawFrames(2);
      assertEquals(Level.Mode.edit, level.getMode());
      assertEquals(new Vec3(0, 2, 0), crate.get().getWorldTransform(new Transform()).getPosition(new Vec3()));
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void eachShapeOfTheCollisionStudioSetsACrateWithAModelStudioVisitAfterVisit() throws Exception {
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      // the crate's model, a unit cube standing on the ground, committed and placed in a level
      File obj = new File(tmp.newFolder("src"), "crate.obj");
      Files.writeString(obj.toPath(), CRATE_OBJ);
      ModelInRepo cube = AssetRepositoryJobsTest.importModel(project.getAssetRepository(), obj, "/").getModelInRepo();
      Function<MessageBox, MessageBox.MessageResult> base = userNamesTheGameObject("crate");
      act(() -> module.getActions().addGameObjectWithModel(cube));
      await(() -> module.getLevel() != null && !module.getLevel().isEmpty());
      user = base;
      Level level = module.getLevel();
      GameObjectAsset crate = level.get().getGameObjectRoots().get(0);
      startDrawing();
      String logged = loggedStackTraces();
      EditorPanel editor = module.getEditor().getContents();
      Panel shapeField = crateWithABodyInTheInspector();
      Widget edit = shapeField.find(w -> w instanceof Label && !(w instanceof TextField));
      Field previewBody = CollisionPreviewPanel.class.getDeclaredField("rigidBody");
      previewBody.setAccessible(true);
      String clear = "\b".repeat(12) + "\u007f".repeat(12);

      // each shape, chosen in the studio opened again, sized where the studio offers it
      String[][] shapes = {{"Box", "box", "modelcolstudio-bwidth", "2"}, {"Sphere", "sphere", "modelcolstudio-sradius", "0.75"},
         {"Cylinder", "cylinder", "modelcolstudio-cradius", "0.25", "modelcolstudio-cheight", "1.5"},
         {"Capsule", "capsule", "modelcolstudio-cradius", "0.25", "modelcolstudio-cheight", "1.5"}, {"ConvexHull", "convexHull"},
         {"Mesh", "bvhTriangles"}, {"ConvexDecomposition", "compound"}};
      for (String[] shape : shapes) {
         scrollTo(edit);
         tap(edit);
         drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof ModelCollisionStudio);
         ModelCollisionStudioPanel studio = ((ModelCollisionStudio) module.getScreenManager().getCurrentScreen()).getContents();
         ComboBox<?> type = studio.find("modelcolstudio-type");
         tap(type);
         drawFrames(2);
         tap(type.find(w -> w instanceof Label && w.isVisibleHerited() && shape[0].equals(((Label) w).getText())));
         if (shape.length > 2) {
            tap(studio.find("modelcolstudio-editvolume"));
            for (int i = 2; i < shape.length; i += 2) {
               keys(studio.find(shape[i]), clear + shape[i + 1] + "\n");
            }
            // Back leaves the text field
            StartTest.key(android.view.KeyEvent.KEYCODE_BACK);
         }
         drawFrames(2);
         // the preview draws the shape
         assertEquals(shape[1], ((RigidBody) previewBody.get(studio.find("modelcolstudio-preview"))).getCollisionShape().getType().name());
         StartTest.key(android.view.KeyEvent.KEYCODE_BACK);
         drawFrames(2);
         tap(StartTest.topDialog(tool).find("messagebox-yes"));
         drawFrames(2);
         assertTrue(module.getScreenManager().getCurrentScreen() instanceof Editor);
         CollisionShape set = ((CollisionShapeComponent) crate.get().collision).shape;
         assertEquals(shape[1], set.getType().name());
         switch (set.getType()) {
            case box -> {
               Box box = new Box(new Vec3(), new Vec3());
               set.getBox(box);
               assertEquals(new Vec3(1, 0.5f, 0.5f), box.getMax());
            }
            case sphere -> {
               Sphere sphere = Sphere.empty();
               set.getSphere(sphere);
               assertEquals(0.75f, sphere.getRadius(), 0f);
            }
            case cylinder -> {
               Cylinder cylinder = Cylinder.empty();
               set.getCylinder(cylinder);
               assertEquals(List.of(0.25f, 1.5f), List.of(cylinder.getRadius(), cylinder.getHeight()));
            }
            case capsule -> {
               Capsule capsule = Capsule.empty();
               set.getCapsule(capsule);
               assertEquals(List.of(0.25f, 1.5f), List.of(capsule.getRadius(), capsule.getHeight()));
            }
            // the cube's hull and its triangles
            case convexHull -> assertEquals(12, set.getConvexHullVolume().getFaceData().getNumFaces());
            case bvhTriangles -> assertEquals(12, set.getBvhTriangles().getFaceData().getNumFaces());
            default -> { }
         }

         // simulated, the crate's body stays where the crate is; back in edit mode, so does the crate
         tap(editor.find("editor-modesim"));
         drawFrames(5);
         assertEquals(Level.Mode.simulate, level.getMode());
         GameObject running = level.get().getGameObjectRoots().get(0).get();
         assertEquals(new Vec3(0, 2, 0), running.getWorldTransform(new Transform()).getPosition(new Vec3()));
         tap(editor.find("editor-modeedit"));
         drawFrames(2);
         assertEquals(Level.Mode.edit, level.getMode());
         assertEquals(new Vec3(0, 2, 0), crate.get().getWorldTransform(new Transform()).getPosition(new Vec3()));
      }
      assertEquals(logged, loggedStackTraces());
   }

   /** Forward deletes and backspaces, as many as the field has characters: it is empty then. */
   private static String cleared(TextField field) {
      int n = field.getText().length();
      return "\u007f".repeat(n) + "\b".repeat(n);
   }

   @Test
   public void keysTypedIntoTheOpenProjectBrowsersFolderFieldGoToTheField() throws Exception {
      startDrawing();
      String logged = loggedStackTraces();
      // the last tap was on the 3D view; with no project, Menu > file > newProject opens the
      // file browser over it
      tap(module.getEditor().getContents().find("editor-editorview"));
      EditorMenu menu = (EditorMenu) module.getMenu();
      tap(menu);
      tap(menu.getFilemenu());
      tap(menu.getOpen());
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();
      drawUntil(() -> StartTest.topDialog(tool) != null && StartTest.listed(tool.getHud().getFileBrowserComponent()));
      TextField folder = browser.getFolder();
      keys(folder, cleared(folder) + "/tmp/psy");
      assertEquals("/tmp/psy", folder.getText());
      assertNull(module.getProject());
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void theEditorsShortcutsTakeTheKeysOverTheViewButNotUnderADialog() throws Exception {
      startDrawing();
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      Spline spline = new Spline();
      spline.add(new ControlPoint(), 0f);
      spline.add(new ControlPoint(), 1f);
      Function<MessageBox, MessageBox.MessageResult> base = user;
      user = box -> holds(box, NewAssetPanel.class) ? MessageBox.MessageResult.Yes : base.apply(box);
      act(() -> module.getActions().addSpline(spline));
      await(() -> project.getAssetRepository().getSplineID(spline) != null);
      user = base;
      drawFrames(5);
      String logged = loggedStackTraces();
      Settings settings = module.getSettings();
      Widget view = module.getEditor().getContents().find("editor-editorview");

      // the pointer over the 3D view and no dialog: P turns the pivot, S hides or shows the splines
      tap(view);
      ManipulationPivot pivot = settings.getManipulationPivot();
      StartTest.key(android.view.KeyEvent.KEYCODE_P);
      assertNotSame(pivot, settings.getManipulationPivot());
      pivot = settings.getManipulationPivot();
      boolean splines = settings.isShowSplines();
      StartTest.key(android.view.KeyEvent.KEYCODE_S);
      assertEquals(!splines, settings.isShowSplines());

      // a point of the spline selected, a dialog's name field over the view takes the typed
      // letters and the deletes, and the editor none
      Runnable pickPoint = () -> module.getEditor().getLevelSelection().selectControlPoints(spline, com.ixledex.util.Array.of(spline.getControlPoint(0)));
      act(pickPoint);
      drawFrames(2);
      assertTrue(module.getEditor().getLevelSelection().hasSelectedControlPoints());
      splines = settings.isShowSplines();
      act(() -> module.getActions().addSpline(new Spline()));
      drawUntil(() -> StartTest.topDialog(tool) != null);
      Widget dialog = StartTest.topDialog(tool);
      TextField name = dialog.find(w -> w instanceof TextField);
      keys(name, cleared(name) + "ps");
      drawFrames(5);
      assertEquals("ps", name.getText());
      assertSame(dialog, StartTest.topDialog(tool));
      assertSame(pivot, settings.getManipulationPivot());
      assertEquals(splines, settings.isShowSplines());
      assertEquals(2, spline.getNumControlPoints());

      // the dialog left, Delete over the view asks to remove the selected point; yes removes it
      tap(dialog.find("messagebox-no"));
      drawUntil(() -> StartTest.topDialog(tool) != null && StartTest.topDialog(tool) != dialog);
      tap(StartTest.topDialog(tool).find("messagebox-yes"));
      drawFrames(2);
      assertNull(StartTest.topDialog(tool));
      tap(view);
      drawFrames(2);
      act(pickPoint);
      drawFrames(2);
      StartTest.key(android.view.KeyEvent.KEYCODE_FORWARD_DEL);
      drawUntil(() -> StartTest.topDialogText(tool).contains("removeConfirmControlPoint"));
      tap(StartTest.topDialog(tool).find("messagebox-yes"));
      drawUntil(() -> spline.getNumControlPoints() == 1);
      assertEquals(logged, loggedStackTraces());
   }

   /** The light of the object's Omni Light. */
   private static Light omniLight(GameObjectAsset go) {
      for (IComponent component : go.get().getComponents()) {
         if (component instanceof OmniLightComponent) {
            return ((OmniLightComponent) component).light;
         }
      }
      throw new AssertionError("no omni light");
   }

   @Test
   public void anOmniLightsDiffuseTypedInItsColourFieldsIsKeptAndShownWhenSelectedAgain() throws Exception {
      drawnProjectWithALevel();
      addGameObject(module.getLevel(), "box");
      GameObjectAsset lamp = addGameObject(module.getLevel(), "lamp");
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      drawFrames(2);
      tap(editor.find("editor-showhideright"));
      drawFrames(10);
      GameObjectEditor inspector = module.getEditor().getGameObjectEditor();
      tap(inspector.find("gameobject-add"));
      drawFrames(2);
      tap(inspector.find(w -> w instanceof Menu && ((Menu) w).getTextObject() == WorldEditorTxt.rendering));
      drawFrames(2);
      tap(inspector.find(w -> w instanceof Menu && "Omni Light".equals(((Menu) w).getText())));
      drawFrames(5);

      // the Diffuse row's "+" opens its colour fields, R, G and B, 0 to 255; G is mistyped, then
      // corrected
      Function<Widget, Panel> diffuse = panel -> (Panel) fieldWidget((Panel) fieldWidget((Panel) panel, "Light"), "Diffuse");
      Widget plus = diffuse.apply(inspector.find(w -> w instanceof ComponentPanel)).find(w -> w instanceof Label && "+".equals(((Label) w).getText()));
      scrollTo(plus);
      tap(plus);
      List<TextField> rgb = new ArrayList<>();
      tool.getUI().getPopup().traverse(w -> {
         if (w instanceof TextField && w.isVisibleHerited()) {
            rgb.add((TextField) w);
         }
         return WidgetTraversal.Status.DEEP_TRAVERSAL;
      });
      keys(rgb.get(0), "\b\b\b\u007f\u007f\u007f128\n");
      keys(rgb.get(1), "\b\b\b\u007f\u007f\u007f65\b4\n");
      keys(rgb.get(2), "\b\b\b\u007f\u007f\u007f32\n");
      assertEquals("128", rgb.get(0).getText());
      Color3 kept = omniLight(lamp).getDiffuse();
      assertEquals(new Color3(128 / 255f, 64 / 255f, 32 / 255f), kept);

      // the other object, then the lamp again: the row shows the kept colour
      tap(editor.find(w -> w instanceof Label && w.isVisibleHerited() && "box".equals(((Label) w).getText())));
      drawFrames(2);
      tap(editor.find(w -> w instanceof Label && w.isVisibleHerited() && "lamp".equals(((Label) w).getText())));
      drawFrames(5);
      Panel row = diffuse.apply(inspector.find(w -> w instanceof ComponentPanel));
      for (int i = 0; i < 3; i++) {
         assertEquals(new float[] {128, 64, 32}[i] / 255, Float.parseFloat(((TextField) row.getWidget(i)).getText()), 1e-6f);
      }
      assertEquals("", loggedStackTraces());
   }

   /** A touch of the surface view at the point, y counted down from the top, and a frame. */
   static void touch(int action, int x, int y) {
      long time = SystemClock.uptimeMillis();
      MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
      StartTest.sceneTarget().getEvents().onTouch(StartTest.sceneTarget().getGLSurface(), event);
      event.recycle();
      drawFrames(1);
   }

   /** A key put down, or let up, on the surface view, and a frame. */
   private static void keyHeld(int keyCode, boolean down) {
      int action = down ? android.view.KeyEvent.ACTION_DOWN : android.view.KeyEvent.ACTION_UP;
      StartTest.sceneTarget().getEvents().onKey(StartTest.sceneTarget().getGLSurface(), keyCode, new android.view.KeyEvent(action, keyCode));
      drawFrames(1);
   }

   static Vec3 place(GameObjectAsset go) {
      return go.get().getWorldTransform(new Transform()).getPosition(new Vec3());
   }

   @Test
   public void aDragWithGHeldMovesTheSelectedObjectAlongAndAnUndoPutsItBack() throws Exception {
      Project project = drawnProjectWithALevel();
      addGameObject(module.getLevel(), "barrel");
      GameObjectAsset crate = addGameObject(module.getLevel(), "crate");
      drawFrames(5);
      String added = revision(project);
      Panel3D view = module.getEditor().getContents().find("editor-editorview");
      int x = view.getLocationXOnScreen() + view.getWidthOnScreen() / 2, y = HEIGHT - (view.getLocationYOnScreen() + view.getHeightOnScreen() / 2);

      // G held, a finger put down in the 3D view and dragged to the right, 20 pixels a frame
      keyHeld(android.view.KeyEvent.KEYCODE_G, true);
      touch(MotionEvent.ACTION_DOWN, x, y);
      List<Vec3> places = new ArrayList<>(List.of(place(crate)));
      for (int i = 1; i <= 4; i++) {
         touch(MotionEvent.ACTION_MOVE, x + 20 * i, y);
         places.add(place(crate));
      }
      touch(MotionEvent.ACTION_UP, x + 80, y);
      keyHeld(android.view.KeyEvent.KEYCODE_G, false);

      // each step moves the crate to the right by the same amount, in the plane of the view
      Vec3 step = new Vec3().subtract(places.get(1), places.get(0));
      assertTrue(step.toString(), step.x > 0.01f);
      for (int i = 1; i < places.size(); i++) {
         Vec3 moved = new Vec3().subtract(places.get(i), places.get(i - 1));
         assertEquals(step.x, moved.x, 1e-4f);
         assertEquals(0f, moved.y, 1e-4f);
         assertEquals(0f, moved.z, 1e-4f);
      }
      assertNotEquals(added, revision(project));
      undo();
      assertEquals(added, revision(project));
      assertEquals(new Vec3(), place(module.getLevel().get().getGameObjectRoots().get(1)));
      assertEquals("", loggedStackTraces());
   }

   @Test
   public void aDuplicateKeepsThePlaceTypedInTheTransformPanel() throws Exception {
      drawnProjectWithALevel();
      GameObjectAsset crate = addGameObject(module.getLevel(), "crate");
      tap(module.getEditor().getContents().find("editor-showhideright"));
      drawFrames(5);
      Widget place = module.getEditor().getGameObjectEditor().<Widget>find("gameobject-t").find("t");
      keys(place.find("x"), "\b\b\b\u007f\u007f\u007f1\n");
      keys(place.find("y"), "\b\b\b\u007f\u007f\u007f2\n");
      keys(place.find("z"), "\b\b\b\u007f\u007f\u007f3\n");

      // what the object's menu's Duplicate does (PopupsByTouchTest taps it); the copy is named
      userNamesTheGameObject("crate2");
      act(() -> module.getActions().duplicateGameObject(module.getLevel(), crate));
      await(() -> module.getLevel().get().getNumGameObjects() > 1);
      act(() -> { });
      GameObjectAsset copy = module.getLevel().get().getGameObjectRoots().get(1);
      assertEquals("crate2", copy.getName());
      assertEquals(new Vec3(1, 2, 3), copy.getTransform(new Transform()).getPosition(new Vec3()));
      assertEquals(new Vec3(1, 2, 3), place(copy));
   }

   /**
    * Imports one after the other, as the asset tree's Import starts them (its menu, a right click,
    * is not used here): the file picked in the browser and the answers tapped, each import asks for
    * its path in the assets and ends with the asset in the tree. The model import's screen leaves
    * after its answer has woken the action, which opens the path's dialog meanwhile.
    */
   @Test
   public void importsInARowAskForTheirPathAndEndInTheTree() throws Exception {
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      startDrawing();
      String logged = loggedStackTraces();
      // the file browser starts in the device's storage
      File dir = android.os.Environment.getExternalStorageDirectory();
      Files.writeString(new File(dir, "plate.obj").toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
      Files.writeString(new File(dir, "cup.obj").toPath(), "v 0 0 0\nv 2 0 0\nv 0 2 0\nf 1 2 3\n");
      AssetRepositoryJobsTest.writeTga(new File(dir, "rock.tga"));
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();
      TreeWidget<Object> tree = module.getEditor().getAssetsPanel().find("assets-tree");

      for (String file : new String[] {"plate.obj", "rock.tga", "cup.obj"}) {
         boolean texture = file.endsWith(".tga");
         Widget importer;
         if (texture) {
            module.getActions().importTextureInAsset(null);
            drawUntil(() -> StartTest.topDialog(tool) != null && StartTest.topDialog(tool).find("textureimport-open") != null);
            importer = StartTest.topDialog(tool);
            tap(importer.find("textureimport-open"));
         } else {
            module.getActions().importModelInAsset(null);
            drawUntil(() -> module.getScreenManager().getCurrentScreen() instanceof ModelImportStudio);
            importer = module.getScreenManager().getCurrentScreen().getContents();
            tap(importer.find("readersettings-modelB"));
         }
         Widget[] picked = new Widget[1];
         drawUntil(() -> StartTest.listed(tool.getHud().getFileBrowserComponent()) && (picked[0] = browser.find(w -> w instanceof Label
               && file.equals(((Label) w).getText()) && w.isRenderingAndEnabled() && w.getWidthOnScreen() > 0)) != null);
         tap(picked[0]);
         tap(importer.find(texture ? "messagebox-yes" : "modelimport-open"));
         drawUntil(() -> StartTest.topDialogText(tool).contains("pathInAssetForS"));
         tap(StartTest.topDialog(tool).find("messagebox-yes"));
         // in the tree, and the import's end (the asset inspected) done before the next one
         String id = "/" + file.substring(0, file.indexOf('.'));
         drawUntil(() -> {
            Object asset = texture ? project.getAssetRepository().findTexture(id) : project.getAssetRepository().findModel(id);
            return asset != null && tree.findNode(asset) != null && tool.getWorker().isQueueEmpty()
                  && !tool.getWorker().isWorking();
         });
      }
      assertEquals(logged, loggedStackTraces());
   }

   @Test
   public void theRightSidePanelHoldsItsWidgetsWhichTakeTapsTextAndDrags() throws Exception {
      userRestoresSnapshot(false);
      openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      addGameObject(module.getLevel(), "crate");
      startDrawing();
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(editor.find("editor-showhideright"));
      Widget right = editor.find("editor-right");
      assertEquals(List.of(), ToolLayoutsTest.outside(right));

      // the script classpath typed into its field
      keys(editor.find("script-script"), "scripts\n");
      assertEquals("scripts", module.getSettings().getScriptClasspath());

      // the options' last tabs: their titles come into the panel as the user drags the tab strip
      TabPanel options = editor.find("editor-optionstab");
      Widget view = options.getTabTitleLabel(1);
      StartTest.drag(view.getLocationXOnScreen() + view.getWidthOnScreen() / 2, view.getLocationYOnScreen() + view.getHeightOnScreen() / 2,
            -2 * options.getWidthOnScreen(), 0);
      tap(options.getTabTitleLabel(3));
      assertEquals(3, options.getTabSelectedIndex());

      // the clip plane's height: the handle, at the slide's left end, dragged to a third of its
      // length; the drag is the slider's alone, the 3D view's camera does not turn
      VolumeManipulator camera = (VolumeManipulator) module.getEditor().getCurrentCameraManager().getCamera();
      Quat turn = new Quat().set(camera.getRotation());
      ClipPlaneEditor clip = editor.find("editor-clipplane");
      tap(clip.find("clipplane-enabled"));
      Widget slide = clip.<Slider>find("clipplane-height").getWidget(1);
      StartTest.drag(slide.getLocationXOnScreen() + 4, slide.getLocationYOnScreen() + slide.getHeightOnScreen() / 2, slide.getWidthOnScreen() * 3 / 10, 0);
      assertEquals(0.3f, clip.getClipPlanePercent(), 0.05f);
      assertEquals(turn, camera.getRotation());
      Widget view3d = editor.find("editor-editorview");
      StartTest.drag(view3d.getLocationXOnScreen() + view3d.getWidthOnScreen() / 2, HEIGHT / 2, 100, 0);
      assertNotEquals(turn, camera.getRotation());
      tap(options.getTabTitleLabel(4));
      assertEquals(4, options.getTabSelectedIndex());
      // the panel takes the taller tab over the next frames
      drawFrames(3);
      assertEquals(List.of(), ToolLayoutsTest.outside(right));

      // with a script in the inspector, the panel still holds every widget, and the 3D view a third of the window
      tap(editor.find(w -> w instanceof Label && w.isVisibleHerited() && "crate".equals(((Label) w).getText())));
      tapMenus(module.getEditor().getGameObjectEditor(), "gameobject-add", "Script");
      drawFrames(5);
      assertEquals(List.of(), ToolLayoutsTest.outside(right));
      assertTrue(editor.find("editor-editorview").getWidthOnScreen() > WIDTH / 3);
   }

   @Test
   public void theHintButtonLiesClearOfTheMenuButton() throws Exception {
      userRestoresSnapshot(false);
      openProject(tmp.newFolder("world"));
      act(() -> module.getActions().addLevel());
      startDrawing();
      // the left side panel is hidden, the 3D view reaches the window's corner where the menu is
      EditorPanel editor = module.getEditor().getContents();
      Widget hints = editor.find("editor-hintabout"), menu = module.getMenu();
      assertFalse(editor.find("editor-left").isVisibleHerited());
      assertTrue(hints.getLocationYOnScreen() + hints.getHeightOnScreen() <= menu.getLocationYOnScreen() && hints.getLocationYOnScreen() >= 0);
      tap(hints);
      assertNull(tool.getUI().getPopup());
   }

   @Test
   public void theFileBrowsersFilterIsChosenAndTheTextureImportsOkTapped() throws Exception {
      userRestoresSnapshot(false);
      Project project = openProject(tmp.newFolder("world"));
      startDrawing();
      // a save dialog with two filters, in a folder with a long path
      File dir = new File(tmp.getRoot(), "a-folder-whose-name-is-long/and-another-one-inside-it/and-one-more");
      assertTrue(dir.mkdirs());
      tool.getHud().setBrowserDir(dir.getPath());
      Spline spline = new Spline();
      act(() -> module.getActions().exportSpline(spline));
      drawFrames(2);
      FileBrowserPanel browser = tool.getHud().getFileBrowserComponent().getContents();
      assertEquals(List.of(), ToolLayoutsTest.outside(browser));
      ComboBox<?> filters = browser.getFileFilters();
      tap(filters);
      tap(((Panel) tool.getUI().getPopup()).find(w -> w instanceof Label && w.isVisibleHerited() && w.getParent() instanceof com.ixledex.ui.widget.List
            && ((com.ixledex.ui.widget.List<?>) w.getParent()).getNumWidgets() > 1 && ((com.ixledex.ui.widget.List<?>) w.getParent()).getWidget(1) == w));
      assertEquals(1, filters.getSelectedIndex());
      StartTest.key(android.view.KeyEvent.KEYCODE_BACK);
      drawFrames(2);

      // the texture import: its path field does not widen the dialog past the window
      File png = new File(dir, "wood.png");
      ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
      module.getActions().importTextureInAsset(null);
      drawUntil(() -> StartTest.topDialog(tool) != null && StartTest.topDialog(tool).find("textureimport-open") != null);
      Widget dialog = StartTest.topDialog(tool);
      tap(dialog.find("textureimport-open"));
      drawUntil(() -> StartTest.listed(tool.getHud().getFileBrowserComponent()));
      tap(browser.find(w -> w instanceof Label && w.isVisibleHerited() && "wood.png".equals(((Label) w).getText())));
      drawFrames(2);
      assertEquals(png.getPath(), dialog.<TextField>find("textureimport-stream").getText());
      assertEquals(List.of(), ToolLayoutsTest.outside(dialog));
      tap(dialog.find("messagebox-yes"));
      // the texture goes to the assets' root folder, which the next dialog offers
      drawUntil(() -> StartTest.topDialog(tool) != null && StartTest.topDialog(tool) != dialog);
      tap(StartTest.topDialog(tool).find("messagebox-yes"));
      drawUntil(() -> project.getAssetRepository().getTextures(null).iterator().hasNext());
   }
}
