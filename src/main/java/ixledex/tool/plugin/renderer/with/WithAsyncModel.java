/*
 * Holds one asynchronously loaded model, either through its own ModelInstance or by using the
 * shared AsyncModel directly, and exposes it for rendering and bounds once it is ready.
 * setAsyncModel picks the mode and swaps out the old holder. update must run each frame to refresh
 * the model field, and render, getVolume and isLoaded then act on whatever that last update found.
 */
package ixledex.tool.plugin.renderer.with;

import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

public class WithAsyncModel implements IBoundable, IDestroyable
{
  private AsyncModel asyncModel;
  private ModelInstance instance;

  private final RenderOptions renderOptions;
  private Model model;

  public WithAsyncModel(RenderOptions renderOptions)
  {
    this.renderOptions = renderOptions;
  }
  
  public AsyncModel getAsyncModel()
  {
    return asyncModel;
  }
  
  public Model getModel()
  {
    return model;
  }

  public void setAsyncModel(AsyncModel asyncModel, boolean instanciate)
  {
    // The old AsyncModel is released by hand only when no instance held it; a held instance is
    // torn down through destroyAsync instead.
    AsyncModel previous = instance == null ? this.asyncModel : null;
    this.asyncModel = asyncModel;
    model = null;

    if(instance != null)
    {
      instance.destroyAsync();
      instance = null;
    }

    if(instanciate)
    {
      instance = new ModelInstance();
      instance.renderOptions = renderOptions;
      instance.instanciate(asyncModel, false, false, false);
    } else
    {
      // previous.release() below runs after this use(), so setting the same model again never
      // releases it before it is used again.
      asyncModel.use();
    }

    if(previous != null)
    {
      previous.release();
    }
  }

  /*
   * Model management
   */
  /**
   * Update (animate) the model
   */
  public void update(long passedTime)
  {
    // Cleared on each call so that render, getVolume and isLoaded see null until the instance or
    // AsyncModel reports a loaded model.
    model = null;

    if(instance != null)
    {
      instance.update(passedTime);

      if(instance.isLoaded())
      {
        model = instance.getModel();
      }

    } else if(asyncModel != null)
    {
      model = asyncModel.get();

      if(model != null)
      {
        model.update(passedTime);
      }
    }
  }

  /**
   * Render the model
   */
  public void render(IGLApi api)
  {
    if(model != null)
    {
      Renderer.render(api, model, renderOptions);
    }
  }

  public void render(Renderer r)
  {
    if(model != null)
    {
      r.render(model, renderOptions);
    }
  }

  @Override
  public void destroy(IGLApi api)
  {
    if(instance != null)
    {
      instance.destroy(api);
      instance = null;

    } else
    {
      asyncModel.release();
    }
  }

  public void setLodLevel(int lodLevel)
  {
    Check.checkState(instance != null && model != null);
    
    // Clamped to the model's levels, e.g. with 3 levels a request of 5 becomes 2 and a request of
    // -1 becomes 0.
    model.setLodLevel(MathFunc.clamp(lodLevel, 0, model.getNumLodLevels()-1));

  }

  @Override
  public IVolume getVolume(int volumeType)
  {
    return model == null ? null : model.getVolume(volumeType);
  }  
  
  public boolean isLoaded()
  {
    return model != null;
  }
  
};
