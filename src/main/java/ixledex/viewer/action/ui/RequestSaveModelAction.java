/*
 * Shows the export dialog for the given model and keeps the module flagged as exporting until the
 * export callback runs.
 */
package ixledex.viewer.action.ui;

import ixledex.tool.plugin.action.ui.MessageBoxAction;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.model.export.ModelExportComponent;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.action.OpenModelAction;

import com.ixledex.model.Model;

public class RequestSaveModelAction extends MessageBoxAction<ViewerModule> {

	private final Model model;

	public RequestSaveModelAction(Model model) {
		this.model = model;
	}

	@Override
	protected Hud.MessageBoxContent messageBox(ViewerModule module) {
		ModelExportComponent component = module.getViewerUi().getModelExportComponent();
		module.setExporting(true);
		component.exportModel(model, param->{
			// A non-null result carries reader settings for the exported file, so the current
			// model is cleared and that file is reopened. The exporting flag is reset in both
			// cases.
			if(param != null) {
				module.setModel(null);
				new OpenModelAction(param).run(module);
			}
			module.setExporting(false);
		});
		return component.getContents();
	}

}
