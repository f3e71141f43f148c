/*
 * How a listener runs: inline, on the loading queue, or on the GL thread.
 */
package ixledex.tool.plugin.inject;

public enum  ListenerCallType {
  DEFAULT,
  ASYNC,
  ASYNC_GL
}
