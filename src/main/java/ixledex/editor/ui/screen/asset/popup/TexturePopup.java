/*
 * Builds a right-click menu of texture commands, where each entry passes the currently bound
 * texture to the editor module's actions. The constructor creates the entries and their listeners
 * once. init must bind the module and texture before any entry is clicked, because the listeners
 * read both fields only when they fire. showPopup will not open the menu while no texture is
 * bound, and the preview entry can be shown or hidden for each use.
 */
package ixledex.editor.ui.screen.asset.popup;

import ixledex.assetrepo.TextureInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class TexturePopup extends MenuPopup {

	private TextureInRepo textureInRepo;

	private WorldEditorModule tool;

	/**
	 * Unlike the other entries, preview is kept as a field so setShowPreview can change its
	 * visibility after construction.
	 */
	private final Menu preview;

	public TexturePopup() {
		Menu options, reimport, delete, export, rebuild, showSource;

		options = new Menu();
		reimport = new Menu();
		delete = new Menu();
		preview = new Menu();
		rebuild = new Menu();
		export = new Menu();
		showSource = new Menu();

		options.setTextObject(WorldEditorTxt.options);
		reimport.setTextObject(WorldEditorTxt.reimport);
		delete.setTextObject(TTxt.delete);
		preview.setTextObject(TTxt.preview);
		rebuild.setTextObject(WorldEditorTxt.rebuild);
		export.setTextObject(TTxt.export);
		showSource.setTextObject(WorldEditorTxt.showSrcInFs);

		// The order of the add calls sets the on-screen order, and the separators split viewing,
		// building and deleting into groups.
		add(options);
		add(preview);
		add(showSource);
		addSeparator();
		add(reimport);
		add(rebuild);
		add(export);
		addSeparator();
		add(delete);

		// Options and preview both call selectTexture and differ only in the flag (false or true).
		// Every lambda reads tool and textureInRepo at click time, so the values from the latest
		// init call are the ones used.
		options.addActionListener(e -> tool.getActions().selectTexture(textureInRepo, false));
		reimport.addActionListener(e -> tool.getActions().reimportTextureInAsset(textureInRepo));
		delete.addActionListener(e -> tool.getActions().removeTexture(textureInRepo));
		preview.addActionListener(e -> tool.getActions().selectTexture(textureInRepo, true));
		rebuild.addActionListener(e -> tool.getActions().rebuild(textureInRepo));
		export.addActionListener(e -> tool.getActions().exportTexture(textureInRepo));
		showSource.addActionListener(e -> tool.getActions().showSourceInFilesystem(textureInRepo));
	}

	/**
	 * The same popup can be reused for another texture by calling init again; only these two
	 * fields change.
	 */
	public final void init(WorldEditorModule tool, TextureInRepo textureInRepoAsset) {
		this.tool = tool;
		this.textureInRepo = textureInRepoAsset;
	}

	@Override
	public boolean showPopup(UI ui, Point screenPos) {
		// With no texture bound, the popup is not shown and false is returned.
		if (textureInRepo == null) {
			return false;
		}
		return super.showPopup(ui, screenPos);
	}

	public final void setShowPreview(boolean showPreview) {
		preview.setVisible(showPreview);
	}

}
