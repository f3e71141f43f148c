/*
 * Panel for the "3ds" format that wraps the shared ExportPanel and configures it with a Ds3Writer.
 * That format has no encryption, file compression, separate animations or LZMA, but optimisation
 * is allowed.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/ds3-panel.ui.xml")
class Ds3Panel extends ExtPanel {

    @BindToName("ds3panel-wrapper")
    private ExportPanel exportPanel;

    @Override
    public ExportPanel getExportPanel() {
        return exportPanel;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        // Flags in order are encrypt, compressedFile, animationSeparate, lzma and allowOptimize.
        exportPanel.init("3ds", new Ds3Writer(), false, false, false, false, true);
        exportPanel.extrainfo.setTextObject(TTxt.ds3ExportInfo);
    }

}
