/*
 * Lets tree walkers read any node's children by index, with getNumChilds bounding the valid
 * indexes.
 */
package com.ixledex.util;

/**
 * A node of a tree whose children can be read by index. {@link Trees} walks any such tree.
 */
public interface ITree<T extends ITree<T>> {
	T getChild(int index);
	
	int getNumChilds();
	
	/**
	 * Tells if this node has at least one child.
	 */
	default boolean hasChilds() {
		return getNumChilds() > 0;
	}
}
