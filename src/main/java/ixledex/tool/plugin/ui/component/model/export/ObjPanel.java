/*
 * Sets up the OBJ tab by giving its wrapped ExportPanel an ObjWriter and the "obj" extension, and
 * fills the extra info label with the OBJ export text.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/obj-panel.ui.xml")
class ObjPanel extends ExtPanel {
    @BindToName("objpanel-wrapper")
    private ExportPanel exportPanel;

    ObjPanel() {
    }

    @Override
    public ExportPanel getExportPanel() {
        return this.exportPanel;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        // Differs from the STL tab's setup only in the last flag, which is true here.
        this.exportPanel.init("obj", new ObjWriter(), false, false, false, false, true);
        this.exportPanel.extrainfo.setTextObject(TTxt.objExportInfo);
    }
}
