/*
 * Context menu for the level list with add and delete items, both sent to the module's actions.
 * Delete acts on whatever level tool.getLevel() holds when it is clicked, not on one captured
 * earlier. init must supply the tool before either item is used.
 */
package ixledex.editor.gl.level.popup;

import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

/**
 * The popup for levels
 */
public final class LevelsPopup extends MenuPopup {

    private WorldEditorModule tool;

    public LevelsPopup() {
        Menu add;
        Menu delete;

        add = new Menu();
        delete = new Menu();

        add.setTextObject(TTxt.add);
        delete.setTextObject(TTxt.delete);

        add(add);
        add(delete);

        add.addActionListener(event -> {
            tool.getActions().addLevel();
        });
        delete.addActionListener(event -> {
            LevelAsset level = tool.getLevel().get();
            tool.getActions().removeLevel(level);
        });
    }

    public final void init(WorldEditorModule tool) {
        this.tool = tool;
    }
}
