package ixledex.tool.plugin.event;

import com.ixledex.opengl.IGLApi;

/**
 * Called before the tools closes.<br>
 * Use to save on close.
 */
public class OnDestroyEvent implements IEvent {
  /**
   * Gives listeners GL access for releasing resources before close.
   */
  private final IGLApi iglApi;
  
  public OnDestroyEvent(final IGLApi iglApi) {
        this.iglApi = iglApi;
    }
  
  public IGLApi getIglApi() {
        return iglApi;
    }
}
