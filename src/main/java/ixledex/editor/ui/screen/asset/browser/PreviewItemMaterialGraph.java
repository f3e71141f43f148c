/*
 * Browser tile for a material graph asset that shows a fixed placeholder image from the editor UI
 * resources. Its context menu is a MaterialGraphPopup bound to this asset, with the popup's own
 * preview switched off.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.asset.popup.MaterialGraphPopup;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemMaterialGraph extends PreviewItemPlaceholder<MaterialGraphInRepo> {
    public PreviewItemMaterialGraph(WorldEditorModule editor, MaterialGraphInRepo asset, boolean hidden, String previewName) {
        super(editor, asset, hidden, previewName, editor.getEditorUiResources().getMaterialGraphPlaceholder());
        setType(TTxt.materialGraph);
    }

    @Override
    protected MenuPopup createPopup() {
        MaterialGraphPopup popup = new MaterialGraphPopup();
        popup.init(worldEditorModule, asset);
        popup.setShowPreview(false);
        return popup;
    }
}
