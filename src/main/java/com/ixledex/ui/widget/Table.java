/*
 * Shows the rows and columns of a TableModel in a scroll pane. rebuild replaces the whole
 * TableGrid whenever the model is set: one title label per column, then one widget per cell, text
 * fields wired to read from and write back to the model. All cells of a row share one row mouse
 * listener. The selected and pre-selected rows are marked by two overlay labels anchored to the
 * row's first cell. The `syncRange` flag, raised after a rebuild, on resize sync notifications and
 * when viewport visibility changes, makes update ask the grid to sync its visible range.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;

import collada.TableRowMouseListener;

/**
 * `selectedRow` and `preSelectedRow` are row indexes into the current grid, with -1 meaning none.
 */
public class Table extends ScrollPane implements IScrollable {
    protected int selectedRow = -1;
    protected int preSelectedRow = -1;
    private TableModel tableModel;
    private TableGrid grid;
    private boolean showOverlay = true;
    private boolean showTitles = true;
    protected volatile boolean syncRange;
    protected final Label selection = new Label();
    protected final Label preSelection;

    public Table() {
        selection.setStyle("menuBack-default");
        selection.setVisible(false);
        Constraint c = selection.getConstraint();
        c.gridX = 0;
        c.fillWidth = true;
        c.fillHeight = true;

        preSelection = new Label();
        preSelection.setStyle("menuBack-default");
        preSelection.setVisible(false);
        c = preSelection.getConstraint();
        c.gridX = 0;
        c.fillWidth = true;
        c.fillHeight = true;

        setContents(grid);

        c = getConstraint();
        c.gridY = -1;
        c.weightX = 1f;
        c.weightY = 1f;
        c.fillWidth = true;
        c.fillHeight = true;

        rebuild();
    }

    /**
     * With a null model the grid has zero rows and columns, so the model is never dereferenced.
     */
    private final void rebuild() {
        TableModel model = tableModel;
        int numRows = (model != null) ? model.getNumRows() : 0;
        int numColumns = (model != null) ? model.getNumColumns() : 0;

        // Old row indexes would point into the replaced grid, so selection is cleared while `grid`
        // is null and the overlays lose their anchor.
        grid = null;
        setContents(null);
        setSelectedRow(-1);
        setPreSelectedRow(-1);

        boolean ext = model instanceof TableModelExt;

        TableGrid grid = new TableGrid(this, numRows, numColumns, ext);
        for (int i = 0; i < numColumns; i++) {
            Label label = new Label();
            label.setStyle("tabPaneTitle-default");
            label.setTextObject(model.getTitle(i));
            label.setTextAnchor(Anchor.Center);
            label.setVisible(showTitles);
            Constraint c = label.getConstraint();
            c.gridX = i;
            // Titles sit in grid row 1, while cells use -row, so row 0 shares grid row 0 and later
            // rows take negative rows.
            c.gridY = 1;
            c.weightX = 1f;
            c.fillWidth = true;
            c.fillHeight = true;
            grid.add(label);
        }

        for (int row = 0; row < numRows; row++) {
            TableRowMouseListener rowListener = new TableRowMouseListener(this, row);
            Label titleCache = null;
            Widget tooltipWidget = null;
            for (int column = 0; column < numColumns; column++) {
                Widget content = null;
                // Extended models may supply any widget per cell; null falls back to a text field,
                // and only text fields are loaded, editable and saved.
                if (ext) {
                    content = ((TableModelExt) model).createWidget(row, column);
                }
                if (content == null) {
                    content = new TextField();
                }
                if (content instanceof TextField) {
                    TextField field = (TextField) content;
                    loadCell(field, row, column);
                    boolean editable = model.isElementEditable(row, column);
                    field.setEditable(editable);
                    if (editable) {
                        listenCellEdits(field, row, column);
                    }
                }
                content.setInsets(0, 0, 0, 0);
                content.addMouseListener(rowListener);
                Object tooltip = model.getTooltip(row, column);
                // A cell without a tooltip keeps the last tooltip label created in this row.
                if (tooltip instanceof Widget) {
                    tooltipWidget = (Widget) tooltip;
                } else if (tooltip != null) {
                    if (tooltip != null) {
                        titleCache = new Label();
                        tooltipWidget = titleCache;
                        titleCache.setStyle("labelWithBorder-default");
                        titleCache.setTextObject(tooltip);
                    } else {
                        tooltipWidget = null;
                    }
                }
                content.setTooltip(tooltipWidget);

                Constraint c = content.getConstraint();
                c.gridX = column;
                c.gridY = -row;
                c.weightX = 1f;
                c.fillWidth = true;
                c.fillHeight = true;

                grid.add(content);
                tooltipWidget = titleCache;
            }
        }

        setContents(grid);

        this.grid = grid;

        setSelectedRow(-1);
        setPreSelectedRow(-1);

        // The new grid has not synced its visible range yet.
        syncRange = true;
    }

    private final void loadCell(TextField field, int row, int col) {
        Object element = tableModel.getElement(row, col);
        // A null element clears the field's text.
        String text = element != null ? element.toString() : null;
        field.setText(text);
    }

    private void saveCell(TextField field, int row, int col, ChangeEvent event) {
        String text = field.getText();
        // Re-reading after the write makes the field show the model's stored form of the value
        // rather than the raw typed text.
        tableModel.setElement(row, col, text);
        loadCell(field, row, col);
    }

    private final void listenCellEdits(TextField field, int row, int col) {
        field.addChangeListener((ChangeEvent event) -> {
           saveCell(field, row, col, event);
        });
    }

    protected int getPreSelectedRow() {
        return preSelectedRow;
    }

    /**
     * Returns the grid's own array, not a copy, or null before a grid exists.
     */
    protected final boolean[] getRowVisibility() {
        TableGrid grid = this.grid;
        if (grid == null) {
            return null;
        }
        return grid.rowVisibility;
    }

    protected int getSelectedRow() {
        return selectedRow;
    }

    @Override
    public int getStepForHorizontalScrolling() {
        return -1;
    }

    @Override
    public int getStepForVerticalScrolling() {
        return -1;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowTitles() {
        return showTitles;
    }

    @Override
    protected void notifyEvent(UI ui, NotifyEvent type) {
        super.notifyEvent(ui, type);
        // Only a resize sync sets the flag; other notifications leave it as it was.
        syncRange |= (type == NotifyEvent.resizeSync);
    }

    @Override
    protected void onMouseExited(UI ui, MouseEvent event) {
        super.onMouseExited(ui, event);
        // Leaving the table clears the hover highlight.
        setPreSelectedRow(-1);
    }

    @Override
    protected void onViewportVisibleChanged() {
        super.onViewportVisibleChanged();
        syncRange = true;
    }

    protected final void onVisibilityChanged() {
        TableGrid grid = this.grid;
        if (grid == null) {
            return;
        }
        grid.onVisibilityChanged();
    }

    public void setPreSelectedRow(int row) {
        if (preSelectedRow == row) {
            return;
        }
        preSelectedRow = row;
        // The hover overlay stays hidden on the selected row so the two highlights do not stack.
        preSelection.setVisible((preSelectedRow >= 0) && (preSelectedRow != selectedRow));

        Widget location = null;
        TableGrid grid = this.grid;
        if (grid != null) {
            if (preSelectedRow >= 0) {
                location = grid.getElement(preSelectedRow, 0);
            }
        }
        preSelection.setLocationRefWidget(location);
        // The anchor changed, so a move sync repositions the overlay on the new row.
        preSelection.dispatchNotifyEvent(NotifyEvent.moveSync);
    }

    public void setSelectedRow(int row) {
        if (selectedRow == row) {
            return;
        }
        selectedRow = row;
        selection.setVisible(selectedRow >= 0);
        // This can only hide the hover overlay, when selection lands on the hovered row.
        preSelection.setVisible(preSelection.isVisible() && (preSelectedRow != selectedRow));

        Widget location = null;
        TableGrid grid = this.grid;
        if (grid != null) {
            if (selectedRow >= 0) {
                location = grid.getElement(selectedRow, 0);
            }
        }
        selection.setLocationRefWidget(location);
        selection.dispatchNotifyEvent(NotifyEvent.moveSync);
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    public final void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
        TableGrid grid = this.grid;
        if (grid != null) {
            // Updates titles already built; rebuild applies the flag to new ones.
            for (int i = 0; i < grid.numColumns; i++) {
                grid.getTitle(i).setVisible(showTitles);
            }
        }
    }

    public final void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
        // Any model change rebuilds the whole grid and clears both selections.
        rebuild();
    }

    @Override
    public void update(UI ui, long lastDelta) {
        // A hidden table skips updating entirely, including the base scroll pane update.
        if (!isVisibleHerited()) {
            return;
        }
        super.update(ui, lastDelta);
        TableGrid grid = this.grid;
        if (syncRange && (grid != null)) {
            grid.syncVisibleRange();
        }
    }

    @Override
    protected void updateMinViewport(Viewport constraint) {
        super.updateMinViewport(constraint);

        TableGrid grid = this.grid;
        // The minimum height is raised to fit the first title and, when there is a row, the first
        // cell. For example, a title needing 20 and a cell needing 24 give at least 24.
        if ((grid != null) && (grid.numColumns > 0)) {
            int height = grid.getTitle(0).getMinHeightLayout();
            if (grid.numRows > 0) {
                height = MathFunc.max(height, grid.getElement(0, 0).getMinHeightLayout());
            }

            constraint.height = MathFunc.max(constraint.height, height);
        }
    }
}
