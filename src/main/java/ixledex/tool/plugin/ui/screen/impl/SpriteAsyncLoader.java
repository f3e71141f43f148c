/*
 * Caches one Sprite per texture name: the first get builds it from the UI's asset textures, and
 * later calls return that same Sprite.
 */
package ixledex.tool.plugin.ui.screen.impl;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;

import java.util.HashMap;
import java.util.Map;

class SpriteAsyncLoader
{

	/* Attributes */

	private final Map<String, Sprite> sprites = new HashMap<>();

	/* Constructor */

	public SpriteAsyncLoader()
	{

	}

	public Sprite get(UI ui, String name)
	{
		return this.sprites.computeIfAbsent(name, k -> new Sprite(ui.getAssets().textures.get(k)));
	}

}
