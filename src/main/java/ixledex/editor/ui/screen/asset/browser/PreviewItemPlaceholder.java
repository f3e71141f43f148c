/*
 * Preview item for assets with no rendered preview: shows a centered icon button instead of a 3D
 * view, always reports loaded and never failed, and names the item by its relativized asset ID.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.asset.IAsset;
import ixledex.editor.WorldEditorModule;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.widget.Button;

abstract class PreviewItemPlaceholder<Asset extends IAsset> extends PreviewItemPanel<Asset> {

	private Button placeholder;

	PreviewItemPlaceholder(WorldEditorModule worldEditorModule, Asset asset, boolean bordered, String relDir, Sprite icon) {
		super(worldEditorModule, asset, bordered, relDir);
		// placeholder already exists here because registerWidgets ran inside the super
		// constructor; it has no initializer, so that value is kept.
		placeholder.setBackground(icon);
	}

	@Override
	protected void registerWidgets() {
		placeholder = new Button();
		placeholder.setStyle(null);
		placeholder.setInsets(0, 0, 0, 0);
		placeholder.setLocationAnchor(Anchor.Center);
		placeholder.setLocationRefAnchor(Anchor.Center);
		placeholder.setAutoPack(true);
		add(placeholder);
	}

	@Override
	protected String getPreviewName(Asset repo) {
		return relativize(repo.getID());
	}

	@Override
	public final void destroy(IGLApi api) {}

	@Override protected boolean isFailed() { return false; }
	@Override protected boolean isLoaded() { return true; }
	@Override protected void onRebuild() { }
	@Override public void update(long elapsed) { }
}
