package ixledex.tool.plugin.event;

import ixledex.tool.api.IAnswer;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;

/**
 * Requests the selection of a texture; the selected texture is given to the callback.
 * @see Texture
 * @see IAnswer
 * @see AssetManager
 */
public class SelectTextureCallbackEvent implements ICallbackEvent {
  /**
   * Receives the chosen texture; since this is a callback event, only one module is expected to
   * answer it.
   */
  private final IAnswer< Texture > callback;
  private final AssetManager       assets;
  
  public SelectTextureCallbackEvent(final IAnswer< Texture > callback, final AssetManager assets) {
        this.callback = callback;
        this.assets = assets;
    }
  
  public IAnswer< Texture > getCallback() {
        return callback;
    }
  
  public AssetManager getAssets() {
        return assets;
    }
}
