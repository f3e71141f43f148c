/*
 * Builds a context menu for the asset repository with build and clean commands, each forwarding to
 * the module's actions. The cleanup of unused files is placed after a separator.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class AssetRepoPopup extends MenuPopup {
    private WorldEditorModule tool;

    final void init(WorldEditorModule tool) {
        // Must be called before any item is clicked, because each listener reads this field when
        // it fires, not when the menu is built.
        this.tool=tool;
    }

    public AssetRepoPopup() {
        Menu menuItemBuildPlatform = new Menu();
        Menu menuItemBuildAllPlatforms = new Menu();
        Menu menuItemCleanAllPlatforms = new Menu();
        Menu menuItemCleanUselessAssets = new Menu();
        menuItemBuildPlatform.setTextObject(WorldEditorTxt.buildPlatform);
        menuItemBuildAllPlatforms.setTextObject(WorldEditorTxt.buildPlatforms);
        menuItemCleanAllPlatforms.setTextObject(WorldEditorTxt.cleanPlatforms);
        menuItemCleanUselessAssets.setTextObject(WorldEditorTxt.cleanUnusedFiles);
        menuItemBuildPlatform.addActionListener((evt) -> tool.getActions().buildCurrentPlatform());
        menuItemBuildAllPlatforms.addActionListener((evt) -> tool.getActions().buildAllPlatforms());
        menuItemCleanAllPlatforms.addActionListener((evt) -> tool.getActions().cleanAllPlatforms());
        menuItemCleanUselessAssets.addActionListener((evt) -> tool.getActions().cleanUnusedAssetFiles());
        add(menuItemBuildPlatform);
        add(menuItemBuildAllPlatforms);
        add(menuItemCleanAllPlatforms);
        addSeparator();
        add(menuItemCleanUselessAssets);
    }


}
