/*
 * Bundles the per-mode state of the editor screen: grid axis, camera manager, picking with its
 * selection, the current level and the active editor tool. Editor creates two instances, and the
 * edit flag picks the grid type: the gridAxis type for edit contexts, infinite otherwise. Changing
 * the level through setLevel clears the selection, deactivates the camera when the level becomes
 * null and falls back to the selector tool.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.GridAxis;
import ixledex.editor.gl.level.Level;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Picker;

public class EditorContext implements IDestroyable {
    @Inject private PluginTool tool;
    @Inject private WorldEditorModule worldEditorModule;

    public PluginTool getTool() {
        return tool;
    }

    public WorldEditorModule getWorldEditorModule() {
        return worldEditorModule;
    }

    private final Editor editor;

    private final boolean edit;

    private final GridAxis gridAxis;

    private final CameraManager cameraManager;

    private final Picking picking;

    private Level level;

    private IEditorTool editorTool;

    public EditorContext(final Editor editor, final boolean edit) {
        // Injection runs first because the grid axis construction below reads the injected tool
        // field. CameraManager and Picking receive this context and can reach the editor through
        // it.
        editor.getModule().getTool().inject(this);
        this.editor= editor;
        this.edit= edit;
        gridAxis= new GridAxis(tool, edit ? GridAxis.Type.gridAxis : GridAxis.Type.infinite);
        cameraManager= new CameraManager(this);
        picking= new Picking(this);
    }

    public boolean isEdit() {
        return edit;
    }

    public Editor getEditor() {
        return editor;
    }

    public GridAxis getGridAxis() {
        return gridAxis;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Picking getPicking() {
        return picking;
    }

    public Level getLevel() {
        return level;
    }

    public final void setLevel(final Level level) {
        // Setting the same level again is a no-op, so selection and tool survive repeated calls.
        if (this.level!=level) {
            this.level= level;

            // remove selections on level switch
            picking.getSelection().unselectAll();

            // A null level leaves this context's camera inactive; Editor.onEscape reactivates the
            // level context's camera after closing an edited object.
            if (level==null)
                cameraManager.setCameraActive(false);

            // select the selector-tool
            setEditorTool(null);
        }
    }

    final void update() {
        // update the grid-axis only if there is a level
        final Level l= level;
        // Only the gridAxis type follows the level's bounds; the infinite grid is only built again
        // after a project's close destroyed it.
        if (l!=null)
            gridAxis.update(l.get());
    }

    /**
     * dispose all gl-resources
     */
    @Override
    public void destroy(final IGLApi api) {
        gridAxis.destroy(api);
    }

    final void onClose() {
        // remove all selections on close
        getSelection().unselectAll();
    }

    public IEditorTool getEditorTool() {
        return editorTool;
    }

    public void setEditorTool(final IEditorTool editorTool) {
        // A null argument falls back to the selection's selector tool, the default when no entity
        // tool is set.
        this.editorTool= (editorTool!=null) ? editorTool : picking.getSelection().selectorTool;
    }

    public Selection getSelection() {
        return picking.getSelection();
    }

    public LevelAsset getLevelAsset() {
        // Null-safe shortcut to the current level's asset.
        return (level!=null) ? level.get() : null;
    }

    public Picker getPicker() {
        return picking.getPicker();
    }

}
