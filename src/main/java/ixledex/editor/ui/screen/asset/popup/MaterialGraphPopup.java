/*
 * Builds a context menu for a material graph in the repository, with edit first, then rename,
 * delete and export. Edit opens the material graph studio through the screen controller, and the
 * rest go through the world editor's actions. init injects the services and sets the graph, and
 * must come before both showing the menu and any click.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.viewer.ViewerTxt;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class MaterialGraphPopup extends MenuPopup
{
    /**
     * Passed as is to every handler and read at click time, so calling init again retargets the
     * same popup.
     */
    private MaterialGraphInRepo materialGraph;

    @Inject
    private ScreenController screenController;
    @Inject
    private WorldEditorModule worldEditorModule;

    public MaterialGraphPopup()
    {
        Menu renameMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu editMenu = new Menu();
        renameMenu.setTextObject(ViewerTxt.rename);
        deleteMenu.setTextObject(TTxt.delete);
        exportMenu.setTextObject(TTxt.export);
        editMenu.setTextObject(WorldEditorTxt.edit);
        add(editMenu);
        addSeparator();
        add(renameMenu);
        add(deleteMenu);
        addSeparator();
        add(exportMenu);

        renameMenu.addActionListener(event -> worldEditorModule.getActions().renameMaterialGraph(materialGraph));
        deleteMenu.addActionListener(event -> worldEditorModule.getActions().removeMaterialGraph(materialGraph));
        exportMenu.addActionListener(event -> worldEditorModule.getActions().exportMaterialGraph(materialGraph));
        editMenu.addActionListener(event -> screenController.requestMaterialGraphStudio(materialGraph));
    }

    public final void init(WorldEditorModule tool, MaterialGraphInRepo materialGraph)
    {
        // Injection comes before the assignment; the handlers need both to be in place before any
        // click.
        tool.getTool().inject(this);
        this.materialGraph = materialGraph;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        // Without a graph from init, the popup is not opened and false is returned.
        if(materialGraph == null) return false;
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {

    }
}
