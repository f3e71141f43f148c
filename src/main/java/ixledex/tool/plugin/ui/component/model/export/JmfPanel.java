/*
 * Panel for the "jmf" format that wraps the shared ExportPanel and configures it with a JmfWriter.
 * That format has encryption, separate animations, LZMA and optimisation, but no file compression.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/jmf-panel.ui.xml")
class JmfPanel extends ExtPanel {

    @BindToName("jmfpanel-wrapper")
    private ExportPanel exportPanel;

    @Override
    public ExportPanel getExportPanel() {
        return exportPanel;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        // Flags in order are encrypt, compressedFile, animationSeparate, lzma and allowOptimize.
        exportPanel.init("jmf", new JmfWriter(), true, false, true, true, true);
        exportPanel.extrainfo.setTextObject(TTxt.jmfExportInfo);
    }

}
