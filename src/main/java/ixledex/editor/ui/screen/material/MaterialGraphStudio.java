/*
 * Screen that owns a MaterialGraphStudioPanel, builds it from its UI definition and rebuilds it on
 * each LoadUiEvent. Escape, destroy and exit-state calls are forwarded to that panel. contents
 * stays null until reloadUi has run, so setMaterialGraph, destroy, onEscape and onStateChanged all
 * depend on it having been called first.
 */
package ixledex.editor.ui.screen.material;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.opengl.IGLApi;

public class MaterialGraphStudio implements IScreen
{
	private MaterialGraphStudioPanel 	contents;
	private final PluginTool			tool;
	private final WorldEditorModule		module;
	
	
	public MaterialGraphStudio(PluginTool tool, WorldEditorModule module)
	{
		this.tool	= tool;
		this.module = module;
	}


	@Override
	public PluginTool getTool()
	{
		return this.tool;
	}
	public WorldEditorModule getModule()
	{
		return this.module;
	}


	@Override
	public MaterialGraphStudioPanel getContents()
	{
		return this.contents;
	}


	/**
	 * Change graph asset. Updates screen and widget inits.
	 * 
	 * @param graph
	 */
	public void setMaterialGraph(MaterialGraphInRepo graph)
	{
		this.contents.init(graph);
	}


	/**
	 * Reloads layout from definition, preserves current material graph asset.
	 */
	@EventListener(LoadUiEvent.class)
	public void reloadUi()
	{
		// The graph is taken from the old panel before that panel is destroyed, so the rebuilt
		// panel can be initialised with the same asset. With no previous panel, or one holding no
		// graph, the new panel is left without init.
		MaterialGraphStudioPanel c = this.contents;
		MaterialGraphInRepo graph;
		if(c != null)
		{
			graph = c.getMaterialGraph();
			this.module.destroy(this.contents);
		}
		else 
			graph = null;
	
		this.contents = UiReader.uiRead(this.module, 
				MaterialGraphStudioPanel.class, false);
	
		if(graph != null)
			this.setMaterialGraph(graph);
	}


	@Override
	public void update(IGLApi api)
	{}

	
	@Override
	public void destroy(IGLApi api)
	{
		this.contents.destroy(api);
	}


	@Override
	public boolean onEscape()
	{
		return this.contents.onEscape();
	}


	@Override
	public void onStateChanged(ScreenState state)
	{
		switch(state)
		{
			// On exit the panel saves pending edits and resets itself; other states are ignored.
			case EXIT:
				this.contents.onExitScreen();
				break;
			default:
				break;
		}
	}
}
