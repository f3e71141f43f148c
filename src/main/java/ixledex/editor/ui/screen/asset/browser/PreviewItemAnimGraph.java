/*
 * Browser tile for an animation graph asset that shows a fixed placeholder image from the editor
 * UI resources instead of a rendered preview. Its context menu is an AnimGraphPopup bound to this
 * asset, with the popup's own preview switched off.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.asset.popup.AnimGraphPopup;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemAnimGraph extends PreviewItemPlaceholder<AssetNode<AnimGraph>> {
    public PreviewItemAnimGraph(WorldEditorModule editor, AssetNode<AnimGraph> asset, boolean hidden, String previewName) {
        super(editor, asset, hidden, previewName, editor.getEditorUiResources().getAnimGraphPlaceholder());
        setType(TTxt.animGraph);
    }

    @Override
    protected MenuPopup createPopup() {
        AnimGraphPopup popup = new AnimGraphPopup();
        popup.init(worldEditorModule, asset);
        popup.setShowPreview(false);
        return popup;
    }
}
