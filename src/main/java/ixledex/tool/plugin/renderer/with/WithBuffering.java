/*
 * Wraps another scene renderable and can cache its output. While buffering, a frame marked dirty
 * is rendered normally and copied from the framebuffer into a texture, and later frames redraw
 * that texture as a screen-aligned quad instead of rendering again. detectLowFps turns buffering
 * on for background views that drop below 30 FPS, and setDirty forces a fresh capture.
 */
package ixledex.tool.plugin.renderer.with;

import com.ixledex.camera.Viewport;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.TimerSystem;

public final class WithBuffering implements ISceneViewRenderable
{
  private ISceneViewRenderable renderable;
  private boolean background;
  private boolean bufferize;
  /**
   * True when the cached texture no longer matches what the wrapped renderable would draw.
   */
  private boolean dirty;
  private boolean lowFps;
  
  private TextureID texture;

  public void setRenderable(ISceneViewRenderable renderable)
  {
    this.renderable = renderable;
  }
  
  public boolean isBackground()
  {
    return background;
  }
  
  public void setBackground(boolean background)
  {
    this.background = background;
  }

  public boolean isBufferize()
  {
    return bufferize;
  }

  public void setBufferize(boolean bufferize)
  {
    this.bufferize = bufferize;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }
  public WithBuffering(ISceneViewRenderable renderable)
  {
    this.renderable = renderable;
  }

  public void detectLowFps(TimerSystem timerSystem)
  {
    if(background)
    {
      // lowFps latches: once any background check sees under 30 FPS it stays true, and bufferize
      // with it, until the view leaves the background.
      lowFps |= timerSystem.getFPS() < 30;
      bufferize |= lowFps;
    } else
    {
      bufferize = lowFps = false;
    }
  }

  /*
   * Scene view renderable
   */
  @Override
  public void render(IGLApi api, SceneView sceneView)
  {
    if(bufferize)
    {
      Viewport viewport = sceneView.getViewport();

      int width = viewport.width;
      int height = viewport.height;

      IGL gl = api.getGL();

      // The texture only grows; a smaller viewport reuses the larger texture and draws only part
      // of it.
      if(texture == null || texture.getWidth() < width || texture.getHeight() < height)
      {
        createTexture(api, width, height);

        dirty = true;
      }


      int clippedWidth = texture.getWidth();
      int clippedHeight = texture.getHeight();
      if(dirty)
      {

        try
        {
          renderable.render(api, sceneView);
        } catch(Throwable e)
        {
          Log.printStack(e);
          // Returning leaves dirty set, so the next frame retries the capture.
          return;
        }

        int target = texture.target;

        texture.bind(gl);

        // Copies from the viewport's corner into level 0 of the bound texture as RGB, with no
        // alpha.
        gl.glCopyTexImage2D(target, 0, 
                IGL.GL_RGB, viewport.x, viewport.y, 
                clippedWidth, clippedHeight, 
                0);

        texture.unbind(gl);

        dirty = false;
      } else {

        float p1x = width;
        float p1y = height;
        // Texture coordinates reaching just the captured area, e.g. an 800 wide viewport in a 1024
        // wide texture gives 0.78125.
        float p_x1 = (float) width / clippedWidth;
        float p_y1 = (float) height / clippedHeight;

        ViewHelper.beginOrtho(api, viewport);
        ShapeRenderer.renderShape(api, texture, 2,
              null,
              new Quad(new Vec3(p1x, 0, 0), new Vec3(0, p1y, 0), new Vec2(p_x1, p_y1))
              );
        ViewHelper.endOrtho(api);
      }
    } else
    {
      try
      {
        renderable.render(api, sceneView);
        // Any unbuffered frame marks the cache stale, so turning buffering on captures a fresh
        // frame first.
        dirty = true;

      } catch(Throwable e)
      {
        Log.printStack(e);
      }
    }
  }
  /**
   * Frees any existing texture, then allocates an empty RGB texture of at least the requested
   * size, rounded up to powers of two when the GL lacks non-power-of-two support.
   */
  private  void createTexture(IGLApi api, int inWidth, int inHeight)
  {
    int width, height;
    
    IGL gl = api.getGL();
    
    TextureLoader textureLoader = new TextureLoader();
    
    if(texture != null)
    {
      textureLoader.unloadTexture(api,texture);
      texture = null;
    }

    // no support for non power of two textures
    if(!gl.isSupported(GLApiExt.textureNpod))
    {
      width = MathFunc.greaterPowerOfTwo(inWidth);
      height = MathFunc.greaterPowerOfTwo(inHeight);
    } else
    {
      width = inWidth;
      height = inHeight;
    }

    // 3 components, rgb
		TextureByte textureS = new TextureByte(
			3, width, height, 1);

    textureS.setChannelMode(TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);

      TextureParam textureParam = new TextureParam();

    texture = textureLoader.loadTexture(api, textureS,textureParam);
  }

}
