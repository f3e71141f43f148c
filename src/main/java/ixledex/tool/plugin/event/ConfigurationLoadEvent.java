package ixledex.tool.plugin.event;

/**
 * Called once the configuration has been loaded.<br>
 * Use to load the settings data.
 */
public class ConfigurationLoadEvent implements IEvent {}
