/*
 * Keyed library of texture parameters by string key; it adds no behaviour of its own.
 */
package com.ixledex.model.asset;

import com.ixledex.texture.TextureParam;

/**
 * The texture parameters of an asset manager, by texture name.
 */
public class TextureLibrary extends AssetLibrary<String, TextureParam> {

	public TextureLibrary() {
	}
}
