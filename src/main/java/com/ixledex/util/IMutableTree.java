package com.ixledex.util;

/**
 * A tree whose nodes take new children, so {@link Trees#map} can build copies of it.
 */
public interface IMutableTree<T extends IMutableTree<T>> extends ITree<T> {
	/**
	 * Appends a child after the existing ones.
	 */
	void addChild(T child);
}
