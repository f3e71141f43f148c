package com.ixledex.ui.widget;

import com.ixledex.util.Tree;

/**
 * Tells a TreeWidget how to show its elements.
 *
 * @param <T> the element type of the tree
 */
public interface TreeDataProvider<T> {
	/**
	 * The text shown for the element.
	 */
	String getDisplayText(T element);

	/**
	 * The style of the icon shown before the node, or null for the default one.
	 *
	 * @param node the node
	 * @param expandable true when the node has children
	 * @param expanded true when its children are shown
	 */
	String getThumbnailStyle(Tree<T> node, boolean expandable, boolean expanded);
}
