package ixledex.tool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import ixledex.editor.WorldEditorModule;
import ixledex.shader.ShaderModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.renderer.PluginScene;
import ixledex.viewer.ViewerModule;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.io.log.LogOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.ui.UI;

import java.io.InputStream;

/**
 * Application entry point that builds the scene target and plugin scene once per process and keeps
 * itself in a static field for activities to reach.
 */
public class IxleDexApplication extends Application {

   static IxleDexApplication singleton;

   /**
    * Returns null until onCreate has run.
    */
   public static final IxleDexApplication get() {
      return singleton;
   }

   /**
    * Views in the Application (entry point)
    */
   private SceneTarget_android sceneTarget;
   private PluginScene pluginScene;

   @Override
   public void onCreate() {
      super.onCreate();

      singleton = this;

      // Log output is attached first so anything logged while the engine starts up reaches the
      // Android log.
      registerLog();

      // init engine
      uiScaleFromDpi();

      // The UI scale is set before the scene target is built, so the engine starts with the
      // device-based size.
      sceneTarget = new SceneTarget_android(this);

      pluginScene = new PluginScene(sceneTarget);

      // Installs the process-wide stream fallback to the assets, which holds this context. It
      // comes before the modules start, since their init task reads the theme and layouts at once.
      registerStreamCallback(this);

      initDefaultModule(pluginScene.getTool());

   }

   private static void initDefaultModule(PluginTool tool) {
      tool.registerModule(WorldEditorModule.class);
      tool.registerModule(ViewerModule.class);
      // The viewer opens the shader editor (OpenShaderEditorAction).
      tool.registerModule(ShaderModule.class);

      // Only the world editor module is initialized here; the other modules are registered but not
      // initialized.
      tool.doInitialize(WorldEditorModule.class, module -> {
      });

   }

   // --------------------------------------------------------------------------------------------
   // init
   // --------------------------------------------------------------------------------------------

   public final SceneTarget_android getSceneTarget() {
      return sceneTarget;
   }

   public final PluginScene getPluginScene() {
      return pluginScene;
   }

   /**
    * Sets the scene target's one GL surface as the activity's content, taken from the window of the
    * activity that showed it last, so that the activity that comes to the front shows it.
    */
   public final void showGLSurface(Activity activity) {
      GLSurfaceView view = sceneTarget.getGLSurface();
      if (view.getRootView() != activity.getWindow().getDecorView()) {
         if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
         }
         activity.setContentView(view);
      }
   }

   /**
    * Set the scale of UI depend on the device Dpi.
    * This will be called at the start up of the application. 
    * This sets the default size of the UI to IxleDex at first usage.
    */
   private final void uiScaleFromDpi() {
      WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
      if (systemService == null) {
         // No window service means no display metrics, so a fixed scale of 1.5 is used.
         UI.SCALE = 1.5f;
      } else {
         DisplayMetrics dm = new DisplayMetrics();
         systemService.getDefaultDisplay().getMetrics(dm);

         // average dpi relative to 160 dpi, times 1.5, rounded down to one decimal
         int dpi = (int) ((dm.xdpi + dm.ydpi) / 2 * 1.5f / DisplayMetrics.DENSITY_DEFAULT * 10);
         // Example: 320 dpi gives 320 * 1.5 / 160 * 10 = 30, so a scale of 3.0; the result is
         // always kept between 1 and 16.
         UI.SCALE = MathFunc.clamp(dpi / 10f, 1f, 16f);
      }
   }

   // --------------------------------------------------------------------------------------------
   // Log
   // --------------------------------------------------------------------------------------------

   /**
    * Forwards the engine log output to the Android log.
    */
   private void registerLog() {
      // add log impl to receive log from editor
      com.ixledex.io.log.Log.attachOutput(new LogOutputStream() {
         /**
          * Called by log when new output is available
          */
         @Override
         public void onLog() {
            // The buffer is read and cleared in one call so each log line is printed once.
            String logStr = getAndClearLog();
            Log.w("IxleDex", logStr);

         }
      });
   }

   private void registerStreamCallback(Context context) {
      Stream.setCacheStreamCallback(new IStreamCallback() {

         @Override
         public Stream open(StreamOpenState state, Stream s) {
            // Only the NotFound state is handled; every other state returns the stream unchanged.
            switch (state) {
               case NotFound: {
                  String assetFile = s.getPath();
                  if (assetFile == null)
                     return s;

                  // Asset paths are relative, so a leading slash is dropped before opening.
                  if (assetFile.startsWith("/"))
                     assetFile = assetFile.substring(1);

                  try {
                     InputStream is = context.getAssets().open(assetFile);
                     return new Stream(is, assetFile);
                  } catch (Throwable e) {
                     return s;
                  }
               }

            }
            return s;
         }

         @Override
         public void close(StreamCloseState state, Stream s) {
         }
      });
   }

}
