/*
 * Writes the viewer settings to the fixed settings file, using the format ModelLibraryIO derives
 * from the stream. Any Throwable, errors included, is logged to the tool logger instead of
 * propagating.
 */
package ixledex.viewer.action;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.viewer.Settings;
import ixledex.viewer.SettingsIO;
import ixledex.viewer.ViewerModule;

import com.ixledex.io.Stream;
import com.ixledex.serialize.ModelLibraryIO;

public class SaveSettingsAction implements IToolAction<ViewerModule> {

	public SaveSettingsAction() {
	}

	@Override
	public void run(ViewerModule module) {
		Stream stream = new Stream(Settings.settingsFile.getAbsolutePath());
		try {
			new SettingsIO(module.getSettings()).write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
		} catch(Throwable e) {
			module.getTool().getLogger().logException(PluginLogger.LogMessage.Error, e);
		}
	}

}
