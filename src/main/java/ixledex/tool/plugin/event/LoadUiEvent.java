package ixledex.tool.plugin.event;

/**
 * Load the UI the first time the startup is done.
 */
public class LoadUiEvent implements IBroadcastEvent {}
