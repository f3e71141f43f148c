/*
 * Shows one platform's variant of a material on a sphere inside a MaterialPreviewArea, resized on
 * each update to match the tile's viewport. The tile always reports itself as loaded. Failure is
 * read from the state of the asset's async load task for that platform, and the title is kept
 * visible.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.MaterialInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.asset.popup.MaterialPopup;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;
import ixledex.tool.ui.mateditor.PreviewModelShape;

import com.ixledex.camera.Viewport;
import com.ixledex.material.Material;
import com.ixledex.opengl.IGLApi;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemMaterial extends PreviewItemPanel<MaterialInRepo> {
    private final String platform;
    private MaterialPreviewArea previewArea;

    public PreviewItemMaterial(WorldEditorModule editor, MaterialInRepo asset, String platform, boolean hidden, String previewName) {
        super(editor, asset, hidden, previewName);
        this.platform = platform;
        Material material = asset.getMaterial(platform);
        setType(TTxt.material);
        // `previewArea` is assigned only in `registerWidgets`, so it must already have run from
        // the superclass constructor. For the same reason, `platform` is not yet set while
        // `registerWidgets` runs.
        previewArea.init(editor.getTool(), material, editor.getSettings().getLights());
        hideTitle(false);
    }

    @Override
    protected void registerWidgets() {
        previewArea = new MaterialPreviewArea();
            previewArea.selectModel(PreviewModelShape.sphere);

        add(previewArea);
    }

    @Override
    protected boolean isLoaded() {
        return true;
    }

    @Override
    protected boolean isFailed() {
        // Reports failure only when that platform's load task is in the Failed state. Any other
        // state counts as not failed.
        return asset.getAsyncLoad(platform).getState() == Task.TaskState.Failed;
    }

    @Override
    protected String getPreviewName(MaterialInRepo asset) {
        return relativize(asset.getID());
    }

    @Override
    public void update(long delta) {
        Viewport viewport = getViewportInternal();
        // Keeps the preview area the same size as the tile's viewport, so resizing the tile
        // resizes the rendered sphere.
        previewArea.setSize(viewport.width, viewport.height);
    }

    @Override
    protected void onRebuild() {
    }

    @Override
    public final void destroy(IGLApi gl) {
        // Re-initialises the area with no material and no lights before destroying its GL
        // resources.
        previewArea.init(tool, null, null);
        previewArea.destroy(gl);
    }

    @Override
    protected MenuPopup createPopup() {
        MaterialPopup popup = new MaterialPopup();
        popup.init(worldEditorModule, asset);
        popup.setShowPreview(false);
        return popup;
    }
}
