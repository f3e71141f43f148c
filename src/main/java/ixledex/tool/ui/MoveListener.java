/*
 * Lets the user move a widget by dragging another widget. The constructor registers this object as
 * mouse and motion listener on the drag area. A button 1 press stores the press point and shows
 * the move cursor, each drag shifts the moved widget by the pointer delta, and release ends the
 * drag and restores the cursor. init must supply the cursor service before the first press,
 * because press and release both call it.
 */
package ixledex.tool.ui;

import ixledex.tool.plugin.service.CursorService;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Point;
import com.ixledex.ui.widget.Widget;

public class MoveListener implements MouseListener, MouseMotionListener {
	private final Widget widget;
	private final Point dragStart = new Point();
	/**
	 * Set only by a button 1 press; while it is false, drag and release events are left unhandled
	 * and return false.
	 */
	private boolean dragging = false;
	private CursorService cursorService;
	
	public MoveListener (com.ixledex.ui.widget.Widget chromeWidget, Widget dragArea) {
		this.widget = chromeWidget;
		dragArea.addMouseListener(this);
		dragArea.addMouseMotionListener(this);
	}
	
	public final void init (CursorService cursorService) {
		this.cursorService = cursorService;
	}
	
	@Override
	public boolean mousePressed(MouseEvent event) {
		if (event.getButton() != 1)
			return false;
		dragStart.set(event.getX(), event.getY());
		dragging = true;
		cursorService.setCursor(CursorService.CursorId.MOVE_CURSOR);
		return true;
	}

	@Override
	public boolean mouseReleased(MouseEvent event) {
		if (dragging) {
			dragging = false;
			cursorService.unsetCursor();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(MouseEvent event) {
		if (dragging) {
			// Adds the pointer movement since the last event to the current position. For example,
			// location 100, anchor 10 and event x 15 give 105. Resetting the anchor afterwards
			// makes the next delta relative to this event.
			int newX = event.getX() - dragStart.x + widget.getLocationX();
			int newY = event.getY() - dragStart.y + widget.getLocationY();
			widget.setLocation(newX, newY);
			dragStart.set(event.getX(), event.getY());
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(MouseEvent event) {
		return false;
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		
	}

	@Override
	public void mouseExited(MouseEvent event) {
		
	}

	@Override
	public boolean mouseMoved(MouseEvent event) {
		return false;
	}

}
