/*
 * Context menu for a selection of several game objects, offering only delete and edit-parent. Both
 * actions pass the whole selection array to the module's actions. init stores the tool, level and
 * selection that the listeners read at click time, so it must run before the popup is shown.
 */
package ixledex.editor.gl.level.popup;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.Level;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;

/**
 * The popup for a selection of several game objects
 */
public final class GameObjectsPopup extends MenuPopup {

    private WorldEditorModule tool;
    private Level level;
    private Array<GameObjectAsset> gameObjects;

    public GameObjectsPopup() {
        Menu delete, editParent;

        delete = new Menu();
        editParent = new Menu();

        delete.setTextObject(TTxt.delete);
        editParent.setTextObject(WorldEditorTxt.editParent);

        add(delete);
        addSeparator();
        add(editParent);

        delete.addActionListener(event -> {
            // Delete receives the unwrapped level value, while edit-parent below receives the
            // Level holder itself.
            tool.getActions().removeGameObjects(level.get(), gameObjects);
        });
        editParent.addActionListener(event -> {
            tool.getActions().editGameObjectParent(level, gameObjects);
        });
    }

    public final void init(WorldEditorModule tool, Level level, Array<GameObjectAsset> gameObjects) {
        this.tool = tool;
        this.level = level;
        this.gameObjects = gameObjects;
    }

    @Override
    public boolean showPopup(UI ui, Point where) {
        // Only a null selection blocks opening. An empty array still reaches the base popup.
        if (gameObjects == null) {
            return false;
        }

        return super.showPopup(ui, where);
    }
}
