/*
 * Callbacks a tree view calls when a node is acted on, when a mouse event happens on a node, and
 * when the selection changes. The boolean results report whether the event was handled, and the
 * defaults leave every event unhandled.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Tree;

/**
 * Listener of a TreeWidget or TreeTable. Every method has an empty default, so a listener
 * implements only what it needs.
 *
 * @param <T> the element type of the tree
 */
public interface TreeListener<T> {
	/**
	 * The user acted on a node (double click or Enter).
	 *
	 * @param node the node acted on
	 * @param visual the widget showing the node
	 * @return true when the listener handled the action
	 */
	default boolean onNodeAction(Tree<T> node, Widget visual) {
		return false;
	}

	/**
	 * A mouse event happened on a node.
	 *
	 * @return true when the listener handled the event
	 */
	default boolean onNodeMouseEvent(MouseEvent event, Tree<T> node, Widget visual) {
		return false;
	}

	/**
	 * The set of selected nodes changed.
	 */
	default void onSelectionChanged() {
	}
}
