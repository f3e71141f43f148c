package ixledex.tool.plugin.event;

/**
 * Marks that an object is an event.
 */
public interface IEvent {}
