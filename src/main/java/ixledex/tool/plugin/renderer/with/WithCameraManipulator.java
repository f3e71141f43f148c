/*
 * Owns a VolumeManipulator camera driven by the default mouse and keyboard gesture, and frames it
 * on a bounded volume. setVolume or cameraInit requests a refit. update, called each frame before
 * render, performs the refit and advances the camera by the tool's elapsed time, and render loads
 * the result into GL.
 */
package ixledex.tool.plugin.renderer.with;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.tool.util.GLUtil;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.camera.VolumeManipulator.DefaultEventGesture;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

public class WithCameraManipulator implements IDestroyable
{
  private final VolumeManipulator camera;

  /**
   * Starts true so that the first update fits the camera to its volume.
   */
  private boolean cameraInit = true;
  private boolean cameraAutoInit = true;
  private boolean flushPerspective;
  
  @Inject
  private PluginTool tool;
  
  @Inject
  private ComponentConfiguration componentConfiguration;
  
  public VolumeManipulator getCamera()
  {
    return camera;
  }

  public boolean isFlushPerspective()
  {
    return flushPerspective;
  }

  public void setFlushPerspective(boolean flushPerspective)
  {
    this.flushPerspective = flushPerspective;
  }

  public WithCameraManipulator(PluginTool pluginTool)
  {
    // Must run first, because the gesture built below reads the injected componentConfiguration.
    pluginTool.inject(this);
    
    this.camera = new VolumeManipulator();

    this.camera.setGesture(new DefaultEventGesture(componentConfiguration));
    
		this.camera.setMouseControlledInEdition(true);
  }

  public boolean isCameraAutoInit()
  {
    return cameraAutoInit;
  }

  public void setCameraAutoInit(boolean cameraAutoInit)
  {
    this.cameraAutoInit = cameraAutoInit;
  }

  public void bindToWidget(Widget sceneWidget)
  {
    // Relies on the gesture set in the constructor; that single object handles key, mouse, motion
    // and wheel events.
    DefaultEventGesture cameraGesture = (DefaultEventGesture)getCamera().getGesture();

    sceneWidget.addKeyListener(cameraGesture);
    sceneWidget.addMouseListener(cameraGesture);
    sceneWidget.addMouseMotionListener(cameraGesture);
    sceneWidget.addMouseWheelListener(cameraGesture);
  }
  
  public void setVolume(IBoundable currentBoundable)
  {
    // A refit is requested only when the manipulator reports true for the new volume and auto init
    // is on.
    if(camera.setVolume(currentBoundable))
    {
      if(cameraAutoInit)
      {
        // on next update, init camera position
        cameraInit();
      }
    }
  }

  public IBoundable getVolume()
  {
    return camera.getVolume();
  }
  
  public DefaultEventGesture getGesture()
  {
    return (DefaultEventGesture) camera.getGesture();
  }

  /*
   * Initializes the camera when requested, then updates it
   */
  public void update(SceneView sceneView)
  {
    camera.setSceneView(sceneView);

    if(cameraInit)
    {
      camera.reset();

      getGesture().view(1);

      // cameraInit stays true while fitting fails, so the reset and the fit are retried on every
      // update until one succeeds, and the projection is adjusted only then.
      cameraInit = !camera.fitToFrustum();

      if(!cameraInit)
      {
        camera.adjustProjection();
      }
    }

    camera.update(sceneView, tool.getTimer().getTimePassedMillis());
  }
  
  public void render(IGLApi api, SceneView sceneView)
  {
    IGL gl = api.getGL();
    
    if(flushPerspective)
    {
      // Loads the view's projection first, so that the camera setup below is applied on top of it.
      sceneView.getView().setProjection(gl);
    }

    GLUtil.setCamera(gl, sceneView, camera);
  }

  @Override
  public void destroy(IGLApi api)
  {
    // purge camera
    camera.setVolume(null);
  }

  public void cameraInit()
  {
    cameraInit = true;
  }

  public void setCameraActive(boolean b)
  {
    camera.setActive(b);
  }

  public boolean isCameraActive()
  {
    return camera.isActive();
  }
}
