/*
 * Shows a file chooser and opens the chosen file directly with OpenModelAction's default reader
 * settings, skipping the import dialog.
 */
package ixledex.viewer.action.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.action.ui.OpenFileAction;
import ixledex.tool.plugin.ui.Hud;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.action.OpenModelAction;

import java.io.File;

public class RequestFastOpenModelAction extends OpenFileAction<ViewerModule> {

	@Override
	protected Hud.OpenFile openFile(final ViewerModule viewerModule) {
		return new Hud.OpenFile(new IAnswer<File>(){

			@Override
			public void onValid(File file) {
				new OpenModelAction(OpenModelAction.fileToModelReaderSettings(file)).run(viewerModule);
			}
			
		}, null);
	}

}
