/*
 * Builds a right-click menu for one animation graph asset. Rename, delete and export go to the
 * world editor's action set, while edit asks the screen controller to open the graph studio. init
 * must run before the menu is shown, because it fills the injected fields and sets the asset that
 * every handler reads when clicked.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.viewer.ViewerTxt;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class AnimGraphPopup extends MenuPopup
{
    /**
     * Each handler reads this when clicked rather than capturing it in the constructor, so calling
     * init again points the same popup at another graph.
     */
    private AssetNode<AnimGraph> animGraph;

    @Inject
    private ScreenController screenController;
    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;

    public AnimGraphPopup()
    {
        Menu renameMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu editMenu = new Menu();
        renameMenu.setTextObject(ViewerTxt.rename);
        deleteMenu.setTextObject(TTxt.delete);
        exportMenu.setTextObject(TTxt.export);
        editMenu.setTextObject(WorldEditorTxt.edit);
        add(renameMenu);
        add(deleteMenu);
        addSeparator();
        add(exportMenu);
        addSeparator();
        add(editMenu);

        // Rename, delete and export pass the unwrapped graph (value), whereas edit below passes
        // the whole node.
        renameMenu.addActionListener(event -> worldEditorModule.getActions().renameAnimGraph(animGraph.value));
        deleteMenu.addActionListener(event -> worldEditorModule.getActions().removeAnimGraph(animGraph.value));
        exportMenu.addActionListener(event -> worldEditorModule.getActions().exportAnimGraph(animGraph.value));
        editMenu.addActionListener(event -> screenController.requestAnimGraphStudio(animGraph));
    }

    public final void init(WorldEditorModule tool, AssetNode<AnimGraph> animGraphObj)
    {
        // Fills the @Inject fields, which the handlers dereference on click; the assignment
        // follows so both are ready together.
        tool.getTool().inject(this);
        this.animGraph = animGraphObj;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        // Refuses to open, returning false, when init has not supplied a graph.
        if(animGraph == null) return false;
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {

    }
}
