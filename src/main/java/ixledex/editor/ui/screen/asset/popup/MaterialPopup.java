/*
 * Builds a context menu for a material in the repository with options, preview and delete. Options
 * and preview go through the screen controller, and delete through the world editor's actions.
 * init injects those services and records the material before the menu can be used.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.MaterialInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class MaterialPopup extends MenuPopup
{
    private MaterialInRepo materialInRepo;

    @Inject
    private ScreenController screenController;
    @Inject
    private WorldEditorModule worldEditorModule;
    @Inject
    private PluginTool tool;
    /**
     * Held as a field so setShowPreview can hide or show it after construction.
     */
    private final Menu preview;

    public MaterialPopup()
    {
        Menu optionsMenu = new Menu();
        Menu deleteMenu = new Menu();
        preview = new Menu();
        optionsMenu.setTextObject(WorldEditorTxt.options);
        deleteMenu.setTextObject(TTxt.delete);
        preview.setTextObject(TTxt.preview);
        add(optionsMenu);
        add(preview);
        addSeparator();
        add(deleteMenu);
        // The second argument to inspectMaterial is fixed at true from this menu.
        optionsMenu.addActionListener(event -> screenController.inspectMaterial(materialInRepo, true));
        preview.addActionListener(event -> screenController.requestPreviewAsset(materialInRepo));
        deleteMenu.addActionListener(event -> worldEditorModule.getActions().removeMaterial(materialInRepo));
    }

    public final void init(WorldEditorModule editor, MaterialInRepo materialInRepo)
    {
        editor.getTool().inject(this);
        this.materialInRepo = materialInRepo;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        // With no material set, the menu stays closed and false is returned.
        if(materialInRepo == null) return false;
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {
        // Lets the caller hide the preview entry; showPopup never resets it, so the choice holds
        // across openings.
        preview.setVisible(show);
    }
}
