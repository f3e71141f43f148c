package ixledex.tool.plugin.event;

/**
 * Called when the tool closes.
 */
public class OnExit implements IBroadcastEvent {}
