/*
 * A Table's cell grid that records every title and cell widget by column and row as it is added,
 * and culls rows that scroll out of view. `syncVisibleRange` compares each row's first cell
 * against the table's visible viewport and stores the result in `rowVisibility`.
 * `onVisibilityChanged` then turns those flags into the `culled` state of every cell in the row.
 * On each update the table's `selection` and `preSelection` labels are resized to span the row
 * they mark, and they are drawn after the background so they lie under the cells.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;

import java.util.Arrays;

/**
 * The grid of a Table: a row of column titles at grid y 1, then one row of cells per model row,
 * row r at grid y -r. It also draws the table's selection and hover highlights behind the cells
 * of their rows, and keeps track of which rows lie in the visible part of the table. The ext flag
 * of the constructor tells that the cells come from a TableModelExt; the grid treats all cells
 * alike.
 */
final class TableGrid extends Panel {

	private final Table table;
	final int numRows;
	final int numColumns;
	/** For each row, whether it lies in the visible part of the table; all true until synced. */
	final boolean[] rowVisibility;
	private final Label[] titles;
	private final Widget[][] cells;

	TableGrid(Table table, int numRows, int numColumns, boolean ext) {
		this.table = table;
		this.numRows = numRows;
		this.numColumns = numColumns;
		// Every row starts visible, so all cells take input until the first sync says otherwise.
		this.rowVisibility = new boolean[numRows];
		Arrays.fill(rowVisibility, true);
		this.titles = new Label[numColumns];
		this.cells = new Widget[numRows][numColumns];

		setLayout(new GridLayout());
		setInsets(0, 0, 0, 0);
		// The grid stretches to the width it is given, and the highlights take their width from
		// the cells.
		getConstraint().fillWidth = true;
		// In the scroll pane of the table, the first rows show first.
		setLocationAnchor(Anchor.TopLeft);
		setLocationRefAnchor(Anchor.TopLeft);
	}

	/**
	 * Adds a title (grid y 1) or a cell (grid y -row) and records it under its column and row.
	 */
	@Override
	public boolean add(Widget widget) {
		if (widget != null) {
			final Constraint c = widget.getConstraint();
			final int column = c.gridX;
			// Cell rows are stored at negative grid y, so negating it gives the model row: grid y
			// -3 is row 3, and the title row at grid y 1 maps to -1.
			final int row = -c.gridY;
			if (column >= 0 && column < numColumns) {
				// A widget at grid y 1 that is not a `Label` falls through with row -1, so it is
				// not recorded, though it is still added to the panel.
				if (c.gridY == 1 && widget instanceof Label) {
					titles[column] = (Label) widget;
				} else if (row >= 0 && row < numRows) {
					cells[row][column] = widget;
				}
			}
		}
		// Widgets outside the grid's range are still added as children; they just cannot be found
		// through `getElement` or `getTitle`.
		return super.add(widget);
	}

	/**
	 * @return the cell widget, or null when the row or column is out of range.
	 */
	final Widget getElement(int row, int column) {
		// This bounds check also covers row -1 and a column of -1, which `updateHighlight` can
		// pass when nothing is selected or there are no columns.
		if (row < 0 || row >= numRows || column < 0 || column >= numColumns) {
			return null;
		}
		return cells[row][column];
	}

	final Label getTitle(int column) {
		return titles[column];
	}

	/**
	 * Works out which rows lie in the visible part of the table, from the place of their first
	 * cell, and applies the result when it changed.
	 */
	final void syncVisibleRange() {
		table.syncRange = false;
		final Viewport visible = table.getViewportVisible();
		// The visible band runs from `visible.y` up to `top`; a row counts as visible when its
		// first cell's vertical span overlaps that band. Example: a band at y 100 with height 200
		// gives top 300, so a cell at y 290 with height 20 is inside, while one at y 300 is not.
		final int top = visible.y + visible.height;
		boolean changed = false;
		for (int row = 0; row < numRows; ++row) {
			final Widget cell = cells[row][0];
			// A row whose first cell is missing is always treated as visible.
			boolean inside = true;
			if (cell != null) {
				final Viewport vp = cell.getViewport();
				inside = vp.y < top && vp.y + vp.height > visible.y;
			}
			if (rowVisibility[row] != inside) {
				rowVisibility[row] = inside;
				changed = true;
			}
		}
		// Culling is only reapplied when at least one row flipped.
		if (changed) {
			onVisibilityChanged();
		}
	}

	/**
	 * Rows outside the visible part are culled: they take no input until they come into view.
	 */
	final void onVisibilityChanged() {
		for (int row = 0; row < numRows; ++row) {
			for (int column = 0; column < numColumns; ++column) {
				final Widget cell = cells[row][column];
				// Only cells are culled; the titles are never touched.
				if (cell != null) {
					cell.culled = !rowVisibility[row];
				}
			}
		}
	}

	/**
	 * Keeps the highlights sized to the row they mark; they are placed by their reference, the
	 * first cell of that row.
	 */
	@Override
	public void update(UI ui, long dt) {
		// A hidden grid skips its children's update as well as the highlight resizing.
		if (!isVisibleHerited()) {
			return;
		}
		super.update(ui, dt);
		// The selection highlight is handled before the pre-selection one; each is skipped when
		// its row has no first or last cell.
		updateHighlight(ui, dt, table.selection, table.getSelectedRow());
		updateHighlight(ui, dt, table.preSelection, table.getPreSelectedRow());
	}

	private final void updateHighlight(UI ui, long dt, Label highlight, int row) {
		final Widget first = getElement(row, 0);
		final Widget last = getElement(row, numColumns - 1);
		if (first == null || last == null) {
			return;
		}
		final Viewport a = first.getViewport();
		final Viewport b = last.getViewport();
		// The width spans from the first cell's left edge to the last cell's right edge. Example:
		// a.x 10, b.x 200 and b.width 50 give 240. The height is that of the first cell.
		highlight.forceSize(b.x + b.width - a.x, a.height);
		highlight.update(ui, dt);
	}

	/**
	 * Draws the highlights behind the cells.
	 */
	@Override
	protected void renderGLAfterBackground(UI ui) {
		super.renderGLAfterBackground(ui);
		if (!table.isShowOverlay()) {
			return;
		}
		// The pre-selection highlight is drawn first, so the selection highlight covers it when
		// both mark the same row.
		if (table.preSelection.isVisible()) {
			table.preSelection.render(ui);
		}
		if (table.selection.isVisible()) {
			table.selection.render(ui);
		}
	}
}
