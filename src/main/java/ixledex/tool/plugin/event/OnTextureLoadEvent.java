package ixledex.tool.plugin.event;

/**
 * Called once the used texture is loaded.<br>
 * Used to reference the loaded texture.
 */
public class OnTextureLoadEvent implements IEvent {}
