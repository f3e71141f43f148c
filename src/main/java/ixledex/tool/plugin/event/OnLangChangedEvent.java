package ixledex.tool.plugin.event;

/**
 * Called when the translation is available.
 */
public class OnLangChangedEvent implements IEvent {}
