/*
 * Builds the editor's context menu from the current selection. When the camera is being edited or
 * the mouse is over UI, it declines. Otherwise it clears its own items and checks the selection.
 * For exactly one game object, one spline, or one spline with one control point, it re-initializes
 * the matching sub-popup with that object, shows it and installs it as the UI's popup. It then
 * leaves the final result to the base menu. init must run after injection, because it hands the
 * injected module to each sub-popup.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.popup.GameObjectPopup;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.AssetSelection;
import ixledex.editor.ui.screen.asset.popup.SplinePopup;
import ixledex.editor.ui.screen.asset.spline.ControlPointPopup;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;

import com.ixledex.math.Point;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.MenuPopup;

/**
 * The menu popup displays items depending on selection.
 */
@Injectable
public class EditorPopups extends MenuPopup {

    @Inject
    private Editor editor;

    @Inject
    private WorldEditorModule module;

    @Inject
    private ScreenController screenController;

    @Inject
    private PluginTool tool;

    // popups
    private final GameObjectPopup gameObjectPopup = new GameObjectPopup();
    private final SplinePopup splinePopup = new SplinePopup();
    private final ControlPointPopup controlPointPopup = new ControlPointPopup();

    /**
     * Gives each reused sub-popup the module with a null target; showPopup later re-initializes
     * the chosen one with the selected object.
     */
    final void init() {
        gameObjectPopup.init(module, null);
        splinePopup.init(module, null);
        controlPointPopup.init(module, null);
    }

    @Override
    public boolean showPopup(UI ui, Point mouseScreen) {
        // Returning false here shows no menu while the camera is being manipulated or another
        // widget is under the cursor.
        if (editor.isCameraEditing() || editor.isMouseOverUi()) return false;

        AssetSelection selection = editor.getCurrentSelection().getSelection();
        int gameObjectCount = selection.gameObjects.size();
        int splineCount = selection.splines.size();
        int controlPointCount = selection.controlPoints.size();

        // Drops items left from the previous call so the base menu starts empty each time.
        removeAll();

        // Counts must match exactly: two game objects, or a game object plus a spline, match no
        // branch and only the base menu is shown.
        if (gameObjectCount == 1 && splineCount == 0 && controlPointCount == 0) {
            GameObjectAsset gameObjectAsset = selection.gameObjects.get(0);
            gameObjectPopup.init(module, gameObjectAsset);
            gameObjectPopup.showPopup(ui, mouseScreen);
            ui.setPopup(gameObjectPopup);
        } else if (gameObjectCount == 0 && splineCount == 1 && controlPointCount == 0) {
            Spline spline = selection.splines.get(0);
            splinePopup.init(module, spline);
            splinePopup.showPopup(ui, mouseScreen);
            ui.setPopup(splinePopup);
        } else if (gameObjectCount == 0 && splineCount == 1 && controlPointCount == 1) {
            ControlPoint controlPoint = selection.controlPoints.get(0);
            controlPointPopup.init(module, controlPoint);
            controlPointPopup.showPopup(ui, mouseScreen);
            ui.setPopup(controlPointPopup);
        }

        // The base class decides the return value even when a sub-popup was installed above.
        return super.showPopup(ui, mouseScreen);
    }

}
