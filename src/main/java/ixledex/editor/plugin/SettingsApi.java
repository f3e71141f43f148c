/*
 * Exposes the module's render options, lights and collision-render flag to plugins. The module is
 * injected in the constructor, and each getter reads the current settings on every call.
 */
package ixledex.editor.plugin;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.renderer.RenderOptions;

public class SettingsApi
{
	@Inject
	private PluginTool tool;

	@Inject
	private WorldEditorModule worldEditorModule;



	public SettingsApi( WorldEditorModule module )
	{
		module.getTool().inject( this );
	}



	public RenderOptions getRenderOptions()
	{
		return worldEditorModule.getSettings().getRenderOptions();
	}



	public Lights<Light> getLights()
	{
		return worldEditorModule.getSettings().getLights();
	}



	public boolean isRenderCollision()
	{
		return worldEditorModule.getSettings().isRenderCollision();
	}
}
