/*
 * Sets up the STL tab by giving its wrapped ExportPanel a StlWriter, the "stl" extension and all
 * five flags false.
 */
package ixledex.tool.plugin.ui.component.model.export;

import com.ixledex.model.writer.stl.StlWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/stl-panel.ui.xml")
class StlPanel extends ExtPanel {
    @BindToName("stlpanel-wrapper")
    private ExportPanel exportPanel;

    StlPanel() {
    }

    @Override
    public ExportPanel getExportPanel() {
        return this.exportPanel;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        this.exportPanel.init("stl", new StlWriter(), false, false, false, false, false);
        // Unlike the OBJ tab, no info text is assigned, and the label is hidden.
        this.exportPanel.extrainfo.setVisible(false);
    }
}
