package ixledex.tool.plugin.event;

import ixledex.tool.api.IAnswer;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;

/**
 * Requests the selection of a model; the selected model is given to the callback.
 * @see AsyncModel
 */
public class SelectModelCallbackEvent implements ICallbackEvent {
  /**
   * Receives the chosen model; the asset manager is passed along so the handling module can
   * resolve or load it.
   */
  private final IAnswer< AsyncModel > callback;
  private final AssetManager          assets;
  
  public SelectModelCallbackEvent(final IAnswer< AsyncModel > callback, final AssetManager assets) {
        this.callback = callback;
        this.assets = assets;
    }
  
  public IAnswer< AsyncModel > getCallback() {
        return callback;
    }
  
  public AssetManager getAssets() {
        return assets;
    }
}
