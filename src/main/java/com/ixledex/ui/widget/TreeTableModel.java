/*
 * Describes what a tree table shows for each node: the column count, column titles, each cell's
 * value and tooltip, and which cells accept typed text. Cells are addressed by the node's depth
 * and a column index.
 */
package com.ixledex.ui.widget;

/**
 * The columns shown by a TreeTable for each node of its tree. The depth is the node's distance
 * from the root, which has depth 0.
 *
 * @param <T> the element type of the tree
 */
public interface TreeTableModel<T> {
	int getNumColumns();

	/**
	 * The object whose string form titles the column.
	 */
	Object getTitle(int column);

	/**
	 * What the cell of the element shows in the column; null shows nothing.
	 */
	Object getElement(int depth, int column, T element);

	/**
	 * Stores the text the user entered in an editable cell.
	 */
	void setElement(int depth, int column, String text);

	/**
	 * Receives no element, so whether a cell is editable depends only on depth and column.
	 * Likewise, setElement gets only the depth, column and entered text.
	 */
	boolean isElementEditable(int depth, int column);

	/**
	 * The tooltip of the cell: a widget, an object whose string form is shown, or null.
	 */
	Object getTooltip(int depth, int column, T element);
}
