/*
 * Hosts a tabbed model export dialog inside a message box, with one tab per output format.
 * init(Model, ExportCallback) hands in the model and callback and points each format panel's
 * ExportPanel back here, while init(MessageBox) stores the box. checkExportable enables OK from
 * the ExportPanel of the selected tab, so it only takes effect once the box is set. Choosing OK
 * queues a task that runs the selected exporter behind a wait dialog and passes its result to the
 * callback; Cancel passes null.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;

@Injectable
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/model-export.ui.xml")
public class ModelExportPanel extends Hud.MessageBoxContent {
    /**
     * Stays null until init(MessageBox) runs, and checkExportable skips the box while it is null.
     */
    MessageBox box;
    private ExportCallback callback;
    @BindToName("modelexport-ds3")
    private Ds3Panel ds3;
    @BindToName("modelexport-jma")
    private JmaPanel jma;
    @BindToName("modelexport-jmf")
    private JmfPanel jmf;
    private Model model;
    @BindToName("modelexport-obj")
    private ObjPanel obj;
    @BindToName("modelexport-stl")
    private StlPanel stl;
    @BindToName("modelexport-tabs")
    private TabPanel tabs;
    @Inject
    private PluginTool tool;

    ModelExportPanel() {
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        // Titles are set by tab index 0 to 4, so each index has to be the tab that holds the
        // matching format panel.
        this.tabs.setTabTitle(0, this.jmf.getExtension());
        this.tabs.setTabTitle(1, this.jma.getExtension());
        this.tabs.setTabTitle(2, this.obj.getExtension());
        this.tabs.setTabTitle(3, this.ds3.getExtension());
        this.tabs.setTabTitle(4, this.stl.getExtension());
        // OK follows the exporter of the tab that is selected.
        this.tabs.addChangeListener(e -> checkExportable());
    }

    public void init(Model model, ExportCallback callback) {
        this.model = model;
        this.callback = callback;
        // All five format panels get this panel as their model exporter before the first validity
        // check runs.
        for (Object exportPanel : Array.of(new ExtPanel[]{this.jmf, this.jma, this.obj, this.ds3, this.stl})) {
            ((ExtPanel) exportPanel).getExportPanel().setModelExporter(this);
        }
        // Has no visible effect if the message box is not set yet; init(MessageBox) repeats the
        // check.
        checkExportable();
    }

    @Override
    public MessageBox.MessageType getMessageType() {
        return MessageBox.MessageType.OkCancel;
    }

    @Override
    public void init(MessageBox box) {
        this.box = box;
        checkExportable();
    }

    @Override
    public boolean onChoose(MessageBox.MessageType type, MessageBox.MessageResult result) {
        // Yes runs the export, and No reports null to the callback at once; any other result
        // throws IllegalStateException.
        switch (result) {
            case Yes:
                export();
                break;
            case No:
                this.callback.onExport(null);
                break;
            default:
                throw new IllegalStateException();
        }
        return true;
    }

    /**
     * Passes the answer and initial value unchanged to the tool's HUD file chooser.
     */
    final void open(IAnswer<File> answer, Object initial) {
        this.tool.getHud().openFile(answer, initial);
    }

    /**
     * The OK button tracks whether the selected tab's exporter is valid, and its label is reset to
     * the save text on every check.
     */
    final void checkExportable() {
        boolean valid = getExporter().isValid();
        MessageBox messageBox = this.box;
        if (messageBox != null) {
            messageBox.setValid(valid);
            this.box.setOkYesText(TTxt.save.get());
        }
    }

    /**
     * Finds the ExportPanel from the tab layout: a ScrollPane tab is unwrapped to its contents,
     * any other tab is cast to Panel and its first child is taken, and the first child of that
     * panel is the ExportPanel. A tab of any other shape fails with ClassCastException.
     */
    private ExportPanel getExporter() {
        Widget tab = tabs.getTabSelected();
        if (tab instanceof ScrollPane) {
            tab = ((ScrollPane) tab).getContents();
        } else {
            tab = ((Panel) tab).getWidget(0);
        }
        return (ExportPanel) ((Panel) tab).getWidget(0);
    }

    /**
     * The exporter is looked up inside the task, so the tab that is selected when the wait dialog
     * runs the export is the one used. A null result counts as a failure: the HUD shows the
     * failure text and the callback receives null.
     */
    private void export() {
        Task task = new Task<>(cxt -> {
            ModelReaderSettings result = WaitDialog.run(this.tool, null, TTxt.waitExport,
                    () -> ModelExportPanel.this.getExporter().export(ModelExportPanel.this.model));
            TTxt txt = result != null ? TTxt.exportOk : TTxt.exportFail;
            this.tool.getHud().show(txt);
            this.callback.onExport(result);
            return Boolean.TRUE;
        });
        this.tool.getActions().queueAction(task);
    }

    /**
     * Receives the settings from a finished export, or null when the export is cancelled or fails.
     */
    public interface ExportCallback {
        void onExport(ModelReaderSettings modelReaderSettings);
    }
}
