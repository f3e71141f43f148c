/*
 * Context menu for the history tree whose items depend on the current selection. showPopup
 * rebuilds the item list on each opening and adds restore only when the selected node holds a
 * version. init connects it to the tool and to the panel whose tree supplies the selection.
 * widgetAutoInit binds the three menus and their listeners.
 */
package ixledex.editor.gl.versioning.history;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.version.Version;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Tree;

/**
 * The popup for the history tree
 */
@WidgetXml("/ixledex/editor/gl/versioning/history/history-popup.xml")
public class HistoryPopup extends MenuPopup {

    @BindToName("historypopup-restore")
    private Menu restore;
    @BindToName("historypopup-tag")
    private Menu tag;
    @BindToName("historypopup-tagedit")
    private Menu tagedit;

    private HistoryPanel historyPanel;
    private WorldEditorModule tool;

    public HistoryPopup() {
    }

    final void init(WorldEditorModule tool, HistoryPanel historyPanel) {
        this.tool = tool;
        this.historyPanel = historyPanel;
    }

    @Override
    public boolean showPopup(UI ui, Point where) {
        Version version = getSelectedVersion();
        // Clearing first keeps items from an earlier opening from carrying over. Only restore is
        // added back.
        removeAll();
        if (version != null) {
            add(restore);
        }
        return super.showPopup(ui, where);
    }

    /**
     * Returns null when nothing is selected, the node holds no value, or the node is a versionless
     * group.
     */
    private Version getSelectedVersion() {
        Tree<HistoryPanel.HistoryNode> selected = historyPanel.tree.getSelectedNode();
        if (selected == null) {
            return null;
        }
        HistoryPanel.HistoryNode node = selected.get();
        if (node == null) {
            return null;
        }
        return node.version;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        restore.setTextObject(WorldEditorTxt.restore);
        tag.setTextObject(WorldEditorTxt.tagVersion);
        tagedit.setTextObject(WorldEditorTxt.editTag);

        restore.addActionListener(event -> {
            // The selection is read again at click time, since it may differ from when the menu
            // opened.
            Version version = getSelectedVersion();
            if (version != null) {
                // Needs an open project, because getProject() is dereferenced.
                this.tool.getProject().getRepository().restore(version);
            }
        });
        tag.addActionListener(event -> {
            Version version = getSelectedVersion();
        });
        tagedit.addActionListener(event -> {
            Version version = getSelectedVersion();
        });
    }
}
