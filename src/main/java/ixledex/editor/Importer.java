/*
 * Reads a project's definition, asset repository and settings from its bundle. openProject starts
 * a fresh project when no project stream exists and rejects versions below the minimum. For older
 * versions it runs the upgrade and then reads the project again. The asset repository and settings
 * readers log errors rather than throwing them.
 */
package ixledex.editor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.service.log.PluginLogger;

class Importer {
	private final PluginTool tool;
	private final WorldEditorModule worldEditorModule;
	private final SettingsManager settingsManager;
	
	public Importer(PluginTool tool, WorldEditorModule worldEditorModule, SettingsManager settingsManager) {
		this.tool=tool;
		this.worldEditorModule=worldEditorModule;
		this.settingsManager=settingsManager;
	}

	/**@return true if the project is new or could be read with a current version*/
	public final boolean openProject(Project project, ProjectOptions options) {
		final ProjectBundle bundle=project.getBundle();
		if(!bundle.getProjectStream().exists()) {
			// A missing project stream means a new project, which counts as success.
			project.initProject();
			return true;
		}
		boolean opened;
		try {
			bundle.readProject(project);
			opened=true;
		} catch(Throwable e) {
			tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
			// After a failed read the project is reset to its initial state and false is returned.
			project.initProject();
			return false;
		}
		
		if(project.getVersioning().getVersion()<Project.PROJECT_VERSION_MIN) return false;
		
		final Actions actions=worldEditorModule.getActions();
		// A failed upgrade returns false; after a successful one the project is read again from
		// disk.
		if(project.getVersioning().getVersion()<Project.PROJECT_VERSION) {
			if(!actions.updateProject(project)) return false;
			return openProject(project, options);
		}
		return opened;
	}
	
	public final void loadProject(Project project, ProjectOptions options) {
		loadProject(project, options, false);
	}
	
	public final void restoreProject(Project project, ProjectOptions options) {
		loadProject(project, options, true);
	}
	
	private void loadProject(Project project, ProjectOptions options, boolean restore) {
		// With null options nothing is loaded.
		if (options==null)
			return;
		
		final PluginLogger l=tool.getLogger();
		final ProjectBundle bundle=project.getBundle();
		try {
			l.log(PluginLogger.LogMessage.FileOpening, WorldEditorTxt.loadProjectFrom.get(bundle.getDir()));
			project.getBundle().readAssetRepository(project);
			l.log(PluginLogger.LogMessage.FileClose, bundle.getName());
		}catch (Throwable e) {
			l.logException(PluginLogger.LogMessage.Error, e);
		}
	}
	
	public final void loadSettings(Project project) {
		final Settings settings=project.getSettings();
		synchronized(settings) {
			try {
				project.getBundle().readSettings(settings);
				// Asks the settings manager to sync once the new values are read.
				settingsManager.requestSyncSettings();
			}catch(Throwable e) {
				tool.getLogger().logException(PluginLogger.LogMessage.Error, e);
			}
		}
	}
	
	static class ProjectOptions {}
}
