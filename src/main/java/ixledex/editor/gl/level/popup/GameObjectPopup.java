/*
 * Context menu with actions on a single game object. Each menu item sends its action to the
 * module's action set, using the tool and object stored by init. The listeners read the tool and
 * gameObject fields when they are clicked, not when the menu is built, so init must run before the
 * popup is shown. showPopup will not open without an object, and it sets which items are visible
 * for that object before passing control to the base popup.
 */
package ixledex.editor.gl.level.popup;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

/**
 * The popup for a single game object
 */
public final class GameObjectPopup extends MenuPopup {

    /**
     * Both are set only by init and are read by every listener at click time.
     */
    private WorldEditorModule tool;
    private GameObjectAsset gameObject;

    /**
     * Kept as fields, unlike the other items, because showPopup changes their visibility for each
     * object.
     */
    private final Menu duplicate;
    private final Menu toBank;
    private final Menu selectModel;

    public GameObjectPopup() {
        Menu add;
        Menu delete, editParent;
        Menu centerView;

        add = new Menu();
        delete = new Menu();
        duplicate = new Menu();
        toBank = new Menu();
        editParent = new Menu();
        centerView = new Menu();
        selectModel = new Menu();

        add.setTextObject(TTxt.add);
        delete.setTextObject(TTxt.delete);
        duplicate.setTextObject(TTxt.duplicate);
        toBank.setTextObject(WorldEditorTxt.convertToAsset);
        editParent.setTextObject(WorldEditorTxt.editParent);
        centerView.setTextObject(TTxt.centerView);
        selectModel.setTextObject(TTxt.selectModel);

        add(add);
        add(duplicate);
        add(toBank);
        add(delete);
        addSeparator();
        add(editParent);
        addSeparator();
        add(centerView);
        add(selectModel);

        add.addActionListener(event -> {
            // Receives the edit-level holder itself, while the delete action below unwraps it with
            // get().
            tool.getActions().addGameObject(tool.getEditLevel(), gameObject, null);
        });
        delete.addActionListener(event -> {
            tool.getActions().removeGameObject(tool.getEditLevel().get(), gameObject);
        });
        duplicate.addActionListener(event -> {
            tool.getActions().duplicateGameObject(tool.getEditLevel(), gameObject);
        });
        toBank.addActionListener(event -> {
            tool.getActions().convertToGameObjectBank(tool.getEditLevel(), gameObject);
        });
        editParent.addActionListener(event -> {
            tool.getActions().editGameObjectParent(tool.getEditLevel(), gameObject);
        });
        centerView.addActionListener(event -> {
            tool.getActions().centerView(gameObject);
        });
        selectModel.addActionListener(event -> {
            // The id is checked again at click time, although showPopup already hides this item
            // when the id is null.
            String modelID = gameObject.getModelId();
            if (modelID != null) {
                tool.getActions().selectModel(modelID);
            }
        });
    }

    /**
     * Can be called again to point the same popup instance at another object. The arguments are
     * stored as given.
     */
    public final void init(WorldEditorModule tool, GameObjectAsset gameObject) {
        this.tool = tool;
        this.gameObject = gameObject;
    }

    @Override
    public boolean showPopup(UI ui, Point where) {
        // Without an object from init, the base popup is never asked to open and false is
        // returned.
        if (gameObject == null) {
            return false;
        }

        selectModel.setVisible(gameObject.getModelId() != null);
        // Instanced objects hide both the duplicate item and the convert-to-asset item.
        duplicate.setVisible(!gameObject.isInstanced());
        toBank.setVisible(!gameObject.isInstanced());
        return super.showPopup(ui, where);
    }
}
