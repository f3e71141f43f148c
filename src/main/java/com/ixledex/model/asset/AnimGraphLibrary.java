/*
 * Specializes AssetLibrary to AnimGraph values keyed by String, and adds nothing else.
 */
package com.ixledex.model.asset;

import com.ixledex.animation.graph.AnimGraph;

/**
 * The animation graphs of an asset manager.
 */
public class AnimGraphLibrary extends AssetLibrary<String, AnimGraph> {

	public AnimGraphLibrary() {
	}
}
