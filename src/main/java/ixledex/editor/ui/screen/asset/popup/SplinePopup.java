/*
 * Builds a context menu for a spline with options, preview, delete, duplicate and export. Options
 * and preview both open the spline inspector through the screen controller and differ in the third
 * flag; preview also hides the editor's side panels. The other entries go through the world
 * editor's actions. init injects the services and sets the spline before the menu is used.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.math.Point;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class SplinePopup extends MenuPopup
{
    @Inject
    private Editor editor;
    @Inject
    private ScreenController screenController;
    @Inject
    private WorldEditorModule worldEditorModule;
    @Inject
    private PluginTool tool;

    private Spline spline;
    private final Menu preview;

    public SplinePopup()
    {
        Menu optionsMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu duplicateMenu = new Menu();
        Menu exportMenu = new Menu();
        preview = new Menu();
        optionsMenu.setTextObject(WorldEditorTxt.options);
        deleteMenu.setTextObject(TTxt.delete);
        duplicateMenu.setTextObject(TTxt.duplicate);
        exportMenu.setTextObject(TTxt.export);
        preview.setTextObject(TTxt.preview);
        add(optionsMenu);
        add(preview);
        addSeparator();
        add(deleteMenu);
        addSeparator();
        add(duplicateMenu);
        add(exportMenu);

        deleteMenu.addActionListener(event -> worldEditorModule.getActions().removeSpline(spline));
        // Duplicates by adding a clone, so the spline this popup refers to is left as it is and
        // stays its target.
        duplicateMenu.addActionListener(event -> worldEditorModule.getActions().addSpline(spline.clone()));
        optionsMenu.addActionListener(event -> screenController.inspectSpline(spline, true, true));
        // The panels are hidden after the inspector call. Both panel calls go to the injected
        // Editor, so init must have run before this fires.
        preview.addActionListener(event -> { screenController.inspectSpline(spline, true, false); editor.showRightPanels(false); editor.showLeftPanels(false); });
        exportMenu.addActionListener(event -> worldEditorModule.getActions().exportSpline(spline));
    }

    public final void init(WorldEditorModule toolObj, Spline splineObj)
    {
        toolObj.getTool().inject(this);
        this.spline = splineObj;
    }

    @Override
    public boolean showPopup(UI ui, Point location)
    {
        // A null spline keeps the menu closed and returns false.
        if(spline == null) return false;
        return super.showPopup(ui, location);
    }

    public final void setShowPreview(boolean show)
    {
        // showPopup leaves preview alone, so the caller's choice holds across openings.
        preview.setVisible(show);
    }
}
