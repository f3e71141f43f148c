/*
 * Lets an object expose the PluginTool it belongs to.
 */
package ixledex.tool.plugin;

public interface PluginToolAccessor {
	public PluginTool getTool(); 
}
