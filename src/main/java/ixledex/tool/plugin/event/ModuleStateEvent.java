package ixledex.tool.plugin.event;

import ixledex.tool.plugin.module.ModuleState;

/**
 * Carries a module state; no getter is exposed, so listeners cannot read it.
 */
public class ModuleStateEvent implements IEvent {
  private final ModuleState state;
  
  /**
   * Constructor of the event.
   * @param state the module state
   */
  public ModuleStateEvent(final ModuleState state) {
        this.state = state;
    }
  
}
