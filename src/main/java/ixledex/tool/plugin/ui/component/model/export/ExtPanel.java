/*
 * Base for format panels, which reads the extension from the ExportPanel each subclass supplies.
 */
package ixledex.tool.plugin.ui.component.model.export;

import com.ixledex.ui.widget.Panel;

abstract class ExtPanel extends Panel {

    public final String getExtension() {
        return (getExportPanel().getExtensionLC());
    }

    public abstract ExportPanel getExportPanel();
}
