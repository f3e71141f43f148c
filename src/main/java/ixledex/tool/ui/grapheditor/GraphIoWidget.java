/*
 * Base for a node's small connector widgets: a 7 by 15 box that is red when active, black
 * otherwise, and green while the mouse is over it. Its mouse handlers drive connection dragging in
 * the graph panel. A left press starts a connection from this connector, and left drags pass the
 * position to the panel. Entering the widget asks the panel to check the connection, and leaving
 * it asks the panel to end it; the crosshair cursor is set or cleared when the panel answers true.
 */
package ixledex.tool.ui.grapheditor;

import ixledex.tool.plugin.service.CursorService;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Color4;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public abstract class GraphIoWidget<T> extends Widget {

	private final GraphPanel<T> graphPanel;
	private final int index;
	private boolean active;

	public int getIndex() {
		return index;
	}

	public boolean isActive() {
		return active;
	}

	protected GraphIoWidget(GraphPanel<T> graphPanel, int index) {
		this.graphPanel = graphPanel;
		this.index = index;
		setInsets(5, 0, 5, 2);
		setSize(7, 15);
		setActive(false);

		setMouseOverOnDrag(true);
		setBackgroundOverColor(Color4.GREEN);
	}

	@Override
	protected void onMouseEntered(UI userInterface, MouseEvent event) {
		super.onMouseEntered(userInterface, event);
		if (graphPanel.updateConsistent(this) == true) {
			graphPanel.getTool().getCursorService().setCursor(CursorService.CursorId.CROSSHAIR_CURSOR);
		}
	}

	@Override
	protected boolean onMousePressed(UI userInterface, MouseEvent event) {
		boolean ret = super.onMousePressed(userInterface, event);
		// If the base widget already handled the press, the connection logic is skipped.
		if (ret == true) {
			return true;
		}

		// Left mouse button
		if (event.getButton() == 1) {
			graphPanel.startConnection(this);
			graphPanel.getTool().getCursorService().setCursor(CursorService.CursorId.CROSSHAIR_CURSOR);
			ret = true;
		}

		return ret;
	}

	@Override
	protected boolean onMouseDragged(UI userInterface, MouseEvent event) {
		boolean ret = super.onMouseDragged(userInterface, event);
		if (ret == true) {
			return true;
		}

		if (event.getButton() == 1) {
			ret = graphPanel.onConnectionMoved(this, event.getX(), event.getY());
		}

		return ret;
	}

	@Override
	protected void onMouseExited(UI userInterface, MouseEvent event) {
		super.onMouseExited(userInterface, event);

		if (graphPanel.endConnection(this) == true) {
			graphPanel.getTool().getCursorService().unsetCursor();
		}
	}

	public final void setActive(boolean active) {
		this.active = active;
		setBackgroundColor(active ? Color4.RED : Color4.BLACK);
	}
}
