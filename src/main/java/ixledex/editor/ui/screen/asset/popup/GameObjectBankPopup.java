/*
 * Builds a context menu for a game object stored in the bank, with instantiate, add child, edit
 * parent, center view and delete, each forwarding the current object to the editor's actions.
 * Unlike the injected popups, init hands over the editor module directly. It must run before
 * showing, since every handler reads tool and gameObject when clicked.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class GameObjectBankPopup extends MenuPopup {
    private GameObjectAsset gameObject;
    private WorldEditorModule tool;
    /**
     * Kept as a field because showPopup toggles its visibility on every opening.
     */
    private final Menu instanciate = new Menu();

    public GameObjectBankPopup()
    {
        Menu addChildMenu = new Menu();
        Menu centerViewMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu editParentMenu = new Menu();
        instanciate.setTextObject(WorldEditorTxt.instanciate);
        addChildMenu.setTextObject(WorldEditorTxt.addChild);
        deleteMenu.setTextObject(TTxt.delete);
        centerViewMenu.setTextObject(TTxt.centerView);
        editParentMenu.setTextObject(WorldEditorTxt.editParent);
        add(instanciate);
        addSeparator();
        add(addChildMenu);
        add(editParentMenu);
        add(centerViewMenu);
        addSeparator();
        add(deleteMenu);

        deleteMenu.addActionListener(event -> tool.getActions().removeGameObjectFromBank(gameObject));
        addChildMenu.addActionListener(event -> tool.getActions().addGameObjectBankChild(gameObject));
        centerViewMenu.addActionListener(event -> tool.getActions().centerView(gameObject));
        instanciate.addActionListener(event -> tool.getActions().instanciateGameObjectFromBank(gameObject));
        editParentMenu.addActionListener(event -> {
            tool.getActions().editGameObjectBankParent(gameObject);
        });
    }

    public final void init(WorldEditorModule tool, GameObjectAsset gameObjectObj)
    {
        // Stored rather than injected; no inject call happens in this popup.
        this.tool = tool;
        this.gameObject = gameObjectObj;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        if(gameObject == null) return false;
        // Instantiate is offered only for root bank objects. A child, whose getParent() is
        // non-null, hides the entry, and a root shows it again, since visibility is recomputed on
        // each opening.
        instanciate.setVisible(gameObject.getParent() == null);
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {

    }
}
