/*
 * Callback that receives the loaded asset; it can be written as a lambda.
 */
package com.ixledex.model.asset;

/**
 * Told when an asset has loaded.
 */
@FunctionalInterface
public interface OnLoadListener<T> {

	void onLoad(T asset);
}
