package com.ixledex.ui.widget;

/**
 * A table model that may provide its own widget for a cell.
 */
public interface TableModelExt extends TableModel {
	/**
	 * The widget shown in the cell, or null for the default text field.
	 */
	Widget createWidget(int row, int column);
}
