package ixledex.tool.viewer;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import ixledex.tool.IxleDexApplication;
import ixledex.tool.plugin.renderer.PluginScene;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.action.OpenModelAction;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.scene.target.android.SceneTarget_android;

/**
 * Shows the engine scene in a GL surface and opens a sample model from external storage when the
 * file is present.
 */
public class ModelViewerActivity extends Activity {
    protected SceneTarget_android sceneTarget;

    private final GLSurfaceView getGLSurfaceView() {
        return sceneTarget.getGLSurface();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.OPAQUE);

        IxleDexApplication app = (IxleDexApplication) getApplicationContext();
        sceneTarget = app.getSceneTarget();
        PluginScene plugin = app.getPluginScene();
        try {
            // An init failure is only logged; the activity still goes on to use the surface from
            // the scene target. The application's scene target is set up by the first of its
            // activities only, as its surface takes a renderer once.
            if (sceneTarget.getScene() == null) {
                sceneTarget.init(plugin, null, null);
            }
        } catch (Exception e) {
            Log.printStack(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GL surface must follow the activity lifecycle so its render thread pauses and
        // resumes with it.
        getGLSurfaceView().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sample Model, opened again when the activity comes back to the front while nothing is
        // opened over the world editor (its activity returns to it).
        PluginScene plugin = IxleDexApplication.get().getPluginScene();
        ModelReaderSettings readerSettings = new ModelReaderSettings();
        // The sample model is optional: nothing is opened unless this exact file exists. The
        // application opens the world editor first, so the viewer module is opened over it.
        readerSettings.stream = new Stream(Environment.getExternalStorageDirectory().getPath(), "3d/female-rogue/female-rogue.jmf");
        if (readerSettings.stream.exists() && plugin.getTool().getPreviousModule() == null) {
            plugin.getTool().openNextModule(ViewerModule.class, new OpenModelAction(readerSettings), false);
        }

        // The content view is set after the model action so the surface is attached with the scene
        // already initialised.
        IxleDexApplication.get().showGLSurface(this);
        getGLSurfaceView().onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and forwarded to the scene as a fresh down event, so the activity is
        // not finished by the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            sceneTarget.getEvents().onKey(getGLSurfaceView(), event.getKeyCode(), event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Matches the down handling: the up event is forwarded and consumed too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            sceneTarget.getEvents().onKey(getGLSurfaceView(), event.getKeyCode(), event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
