package com.ixledex.scene.target.android;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import collada.SceneContextFactory;
import collada.SceneTargetComponent;

/**
 * A SceneTarget for the Android Api. Use red, green, blue, depth and stencil bits in the {@link DisplayCapabilities}.
 */
public class SceneTarget_android implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.Renderer, IApplication, ISceneTarget
{
   private DisplayCapabilities capabilities;
   private IScene scene;
   private final GLSurfaceView glSurface;
   private final RenderLoop renderLoop;
   private AndroidEvents events;
   private AndroidApi api;
   private IGLLoaderContext loaderContext;
   private boolean firstSurface = true; // true until the first surface was created
   private IComponent component;
   private int width, height;

   /**
    * Initialize the target for Android, with
    * 
    * @param context The current context
    */
   public SceneTarget_android(Context context)
   {
      this(new GLSurfaceView(context));
   }

   /**
    * Initialize the target for Android, with
    * 
    * @param glSurface The current {@link GLSurfaceView}
    */
   public SceneTarget_android(GLSurfaceView glSurface)
   {
      // here we are only storing the provided data, so we can safely initialize now.
      this.glSurface = glSurface;
      this.renderLoop = new RenderLoop();
   }

   /** @return The used loader context */
   public static IGLLoaderContext loaderContext(SceneTarget_android sceneTarget)
   {
      return sceneTarget.loaderContext;
   }

   /** Set the given loader context */
   public static IGLLoaderContext setLoaderContext(SceneTarget_android sceneTarget, IGLLoaderContext loaderContext)
   {
      return sceneTarget.loaderContext = loaderContext;
   }

   /** @return The used GL Api */
   public static AndroidApi api(SceneTarget_android sceneTarget)
   {
      return sceneTarget.api;
   }

   /** @return The used event handler */
   public static AndroidEvents eventsProcessor(SceneTarget_android sceneTarget)
   {
      return sceneTarget.events;
   }

   /** Try to create a {@link EGLConfig} with the given values */
   private final EGLConfig chooseEglConfig(EGL10 egl10, EGLDisplay eglDisplay, int[] values)
   {
      // The caller's attributes are extended with a terminating EGL_NONE and, for GLES 2.0 or
      // later, a renderable type entry, so callers pass only plain key/value pairs.
      values = appendEglAttributes(values);
      EGLConfig[] eglConfigs = new EGLConfig[1];
      int[] result = new int[1];
      // Only one config is requested; result[0] holds how many matched, so zero means no config
      // fits and null is returned.
      egl10.eglChooseConfig(eglDisplay, values, eglConfigs, 1, result);
      if (result[0] == 0)
         return null;
      return eglConfigs[0];
   }

   /**
    * Appends the specific Attributes for the GLES version, based on if we have a specific context. In the 2.0 context this is needed
    * to specify the minimum OpenGL version.
    */
   private final int[] appendEglAttributes(int[] values)
   {
      // Requires init to have run, since api is created there; chooseConfig is only reached after
      // init installs this chooser.
      boolean v20 = api.getGLEsVersion() >= 20;
      // Two extra slots for the renderable type key/value pair plus one for EGL_NONE; with a
      // 16-entry input and GLES 2.0 the result holds 19 ints.
      final int numberOfAttributes = values.length + ( v20 ? 3 : 1);
      int[] new_values = new int[ numberOfAttributes];
      System.arraycopy(values, 0, new_values, 0, values.length);
      if (v20)
      {
         new_values[numberOfAttributes - 3] = EGL10.EGL_RENDERABLE_TYPE;
         new_values[numberOfAttributes - 2] = EGL14.EGL_OPENGL_ES2_BIT;
      }
      new_values[numberOfAttributes - 1] = EGL10.EGL_NONE;
      return new_values;
   }

   /** On EGLConfigChooser methods. We use this if we have multisampling enabled to specify the MSAA/CSAA */
   @Override
   public final EGLConfig chooseConfig(EGL10 egl10, EGLDisplay eglDisplay)
   {
      EGLConfig eglConfig = null;
      // The sample count is read once up front; every fallback below is tried in order, each only
      // when the previous attempt returned null.
      final int numSamples = capabilities.getNumSamples();

      /** if we want to do MSAA, then we set here the samples and use the NVIDIA Coverage Sampling Antialiasing if the hardware supports it */
      if (numSamples > 1)
      {
         int[] values = new int[]
         {
            EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
            EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
            EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
            EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
            EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
            EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits(),
            EGL10.EGL_SAMPLE_BUFFERS, 1,
            EGL10.EGL_SAMPLES, capabilities.getNumSamples()
         };
         eglConfig = chooseEglConfig(egl10, eglDisplay, values);

         /** if we dont have a eglCofig and the GLES version is >= 2.0 we try EGL_COVERAGE_BUFFERS_NV */
         int glesVersion = api.getGLEsVersion();
         // The coverage sampling attributes are only tried when plain multisampling found no
         // config and GLES is 2.0 or later.
         if (eglConfig == null && glesVersion >= 20)
         {
            int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
            int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
            values = new int[]
            {
               EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
               EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
               EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
               EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
               EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
               EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits(),
               EGL_COVERAGE_BUFFERS_NV, 1,
               EGL_COVERAGE_SAMPLES_NV, capabilities.getNumSamples()
            };
            eglConfig = chooseEglConfig(egl10, eglDisplay, values);
            if (eglConfig != null)
            {
               // The capabilities are flagged so later code knows coverage sampling, not plain
               // multisampling, was granted.
               capabilities.setUseNvCsaa(true);
            }
         }
      }

      /** if we dont have a eglCofig, we try again without looking for MSAA */
      if (eglConfig == null)
      {
         int[] values = new int[]
         {
            EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
            EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
            EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
            EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
            EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
            EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits()
         };
         eglConfig = chooseEglConfig(egl10, eglDisplay, values);
      }

      /** if we dont have a eglCofig, we try with RGB565 and an optional 16 bit depth buffer */
      if (eglConfig == null)
      {
         // Last specific attempt with 16-bit color; depth is kept at 16 bits only if any depth was
         // requested, and stencil and alpha are dropped.
         int[] values = new int[]
         {
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits() > 0 ? 16 : 0
         };
         eglConfig = chooseEglConfig(egl10, eglDisplay, values);
      }

      /** if we dont have a eglCofig here, we get the default one */
      if (eglConfig == null)
      {
         // An empty list still gets EGL_NONE appended, so this asks for any config; null can still
         // be returned if nothing matches.
         int[] values = new int[]
         {};
         eglConfig = chooseEglConfig(egl10, eglDisplay, values);
      }
      return eglConfig;
   }

   /** @see IApplication#destroy() */
   @Override
   public final void destroy()
   {
   }

   /** @see IApplication#exit() */
   @Override
   public final void exit()
   {
   }

   // Unused
   @Override
   public Point getAppLocation()
   {
      return new Point(0, 0);
   }

   // Unused
   @Override
   public void setAppLocation(Point appLocation)
   {
      // nothing
   }

   @Override
   public Size getAppSize()
   {
      return new Size(width, height);
   }

   // Unused
   @Override
   public void setAppSize(Size appSize)
   {
      // nothing
   }

   // Unused
   @Override
   public void setTitle(String appTitle)
   {
      // nothing
   }

   /**
    * @return this cast to a {@link IApplication}
    */
   @Override
   public final IApplication getApplication()
   {
      return this;
   }

   /** @see ISceneTarget#getCapabilities() */
   @Override
   public final DisplayCapabilities getCapabilities()
   {
      return capabilities;
   }

   /** @return The component rendering to this target */
   @Override
   public final IComponent getComponent()
   {
      return component;
   }

   /** @return The events */
   public final AndroidEvents getEvents()
   {
      return events;
   }

   /** @see ISceneTarget#getGLApi() */
   @Override
   public final IGLApi getGLApi()
   {
      return api;
   }

   /** @see ISceneTarget#getGLApiName() */
   @Override
   public final GLApiName getGLApiName()
   {
      return GLApiName.ANDROID;
   }

   /** @return The used {@link GLSurfaceView} on this Android Api */
   public final GLSurfaceView getGLSurface()
   {
      return glSurface;
   }

   /** @see ISceneTarget#getLoaderContext() */
   @Override
   public IGLLoaderContext getLoaderContext()
   {
      return loaderContext;
   }

   /** @return The current RenderLoop */
   @Override
   public final RenderLoop getRenderLoop()
   {
      return renderLoop;
   }

   /** @see ISceneTarget#getScene() */
   @Override
   public final IScene getScene()
   {
      return scene;
   }

   /** @return this casted to a {@link ISceneTarget} */
   @Override
   public final ISceneTarget getSceneTarget()
   {
      return this;
   }

   /** @see ISceneTarget#init(IScene, DisplayCapabilities, IGLApi) */
   @Override
   public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi glApi)
   {
      this.scene = scene;
      this.capabilities = capabilities;

      // Focus is enabled so the view can receive key and touch events handled by the events
      // object.
      glSurface.setFocusable(true);
      glSurface.setFocusableInTouchMode(true);

      // The API must exist before the config chooser runs, since chooseConfig and
      // appendEglAttributes read its GLES version.
      this.api = new AndroidApi(this, glSurface);

      // Without capabilities the default chooser is used; note getCapabilities then returns null.
      if (capabilities == null)
      {
         // use the default EGLConfig
         glSurface.setEGLConfigChooser(true);
      }
      else
      {
         if (capabilities.getNumSamples() > 1)
         {
            // this request multisampling
            // use this class as EGLConfigChooser, which handles the multisampling
            glSurface.setEGLConfigChooser(this);
         }
         else
         {
            // this just request for red, green, blue, alpha, depth and stencil bits and the default call
            glSurface.setEGLConfigChooser(capabilities.getNumRedBits(), capabilities.getNumGreenBits(), capabilities.getNumBlueBits(), capabilities.getNumAlphaBits(), capabilities.getNumDepthBits(), capabilities.getNumStencilBits());
         }
      }

      // The context factory is set before setRenderer, as GLSurfaceView only accepts such settings
      // before the renderer is attached.
      if (capabilities != null && capabilities.isCreateLoaderContext() == true)
      {
         // use a context factory which also provides the loader context
         glSurface.setEGLContextFactory(new SceneContextFactory(this));
      }

      // Setting the renderer starts the render thread, so everything it uses (api, scene) is
      // already assigned above.
      glSurface.setRenderer(this);

      component = new SceneTargetComponent(this);

      events = new AndroidEvents(component, glSurface);
   }

   /** @see GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10) */
   @Override
   public final void onDrawFrame(GL10 gl)
   {
      // this is the only method, which is called from the render thread directly (except create and change)
      if (renderLoop.isStarted() == false || renderLoop.isPaused() == true)
      {
         return;
      }

      api.update();
      scene.render(api);
   }

   /** @see GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int) */
   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height)
   {
      // Stored so getAppSize reports the current surface size; it stays 0x0 until the first
      // change.
      this.width = width;
      this.height = height;

      // this is the only method, which is called from the render thread directly (except create and draw)
      scene.reshape(api, new Viewport(0, 0, width, height));
   }

   /** @see GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, EGLConfig) */
   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config)
   {
      api.update();

      // Without a shared context, GL state cached by the engine is reset for the fresh context.
      if(api.sharedContext == null)
      {
         api.getGL().getGLc().onContextLost();
      }

      // this is the only method, which is called from the render thread directly (except change and draw)
      if (firstSurface == false)
      {
         api.getGL().getGLc().onContextLost();
         scene.onContextLost(api);
      }

      firstSurface = false;
      scene.init(api);
      // The loop starts only after scene.init, so onDrawFrame never renders an uninitialised
      // scene.
      renderLoop.start();
   }
   
   static {
      // Static setup runs on class load, before any instance, so engine-wide Android settings
      // apply from the start.
      GLc.android = true;
      IxleDex.MAX_NUM_HW_MATRICES = 24;
   }
   
}
