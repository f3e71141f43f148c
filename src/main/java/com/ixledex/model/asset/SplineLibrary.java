/*
 * Keyed library of splines by string key; it adds no behaviour of its own.
 */
package com.ixledex.model.asset;

import com.ixledex.spline.Spline;

/**
 * The splines of an asset manager.
 */
public class SplineLibrary extends AssetLibrary<String, Spline> {

	public SplineLibrary() {
	}
}
