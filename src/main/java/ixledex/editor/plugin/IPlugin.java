/*
 * Declares a plugin's lifecycle: load with a PluginApi, a later unload, and isLoaded to report
 * which of the two states the plugin is in.
 */
package ixledex.editor.plugin;

/**
 * A plugin of the world editor; the plugin manager loads it with the editor's plugin API when a
 * project opens and unloads it when the project closes.
 */
public interface IPlugin
{
	boolean isLoaded();

	/** Registers what the plugin contributes through the given API. */
	void load( PluginApi pluginApi );

	/** Removes everything that load registered. */
	void unload();
}
