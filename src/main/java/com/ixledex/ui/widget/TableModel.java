/*
 * Specifies the data behind a Table: its size, column titles, cell elements, whether each cell can
 * be edited, and tooltips. It also receives the text the user edits back, one cell at a time.
 */
package com.ixledex.ui.widget;

/**
 * The rows and columns shown by a Table. Each cell shows the string form of its element; an
 * editable cell hands the text typed by the user back through setElement.
 */
public interface TableModel {
	/**
	 * Gives the number of model rows; the table grid builds one row of cells for each.
	 */
	int getNumRows();

	int getNumColumns();

	/**
	 * The object whose string form titles the column.
	 */
	Object getTitle(int column);

	/**
	 * The element of the cell; null shows an empty cell.
	 */
	Object getElement(int row, int column);

	/**
	 * Stores the text the user entered in an editable cell.
	 */
	void setElement(int row, int column, String text);

	boolean isElementEditable(int row, int column);

	/**
	 * The tooltip of the cell: a widget, an object whose string form is shown, or null.
	 */
	Object getTooltip(int row, int column);
}
