/*
 * Panel for the "jma" format that wraps the shared ExportPanel and configures it with a JmaWriter.
 * That format has encryption, file compression, separate animations and optimisation, but no LZMA.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/jma-panel.ui.xml")
class JmaPanel extends ExtPanel {

    @BindToName("jmapanel-wrapper")
    private ExportPanel exportPanel;

    @Override
    public ExportPanel getExportPanel() {
        return exportPanel;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        // Flags in order are encrypt, compressedFile, animationSeparate, lzma and allowOptimize.
        exportPanel.init("jma", new JmaWriter(), true, true, true, false, true);
        exportPanel.extrainfo.setTextObject(TTxt.jmaExportInfo);
    }

}
