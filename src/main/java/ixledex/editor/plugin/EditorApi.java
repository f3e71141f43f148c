/*
 * Lets plugins change the editor's current tool; the editor field is filled by injection through
 * the module's tool when the object is constructed.
 */
package ixledex.editor.plugin;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.editor.ui.screen.editor.IEditorTool;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

class EditorApi
{
	@Inject
	private Editor editor;

	@Inject
	private PluginTool tool;

	@Inject
	private WorldEditorModule worldEditorModule;



	public EditorApi( WorldEditorModule tool )
	{
		tool.getTool().inject( this );
	}



	public void setEditorTool( IEditorTool editorTool )
	{
		editor.setCurrentEditorTool( editorTool );
	}
}
