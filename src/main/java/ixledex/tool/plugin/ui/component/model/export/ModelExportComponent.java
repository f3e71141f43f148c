/*
 * Owns the model export panel, rebuilding it from its UI description on each LoadUiEvent and
 * starting exports on it.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.ui.UiReader;

import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;

public class ModelExportComponent {

    private ModelExportPanel contents;
    private final PluginTool tool;

    public ModelExportComponent(PluginTool tool) {
        this.tool = tool;
    }

    public ModelExportPanel getContents() {
        return contents;
    }

    @EventListener(LoadUiEvent.class)
    public void reload() {
        // Replaces the panel on every UI load, so references taken earlier through getContents may
        // point at an old panel.
        this.contents = UiReader.uiRead(tool, ModelExportPanel.class, false);
    }

    /**
     * reload must have run first so contents is set. The wrapper passes the settings to the
     * caller's callback when one is given, then clears the panel's box.
     */
    public void exportModel(final Model model, final ModelExportPanel.ExportCallback callback) {
        contents.init(model, new ModelExportPanel.ExportCallback() {
            @Override
            public void onExport(ModelReaderSettings settings) {
                if(callback!=null) {
                    callback.onExport(settings);
                }
                contents.box = null;
            }
        });
    }
}
