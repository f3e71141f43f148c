/*
 * Shows the shared model-import widget and waits for the user to confirm or cancel reader
 * settings. On confirm, it queues a task on the tool's action queue that loads the model
 * synchronously through the event's assets and passes it, wrapped in an AsyncModel, to the event's
 * callback. On cancel, it forwards straight to the callback's onCancel.
 */
package ixledex.shader.action.ui;

import ixledex.shader.ShaderModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.ui.DialogAction;
import ixledex.tool.plugin.event.SelectModelCallbackEvent;
import ixledex.tool.ui.importer.ModelImport;

import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Widget;

public class SelectModelAction extends DialogAction<ShaderModule> {

	private final SelectModelCallbackEvent event;

	public SelectModelAction(SelectModelCallbackEvent event) {
		this.event = event;
	}

	@Override
	protected Widget dialog(ShaderModule shaderModule) {
		PluginTool tool = shaderModule.getTool();
		ModelImport modelImport = shaderModule.getShaderUi().getModelImport();
		// The widget is forced visible here, but UiController.update later sets its visibility to
		// match isActive whenever it runs.
		modelImport.getContents().setVisible(true);
		modelImport.set(null, new IAnswer<ModelReaderSettings>() {
			@Override
			public void onValid(ModelReaderSettings modelReaderSettings) {
				// The load runs inside a queued Task rather than directly in the dialog handler.
				tool.getActions().queueAction(new Task<>(task -> {
					Model loaded = event.getAssets().loadModelSync(modelReaderSettings);
					event.getCallback().onValid(new AsyncModel(loaded));
					return true;
				}));
			}

			@Override
			public void onCancel() {
				event.getCallback().onCancel();
			}
		}, null);
		return modelImport.getContents();
	}
}
