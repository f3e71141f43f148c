package ixledex.tool.plugin.event;

import com.ixledex.opengl.IGLApi;

/**
 * Triggered when the OpenGL context is lost.<br>
 * You can use this opportunity to release some resources.
 */
public class OnContextLostEvent implements IEvent {
  /**
   * Kept so listeners can free GL resources through the context being lost.
   */
  private final IGLApi glApi;
  
  public OnContextLostEvent(final IGLApi glApi) {
        this.glApi = glApi;
    }
  
  public IGLApi getGlApi() {
        return glApi;
    }
}
