/*
 * Builds a context menu for retarget info with edit, rename and delete, each passing the current
 * retarget info to the world editor's actions. init hands over the module directly rather than
 * injecting it. It must run before the menu is used, since the handlers read both fields when
 * clicked.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.viewer.ViewerTxt;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class RetargetInfoPopup extends MenuPopup {
    private RetargetInfo retargetInfo;
    private WorldEditorModule tool;

    public RetargetInfoPopup()
    {
        Menu editMenu = new Menu();
        Menu renameMenu = new Menu();
        Menu deleteMenu = new Menu();
        editMenu.setTextObject(WorldEditorTxt.edit);
        renameMenu.setTextObject(ViewerTxt.rename);
        deleteMenu.setTextObject(TTxt.delete);
        add(editMenu);
        addSeparator();
        add(renameMenu);
        add(deleteMenu);

        editMenu.addActionListener(event -> tool.getActions().editMotionRetargetFrom(retargetInfo));
        renameMenu.addActionListener(event -> tool.getActions().renameRetargetInfo(retargetInfo));
        deleteMenu.addActionListener(event -> tool.getActions().removeRetargetInfo(retargetInfo));
    }

    public final void init(WorldEditorModule toolObj, RetargetInfo retargetInfoObj)
    {
        // Stored directly; nothing is injected into this popup.
        this.tool = toolObj;
        this.retargetInfo = retargetInfoObj;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        // Returns false and stays closed when no retarget info was given.
        if(retargetInfo == null) return false;
        return super.showPopup(ui, location);
    }

}
