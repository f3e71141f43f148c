/*
 * Answers a model selection request from another module. It shows the import dialog with no preset
 * settings and loads the chosen model into the event's own assets through the tool's generic open
 * action. The result goes to the event callback wrapped in an AsyncModel. Cancelling the dialog or
 * the load calls the callback's onCancel, so the requester hears back on cancel as well as on
 * success.
 */
package ixledex.viewer.action.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.model.OpenModelAction;
import ixledex.tool.plugin.action.ui.DialogAction;
import ixledex.tool.plugin.event.SelectModelCallbackEvent;
import ixledex.tool.ui.importer.ModelImport;
import ixledex.viewer.ViewerModule;

import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.ui.widget.Widget;

public class SelectModelAction extends DialogAction<ViewerModule> {

	private final SelectModelCallbackEvent event;

	public SelectModelAction(SelectModelCallbackEvent event) {
		this.event = event;
	}

	@Override
	protected Widget dialog(ViewerModule module) {
		PluginTool tool = module.getTool();
		ModelImport modelImport = module.getViewerUi().getModelImport();
		modelImport.getContents().setVisible(true);
		modelImport.set(null, new IAnswer<ModelReaderSettings>(){
			
			@Override
			public void onValid(ModelReaderSettings param) {
				// Uses the generic OpenModelAction rather than the viewer's, so the loaded model
				// does not become the viewer's model. It runs on the tool's current module, which
				// may not be this one.
				new OpenModelAction(param, event.getAssets(), new IAnswer<Model>(){

					@Override
					public void onValid(Model param) {
						event.getCallback().onValid(new AsyncModel(param));
					}

					@Override
					public void onCancel() {
						event.getCallback().onCancel();
					}
					
				}).run(tool.getCurrentModule());
			}
			
			@Override
			public void onCancel() {
				event.getCallback().onCancel();
			}
			
		}, null);
		return modelImport.getContents();
	}

}
