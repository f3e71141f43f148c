/*
 * Builds fonts and sprites from the tool's UI theme and asset manager. getFont returns whatever is
 * loaded under "default", which PluginTool loads asynchronously. Sprites keep the texture's own
 * size unless both requested dimensions are positive; for example, 32 by 0 keeps the texture size.
 */
package ixledex.tool.plugin;

import com.ixledex.font.IFont;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.layout.Insets;

public class PluginUiResources {
	private final PluginTool tool;

	public PluginUiResources(PluginTool tool) {
		this.tool = tool;
	}

	public IFont getFont() {
		return tool.getUI().getTheme().getFontIfLoaded("default");
	}

	public Sprite createSprite(String name) {
		return createSprite(name, -1, -1);
	}

	public Sprite createSprite(String name, int sizeX, int sizeY) {
		AssetManager assets = tool.getUI().getAssets();

		if (sizeX > 0 && sizeY > 0) {
			return new Sprite(assets.textures.get(name), sizeX, sizeY, new Insets());
		} else {
			return new Sprite(assets.textures.get(name));
		}
	}

}
