package com.ixledex.model.asset;

import com.ixledex.material.graph.MaterialGraph;

/**
 * The material graphs of an asset manager.
 */
public class MaterialGraphLibrary extends AssetLibrary<String, MaterialGraph> {
}
