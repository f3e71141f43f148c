/*
 * Writes a project, its asset repository and its settings through the project's bundle.
 */
package ixledex.editor;

import ixledex.tool.plugin.PluginTool;

import java.io.IOException;

public final class Exporter {
	private final PluginTool tool;
	private final SettingsManager settingsManager;
	
	
	public Exporter(PluginTool t, SettingsManager s) {
		tool=t;
		settingsManager=s;
	}
	
	public final void exportProject(Project project) throws IOException {
		// Stamps the current format version before writing, so Importer.openProject later reads it
		// without running an upgrade.
		project.getVersioning().setVersion(Project.PROJECT_VERSION);
		{final ProjectBundle i=project.getBundle();
		i.writeProject(project);
		i.writeAssetRepository(project.getAssetRepository());
		}
	}
	
	public final void exportProjectSettings(Project project) throws IOException {
		final ProjectBundle i=project.getBundle();
		final Settings s=project.getSettings();
		// Holds the settings lock while refreshing and writing. Importer.loadSettings locks the
		// same object, so reads and writes do not interleave.
		synchronized(s) {
			settingsManager.writeSettings(project);
			tool.getSettings().syncWithGui();
			i.writeSettings(s);
		}
	}
}
