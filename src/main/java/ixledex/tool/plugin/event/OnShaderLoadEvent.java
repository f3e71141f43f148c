package ixledex.tool.plugin.event;

/**
 * Called when the shaders are loaded.
 */
public class OnShaderLoadEvent implements IEvent {}
