/*
 * Ties one table row index to mouse input: entering pre-selects that row and pressing selects it.
 * The press handler always returns false.
 */
package collada;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.ui.widget.Table;

final public class TableRowMouseListener implements MouseListener {
private Table table;
/**
 * Set once at construction; the listener never changes it.
 */
private int   row;

public
TableRowMouseListener(Table table, int row)
{
    this.table = table;
    this.row   = row;
}

@Override
public final void
mouseEntered(MouseEvent mouseEvent)
{
    this.table.setPreSelectedRow(this.row);
}

@Override
public final boolean
mousePressed(MouseEvent mouseEvent)
{
    this.table.setSelectedRow(this.row);
    return false;
}
}
