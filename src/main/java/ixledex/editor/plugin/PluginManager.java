/*
 * Creates plugins from their classes, loads and unloads them with one shared PluginApi, and stores
 * the component classes and renderers plugins supply. The loaded flag decides timing: a plugin
 * registered before load waits for load, while one registered after load is loaded at once.
 * destroy unloads all plugins, clears what they added through PluginApi and resets the flag.
 */
package ixledex.editor.plugin;

import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.IComponentRenderer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.util.Array;

public class PluginManager
{
	private final PluginApi pluginApi;

	private boolean loaded;

	private final Array<IPlugin> plugins;

	@Inject
	private PluginTool tool;

	@Inject
	private WorldEditorModule worldEditorModule;

	private final Array<Class<? extends IComponent>> pluginComponents = new Array<Class<? extends IComponent>>();

	private final Array<IComponentRenderer<?>> pluginComponentRenderer = new Array<IComponentRenderer<?>>();



	public PluginManager( WorldEditorModule module )
	{
		module.getTool().inject( this );
		this.pluginApi = new PluginApi( module );
		this.plugins = new Array<IPlugin>();
	}



	/**
	 * The flag is set first, then every plugin not yet loaded is loaded, so a second call loads
	 * nothing twice.
	 */
	public void load()
	{
		loaded = true;
		for( IPlugin registePlugin : plugins )
			if( !registePlugin.isLoaded() )
				registePlugin.load( pluginApi );
	}



	/**
	 * After each plugin is unloaded, PluginApi.destroy removes their menus and panels, and
	 * clearing the flag makes later registrations wait for the next load.
	 */
	public void destroy()
	{
		for( IPlugin registePlugin : plugins )
			registePlugin.unload();
		pluginApi.destroy();
		loaded = false;
	}



	public final void registerPlugin( Class<? extends IPlugin> pluginClass )
	{
		IPlugin instance;

		try
		{
			// Requires an accessible no-argument constructor. Any failure is shown on the HUD and
			// the plugin is not added.
			instance = pluginClass.newInstance();
		}
		catch( Throwable ex )
		{
			tool.getHud().showError( ex );
			return;
		}
		this.plugins.add( instance );
		if( loaded )
			instance.load( pluginApi );
	}



	/**
	 * Duplicates are ignored, and GameObjectComponents is notified only when the list actually
	 * changes; unregister follows the same rule.
	 */
	public void registerPluginComponent( Class<? extends IComponent> componentClass )
	{
		if( !pluginComponents.contains( componentClass ) )
		{
			pluginComponents.add( componentClass );
			worldEditorModule.getNotifier().notifyProjectStateChanged( Notifier.ProjectState.GameObjectComponents );
		}
	}



	public void unregisterPluginComponent( Class<? extends IComponent> comClass )
	{
		if( pluginComponents.contains( comClass ) )
		{
			pluginComponents.remove( comClass );
			worldEditorModule.getNotifier().notifyProjectStateChanged( Notifier.ProjectState.GameObjectComponents );
		}
	}



	@SuppressWarnings("unchecked")
	public Class<? extends IComponent>[] getPluginComponents()
	{
		// A new array sized to the current count is built on each call and filled with toArray.
		Class<IComponent>[] componentLst = new Class[pluginComponents.size()];
		pluginComponents.toArray( componentLst );
		return componentLst;
	}



	/**
	 * Renderers are added with no duplicate check, unlike component classes.
	 */
	public void registerPluginComponentRenderer( IComponentRenderer<?> renderer )
	{
		pluginComponentRenderer.add( renderer );
	}



	public void unregisterPluginComponentRenderer( IComponentRenderer<?> renderer )
	{
		pluginComponentRenderer.remove( renderer );
	}



	public IComponentRenderer<?>[] getPluginComponentRenderers()
	{
		IComponentRenderer<?>[] componentRenderers = new IComponentRenderer[pluginComponentRenderer.size()];
		pluginComponentRenderer.toArray( componentRenderers );
		return componentRenderers;
	}
}
