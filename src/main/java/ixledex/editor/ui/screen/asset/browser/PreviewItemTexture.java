/*
 * Preview item for textures: the texture is requested asynchronously and shown in a
 * TexturePreviewArea resized to the item's viewport each update. The item counts as loaded once
 * the texture handle holds a value, and failed when the asset's async load task failed.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.TextureInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.asset.popup.TexturePopup;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.texeditor.TexturePreviewArea;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.Texture;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemTexture extends PreviewItemPanel<TextureInRepo> {

	private TexturePreviewArea textureArea;

	private final Texture texture;

	public PreviewItemTexture(WorldEditorModule worldEditorModule, TextureInRepo asset, boolean bordered, String relDir) {
		super(worldEditorModule, asset, bordered, relDir);
		setType(TTxt.texture);

		texture = asset.getTextureAsync();

		// textureArea was built by registerWidgets during the super constructor.
		textureArea.init(worldEditorModule.getTool(), texture);
		hideTitle(false);
	}

	@Override
	public void hideTitle(boolean hide) {
		super.hideTitle(hide);

		textureArea.setShowInfos(true, !hide);
		// The info panel sits lower while the title is visible so the two don't overlap.
		textureArea.getInfosPanel().setLocation(-UI.scale(5), UI.scale(hide ? 5 : 20));
	}

	@Override
	protected void registerWidgets() {
		textureArea = new TexturePreviewArea();
		textureArea.setShowLoading(true);

		// The area's own popup is moved into this item's popup as a Preview submenu;
		// getMenuPopup() is non-null here because createPopup ran first in the base constructor.
		MenuPopup previewPopUp = textureArea.getMenuPopup();
		textureArea.setMenuPopup(null);

		Menu mPrev = previewPopUp.toMenu();
		mPrev.setTextObject("Preview");

		MenuPopup popup = getMenuPopup();
		popup.addSeparator();
		popup.add(mPrev);

		add(textureArea);
	}

	@Override
	protected boolean isLoaded() {
		return texture.get() != null;
	}

	@Override
	protected boolean isFailed() {
		return asset.getAsyncLoad().getState() == Task.TaskState.Failed;
	}

	@Override
	protected String getPreviewName(TextureInRepo asset) {
		return relativize(asset.getID());
	}

	@Override
	public void update(long time) {
		Viewport viewport = getViewportInternal();
		textureArea.setSize(viewport.width, viewport.height);
	}

	@Override
	public final void destroy(IGLApi api) {
		// Re-initializing with a null texture detaches the area from the texture.
		textureArea.init(worldEditorModule.getTool(), null);
	}

	@Override
	protected MenuPopup createPopup() {
		TexturePopup menu = new TexturePopup();
		menu.init(worldEditorModule, asset);
		menu.setShowPreview(false);
		return menu;
	}

	@Override
	protected void onRebuild() {}
}
