/*
 * Moves a game object by touch through the manipulator's move handle, with a GPU read-back rigged
 * to report that handle under one point. The test makes a project and a crate by taps, reaches the
 * editor's picker by reflection and hands it to HandleGpu through static fields, with a point
 * right of the view's centre. HandleGpu then answers any glReadPixels covering that point with the
 * pick colour of the x translate handle, so a finger put down there grabs the handle. The test
 * drags the finger and checks the crate moves only along x while the camera keeps its rotation. It
 * then drags elsewhere to orbit the camera and finally undoes the move from the menu.
 */
package ixledex.editor;

import static ixledex.editor.PopupsByTouchTest.name;
import static ixledex.editor.PopupsByTouchTest.newProjectByMenu;
import static ixledex.editor.PopupsByTouchTest.rightTap;
import static ixledex.editor.PopupsByTouchTest.shown;
import static ixledex.editor.WorldEditorProjectTest.place;
import static ixledex.editor.WorldEditorProjectTest.touch;
import static ixledex.tool.StartTest.HEIGHT;
import static ixledex.tool.StartTest.drag;
import static ixledex.tool.StartTest.drawUntil;
import static ixledex.tool.StartTest.drawingTool;
import static ixledex.tool.StartTest.loggedStackTraces;
import static ixledex.tool.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.view.MotionEvent;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.git.IsolatedGitConfig;
import ixledex.editor.gl.ObjectManipulator;
import ixledex.editor.ui.EditorMenu;
import ixledex.editor.ui.screen.editor.EditorPanel;
import ixledex.tool.plugin.PluginTool;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.ui.widget.Widget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import GPU.ShadowDeviceGLES20;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The manipulator's handles, used by touch from the start, on a GPU whose picking read-back finds
 * the move handle's x axis at one point.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManipulatorByTouchTest.HandleGpu.class)
public class ManipulatorByTouchTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /**
    * The stand-in GPU, whose read-back of pixels around the point handleX, handleY (window
    * pixels, y up) answers the pick colour the picker gave the x axis of the move handle.
    */
   @Implements(GLES20.class)
   public static class HandleGpu extends ShadowDeviceGLES20 {
      /**
       * Set by the test before any touch; while it is null every read-back is left as the base
       * shadow filled it.
       */
      static Picker picker;
      /**
       * In window pixels with y counting up, the way glReadPixels takes its rectangle.
       */
      static int handleX, handleY;

      @Implementation
      protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
         // The base read-back runs first so every read is filled; the pick colour is written over
         // it only when the requested rectangle holds the handle point.
         ShadowDeviceGLES20.glReadPixels(x, y, width, height, format, type, pixels);
         // The bounds are half open: with x 100 and width 8, handleX must lie from 100 to 107.
         if (picker == null || handleX < x || handleX >= x + width || handleY < y || handleY >= y + height) {
            return;
         }
         try {
            Field field = Picker.class.getDeclaredField("objects");
            field.setAccessible(true);
            List<?> drawn = (List<?>) field.get(picker);
            // The id is the object's index in the picker's list plus one, so the object at index 0
            // gets id 1.
            for (int id = 1; id <= drawn.size(); id++) {
               if (drawn.get(id - 1) instanceof ObjectManipulator.PickObject
                     && ((ObjectManipulator.PickObject<?>) drawn.get(id - 1)).pickId == ObjectManipulator.PickID.translateX) {
                  // The buffer is taken to be a ByteBuffer, four bytes a pixel.
                  ByteBuffer read = (ByteBuffer) pixels;
                  for (int p = read.position(); p < read.limit(); p += 4) {
                     // Each pixel from the buffer's position to its limit gets the id split over
                     // red, green and blue, high byte first, with alpha 255: id 5 gives 0, 0, 5,
                     // 255 and id 300 gives 0, 1, 44, 255. Absolute puts leave the buffer's
                     // position where it was.
                     read.put(p, (byte) (id >> 16)).put(p + 1, (byte) (id >> 8)).put(p + 2, (byte) id).put(p + 3, (byte) 0xFF);
                  }
               }
            }
         } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures, since this method cannot throw a checked
            // exception.
            throw new AssertionError(e);
         }
      }
   }

   @Test
   public void aFingerOnTheMoveHandleDragsTheObjectAlongXAndOffTheHandlesOrbitsTheCamera() throws Exception {
      PluginTool tool = drawingTool();
      WorldEditorModule module = tool.getCurrentModule();
      // from the start, by touch: a new project, and an object added to its level, selected
      newProjectByMenu(tool, module);
      EditorPanel editor = module.getEditor().getContents();
      tap(editor.find("editor-showhideleft"));
      tap(shown(rightTap(tool, editor.find("editor-softmenu"), shown(editor.find("editor-levels"), "gameObjects")), "add"));
      name(tool, "crate");
      // Waits until the level holds the one added object and it is selected, so the handles act on
      // the crate.
      drawUntil(() -> module.getLevel().get().getNumGameObjects() == 1 && module.getEditor().getCurrentSelection().hasSelectedGameObjects());
      GameObjectAsset crate = module.getLevel().get().getGameObjectRoots().get(0);
      // The picking holder and its picker are reached by reflection; storing the picker in
      // HandleGpu lets the read-back see the objects it drew.
      Object picking = module.getEditor().getContext().getClass().getMethod("getPicking").invoke(module.getEditor().getContext());
      Method getPicker = picking.getClass().getMethod("getPicker");
      getPicker.setAccessible(true);
      HandleGpu.picker = (Picker) getPicker.invoke(picking);
      Widget view = editor.find("editor-editorview");
      // The handle point is 30 px right of the view's centre: with the view at 0,0 sized 800x600
      // it would be 430,300.
      HandleGpu.handleX = view.getLocationXOnScreen() + view.getWidthOnScreen() / 2 + 30;
      HandleGpu.handleY = view.getLocationYOnScreen() + view.getHeightOnScreen() / 2;
      VolumeManipulator camera = (VolumeManipulator) module.getEditor().getCurrentCameraManager().getCamera();
      // A copy of the rotation, taken before any touch, to compare with after each drag.
      Quat turn = new Quat().set(camera.getRotation());

      // a finger put on the handle and dragged to the right, 20 pixels a frame: the crate moves
      // along x by finite steps, the camera stays
      int x = HandleGpu.handleX, y = HEIGHT - HandleGpu.handleY;
      touch(MotionEvent.ACTION_DOWN, x, y);
      Vec3 before = place(crate);
      // Four moves of 20 px, each compared with the place after the last one, so every step must
      // move the crate by more than 0.01 along x and not at all along y or z.
      for (int i = 1; i <= 4; i++) {
         touch(MotionEvent.ACTION_MOVE, x + 20 * i, y);
         Vec3 moved = new Vec3().subtract(place(crate), before);
         assertTrue(moved.toString(), Float.isFinite(moved.x) && moved.x > 0.01f && moved.y == 0 && moved.z == 0);
         before = place(crate);
      }
      // Lifted at 80 px right, where the fourth move left the finger.
      touch(MotionEvent.ACTION_UP, x + 80, y);
      assertEquals(turn, camera.getRotation());

      // a finger drag off the handles orbits the camera and leaves the crate where it is
      Vec3 movedTo = place(crate);
      // Started 200 px left of the handle point, where the read-back gives no pick colour, so the
      // drag reaches the camera and no handle.
      drag(HandleGpu.handleX - 200, HandleGpu.handleY, 80, 0);
      assertNotEquals(turn, camera.getRotation());
      assertEquals(movedTo, place(crate));

      // undo, from the menu, puts it back
      EditorMenu menu = (EditorMenu) module.getMenu();
      tap(menu);
      tap(menu.getHistorymenu());
      tap(menu.getUndo());
      // Undo takes effect on a later frame, so frames are drawn until the first root's place
      // equals a fresh Vec3.
      drawUntil(() -> new Vec3().equals(place(module.getLevel().get().getGameObjectRoots().get(0))));
      // An empty log means no stack trace was logged during the whole test.
      assertEquals("", loggedStackTraces());
   }
}
