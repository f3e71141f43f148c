/*
 * Checks a view's projection, its screen-to-ray picking, and the VolumeManipulator that frames,
 * turns, pans and zooms a camera around a box. manipulate sets both a perspective and an
 * orthographic projection on the view. It gives the manipulator a volume callback that always
 * returns BOX, and the default event gesture. onScreen copies the manipulator's look-at into the
 * view's modelview before projecting, so every screen position read comes from the camera's
 * current pose. drag feeds a press, a drag and a release starting at the view centre.
 */
package com.ixledex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;

import org.junit.Test;

/** The camera's view and projection, and the gestures that move it around a volume. */
public class SpaceCameraTest {

   /**
    * This is a 2x2x2 box centred on CENTER. Its half diagonal, sqrt(3), is the radius used in the
    * clip plane check.
    */
   static final Box BOX = new Box(new Vec3(4, -1, -1), new Vec3(6, 1, 1));
   static final Vec3 CENTER = new Vec3(5, 0, 0);

   /** A manipulator around BOX, seen through a 200x100 view, with the event gesture of the editor. */
   static VolumeManipulator manipulate(View view) {
      // A field of view of 60 and an aspect of 2 match the 200x100 viewport, and the orthographic
      // box of -2..2 by -1..1 has the same 2:1 shape.
      view.projection.setPerspective(60, 2, 1, 1000);
      view.projection.setOrthographic(-2, 2, -1, 1, 1, 1000);
      VolumeManipulator camera = new VolumeManipulator();
      camera.setView(view);
      camera.setVolume(options -> BOX);
      camera.setGesture(new VolumeManipulator.DefaultEventGesture(null));
      return camera;
   }

   static Vec3 onScreen(View view, VolumeManipulator camera, Vec3 point) {
      camera.getLookAt(view.modelview.getMatrix());
      return view.project(new Vec3(), point);
   }

   static void drag(VolumeManipulator.DefaultEventGesture gesture, int button, int dx, int dy) {
      // All three events carry the same button, so the gesture sees one motion from (100, 50) to
      // (100 + dx, 50 + dy).
      gesture.mousePressed(new MouseEvent(null, 501, 0, 0, 100, 50, 1, button));
      gesture.mouseDragged(new MouseEvent(null, 506, 0, 0, 100 + dx, 50 + dy, 1, button));
      gesture.mouseReleased(new MouseEvent(null, 502, 0, 0, 100 + dx, 50 + dy, 1, button));
   }

   @Test
   public void projectionAndPickingRayAgree() {
      View view = new View(new Viewport(0, 0, 200, 100), null, null);
      view.projection.setPerspective(60, 2, 1, 100);
      view.projection.setOrthographic(-4, 4, -2, 2, 1, 100);
      view.modelview.getMatrix().lookAt(new Vec3(0, 0, 10), Vec3.ZERO, Vec3.AXIS_Y);
      Vec3 point = new Vec3(1.5f, -0.5f, -20);
      // The same point is checked in perspective mode, then in orthographic mode. Calling
      // getOrthographicMatrix is what switches the view here, as the getPerspectiveMatrix call and
      // the isPerspective check at the end show.
      for (boolean ortho : new boolean[] { false, true }) {
         if (ortho) {
            view.projection.getOrthographicMatrix();
         }
         Vec3 screen = view.project(new Vec3(), point);
         // The point lies right of and below the view axis, so it lands right of x 100 and under y
         // 50 (screen y grows upward here), with its depth inside 0..1.
         assertTrue(screen.x > 100 && screen.y < 50 && screen.z > 0 && screen.z < 1);
         // The screen coordinates are rounded to whole pixels, which is why the ray may pass up to
         // 0.2 from the point.
         Line ray = view.getRayFromMouse(new Line(), Math.round(screen.x), Math.round(screen.y));
         assertEquals(0f, ray.project(new Vec3(), point).distance(point), 0.2f);
         // The depth maps back to the distance in front of the camera.
         float z = ortho ? view.projection.getOrthographic().depthToZ(screen.z) : view.projection.getPerspective().depthToZ(screen.z);
         // The camera at z 10 looks toward -z and the point is at z -20, so it lies 30 in front of
         // the camera, at an eye space z of -30.
         assertEquals(-30f, z, 0.05f);
      }
      view.projection.getPerspectiveMatrix();
      assertTrue(view.projection.isPerspective());
   }

   @Test
   public void fitFramesTheVolumeAndSetsClipPlanes() {
      View view = new View(new Viewport(0, 0, 200, 100), null, null);
      VolumeManipulator camera = manipulate(view);
      VolumeManipulator.DefaultEventGesture gesture = camera.getGesture();
      // Key '4' fits the camera to the volume. keyPressed answers true when the gesture used the
      // key.
      assertTrue(gesture.keyPressed(new KeyEvent(null, 401, 0, 0, 52, '4')));
      // onScreen is evaluated first and sets the modelview, so the z taken from view.project is
      // the centre's own depth. In effect only x and y are compared.
      assertEquals(0f, onScreen(view, camera, CENTER).distance(new Vec3(100, 50, view.project(new Vec3(), CENTER).z)), 1e-3f);
      // The front face of the box fills the height of the view.
      float top = -1, bottom = 101;
      // The three low bits of i pick the x, y and z side of each of the eight corners.
      for (int i = 0; i < 8; i++) {
         Vec3 corner = onScreen(view, camera, new Vec3((i & 1) != 0 ? 6 : 4, (i & 2) != 0 ? 1 : -1, (i & 4) != 0 ? 1 : -1));
         assertTrue(corner.x >= -1e-3f && corner.x <= 200.001f);
         top = Math.max(top, corner.y);
         bottom = Math.min(bottom, corner.y);
      }
      assertEquals(100f, top, 1e-3f);
      assertEquals(0f, bottom, 1e-3f);

      // The clip planes are fitted around the box, by the manipulator's default factors.
      assertTrue(gesture.adjustProjection());
      // Half the front face height is 1 and tan(30) is 1/sqrt(3), so the front face is sqrt(3)
      // away and the centre is 1 further. That gives near = (d - r) * 0.1 = 0.1 and far = (d + r)
      // * 10.
      float distance = 1 + (float) Math.sqrt(3);
      float radius = (float) Math.sqrt(3);
      assertEquals((distance - radius) * 0.1f, view.projection.getPerspective().getZNear(), 1e-4f);
      assertEquals((distance + radius) * 10f, view.projection.getPerspective().getZFar(), 1e-3f);

      // The look-at of the camera can be set back from its matrix.
      Mat4x4 lookAt = camera.getLookAt(new Mat4x4());
      // A second manipulator on the same view takes the matrix and must give it back unchanged,
      // within 1e-5.
      VolumeManipulator other = manipulate(view);
      other.setLookAt(lookAt);
      assertEquals(0f, other.getLookAt(new Mat4x4()).distance(lookAt), 1e-5f);
   }

   @Test
   public void gesturesTurnZoomAndMoveAroundTheVolume() {
      View view = new View(new Viewport(0, 0, 200, 100), null, null);
      VolumeManipulator camera = manipulate(view);
      VolumeManipulator.DefaultEventGesture gesture = camera.getGesture();
      // The box is framed without the key gesture, so the drags start from a known pose.
      camera.fitToFrustum();
      Vec3 corner = new Vec3(6, 1, -1);
      Vec3 before = onScreen(view, camera, corner);

      // Left drag turns around the volume: its centre stays, a corner moves.
      drag(gesture, 1, 30, 0);
      assertEquals(100f, onScreen(view, camera, CENTER).x, 1e-2f);
      // A move of more than 5 pixels at the corner shows that the view turned while the centre
      // held still.
      assertTrue(Math.abs(onScreen(view, camera, corner).x - before.x) > 5);

      // Right drag moves the volume along with the pointer.
      float x = onScreen(view, camera, CENTER).x;
      drag(gesture, 3, 20, 0);
      // The centre follows a 20 pixel rightward drag by more than 5 pixels.
      assertTrue(onScreen(view, camera, CENTER).x > x + 5);

      // The wheel brings the camera closer; in orthographic mode it zooms in.
      float distance = camera.distanceToPivot();
      assertTrue(gesture.mouseWheelMoved(new MouseWheelEvent(null, 507, 0, 0, 100, 50, 0, 0, -1)));
      assertTrue(camera.distanceToPivot() < distance);
      // This switches to orthographic, where the wheel changes the zoom factor instead of the
      // pivot distance. Zooming in takes the factor below 1.
      view.projection.getOrthographicMatrix();
      gesture.mouseWheelMoved(new MouseWheelEvent(null, 507, 0, 0, 100, 50, 0, 0, -1));
      assertTrue(view.projection.getOrthographic().getZoom() < 1);

      // Key 1 looks at the front, along -x.
      assertTrue(gesture.keyPressed(new KeyEvent(null, 401, 0, 0, 49, '1')));
      assertEquals(-1f, camera.getLookAt(new Mat4x4()).getLookAtForward(new Vec3()).x, 1e-4f);

      // An inactive manipulator leaves the events to others.
      camera.setActive(false);
      assertFalse(gesture.mousePressed(new MouseEvent(null, 501, 0, 0, 100, 50, 1, 1)));
      assertFalse(gesture.keyPressed(new KeyEvent(null, 401, 0, 0, 49, '1')));
   }

}
