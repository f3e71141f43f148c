package ixledex.tool.plugin.event;

/**
 * Marks an event that can be broadcasted to all loaded modules.
 */
public interface IBroadcastEvent extends IEvent {}
