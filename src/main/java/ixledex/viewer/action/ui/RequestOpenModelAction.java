/*
 * Shows the shared model import dialog, prefilled with the given reader settings and the viewer's
 * default texture parameters. Confirming it opens a model with whatever reader settings the dialog
 * returns.
 */
package ixledex.viewer.action.ui;

import ixledex.tool.plugin.action.ui.DialogAction;
import ixledex.tool.ui.importer.ModelImport;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.action.OpenModelAction;

import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.ui.widget.Widget;

public class RequestOpenModelAction extends DialogAction<ViewerModule> {

	private final ModelReaderSettings readerSettings;

	public RequestOpenModelAction(ModelReaderSettings readerSettings) {
		this.readerSettings = readerSettings;
	}

	@Override
	protected Widget dialog(ViewerModule module) {
		ModelImport modelImport = module.getViewerUi().getModelImport();
		// The dialog is made visible, and this same widget is returned below as the dialog
		// content.
		modelImport.getContents().setVisible(true);
		modelImport.set(readerSettings, param->{
			new OpenModelAction(param).run(module);		
		}, module.getSettings().getTextureParam());
		return modelImport.getContents();
	}

}
