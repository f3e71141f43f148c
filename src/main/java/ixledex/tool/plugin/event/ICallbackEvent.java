package ixledex.tool.plugin.event;

/**
 * Marks an event concerning events that require a callback action
 * and the request can append only to one module.
 */
public interface ICallbackEvent extends IEvent {}
