/*
 * Facade handed to plugins. It injects its own fields, builds the repository, level, settings and
 * editor sub-APIs from the same module, and records the menus and panels plugins register so
 * destroy can remove them. Component and renderer registration is forwarded to the open project's
 * plugin manager, and dialog, error, folder and wait calls go to the tool's HUD, actions or
 * WaitDialog.
 */
package ixledex.editor.plugin;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.IComponentRenderer;
import ixledex.editor.ui.WorldEditorUi;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.util.function.Supplier;

public class PluginApi
{
	/**
	 * Menus added through registerMenu, kept so destroy can detach each one from the editor's
	 * plugin menu.
	 */
	private final Array<Menu> menus;

	private final Array<Panel> panels;

	@Inject
	private WorldEditorModule module;

	@Inject
	private PluginTool tool;

	@Inject
	private WorldEditorUi worldEditorUi;

	private final RepositoryApi repoApi;
	public RepositoryApi getRepoApi()
	{
		return repoApi;
	}

	private final LevelApi levelApi;
	public LevelApi getLevelApi()
	{
		return levelApi;
	}

	private final SettingsApi settingsApi;
	public SettingsApi getSettingsApi()
	{
		return settingsApi;
	}

	private final EditorApi editorApi;
	public EditorApi getEditorApi()
	{
		return editorApi;
	}



	public PluginApi( WorldEditorModule module )
	{
		this.menus = new Array<>();
		this.panels = new Array<>();
		// Injection runs first so module, tool and worldEditorUi are set before the sub-APIs are
		// built.
		module.getTool().inject( this );
		this.repoApi = new RepositoryApi( module );
		this.levelApi = new LevelApi( module );
		this.settingsApi = new SettingsApi( module );
		this.editorApi = new EditorApi( module );
	}



	/**
	 * Repeatedly unregisters the last entry; each unregister removes it from the list, so each
	 * loop ends once its list is empty.
	 */
	public void destroy()
	{
		while( !menus.isEmpty() )
			unregisterMenu( menus.get( menus.size() - 1 ) );
		while( !panels.isEmpty() )
			unregisterPanel( panels.get( panels.size() - 1 ) );
	}



	/**
	 * These four calls go through module.getProject(), so they need an open project.
	 */
	public void registerComponent( Class<? extends IComponent> componentClass )
	{
		module.getProject().getPlugins().registerPluginComponent( componentClass );
	}



	public void unregisterComponent( Class<? extends IComponent> comClass )
	{
		module.getProject().getPlugins().unregisterPluginComponent( comClass );
	}



	public void registerComponentRenderer( IComponentRenderer<?> renderer )
	{
		module.getProject().getPlugins().registerPluginComponentRenderer( renderer );
	}



	public void unregisterComponentRenderer( IComponentRenderer<?> renderer )
	{
		module.getProject().getPlugins().unregisterPluginComponentRenderer( renderer );
	}



	/**
	 * Adds the menu both to the tracking list and to the editor's plugin menu; unregisterMenu
	 * undoes both.
	 */
	public void registerMenu( Menu menu )
	{
		menus.add( menu );
		worldEditorUi.getMenu().getPlugins().add( menu );
	}



	public void unregisterMenu( Menu menu )
	{
		menus.remove( menu );
		worldEditorUi.getMenu().getPlugins().remove( menu );
	}



	/**
	 * Panels are only tracked here; nothing in this class places them in the UI.
	 */
	public void registerPanel( Panel panel )
	{
		panels.add( panel );
	}



	private void unregisterPanel( Panel panel )
	{
		panels.remove( panel );
	}



	public void showDialog( Hud.MessageBoxContent messageBoxContent )
	{
		tool.getHud().showMessageBoxContent( messageBoxContent );
	}



	public void showError( Throwable err )
	{
		tool.getHud().showError( err );
	}



	public void show( Object object )
	{
		tool.getHud().show( object );
	}



	public void openDir( IAnswer<File> onSelectDir, boolean multiSelection )
	{
		tool.getHud().openFolder( onSelectDir, null, multiSelection, null );
	}



	public <T extends Widget> T uiRead( String xmlPath, boolean loadFromJar )
	{
		return UiReader.uiRead( module, xmlPath, loadFromJar );
	}



	public void queueAction( Task<Boolean> queueAction )
	{
		tool.getActions().queueAction( queueAction );
	}



	/**
	 * Runs action through WaitDialog with the given title and message and returns the action's
	 * result.
	 */
	public <T> T waitDialog( LangString title, LangString message, Supplier<T> action )
	{
		return WaitDialog.run( tool, title, message, action );
	}
}
