package ixledex.tool.editor;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

import ixledex.tool.IxleDexApplication;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.renderer.PluginScene;

import com.ixledex.io.log.Log;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.threading.Task;

/**
 * Activity that shows the surface of the application-wide scene target.
 */
public class WorldEditorActivity extends Activity {

   protected SceneTarget_android sceneTarget;

   private final GLSurfaceView getGLSurfaceView() {
      return sceneTarget.getGLSurface();
   }

   /**
    * Initialize the Application and display GLSurface
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The window is opaque so the GL surface is not blended with what lies behind it.
      getWindow().setFormat(PixelFormat.OPAQUE);

      // app
      IxleDexApplication ixleDexApplication = IxleDexApplication.get();
      sceneTarget = ixleDexApplication.getSceneTarget();
      PluginScene pluginScene = ixleDexApplication.getPluginScene();
      try {
         // A failed init is only logged; the surface is still set as content below. The
         // application's scene target is set up by the first of its activities only, as its
         // surface takes a renderer once.
         if (sceneTarget.getScene() == null) {
            sceneTarget.init(pluginScene, null, null);
         }
      } catch (Exception e) {
         Log.printStack(e);
      }

      // show GLSurface
      IxleDexApplication.get().showGLSurface(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The GL surface must be paused and resumed with the activity so its render thread follows
      // the lifecycle.
      getGLSurfaceView().onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      IxleDexApplication.get().showGLSurface(this);
      getGLSurfaceView().onResume();
      // Back at the front, the activity returns to the world editor from the modules opened over it
      // (the viewer's entry opens its module), as the menu's quit returns from one. Closing waits
      // for the GL thread, so it runs on the action queue.
      PluginTool tool = IxleDexApplication.get().getPluginScene().getTool();
      if (tool.getPreviousModule() != null) {
         tool.getActions().queueAction(new Task<Boolean>(task -> {
            while (tool.getPreviousModule() != null) {
               tool.getActions().onQuit();
            }
            return true;
         }));
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
      // Back is consumed and forwarded to the engine as a fresh down event instead of closing the
      // activity.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
         sceneTarget.getEvents().onKey(getGLSurfaceView(), event.getKeyCode(), event);
         return true;
      }
      return super.onKeyDown(keyCode, keyEvent);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
      // The matching up event is forwarded the same way, so the engine sees a full key press.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
         sceneTarget.getEvents().onKey(getGLSurfaceView(), event.getKeyCode(), event);
         return true;
      }
      return super.onKeyUp(keyCode, keyEvent);
   }

}
