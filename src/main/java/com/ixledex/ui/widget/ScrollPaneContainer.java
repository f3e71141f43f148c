/*
 * Wraps a scroll pane's content panel so that mouse input and drawing are clipped to its own
 * viewport, and turns left-button drags and wheel motion into scroll bar changes. Each dispatch
 * method pushes the viewport onto the UI scissor stack, forwards to the superclass only when the
 * pointer lies in the clipped area, then pops. Moved and released events outside that area send
 * one exit event, tracked by pointerInside. Drag position and progress persist across calls and
 * are cleared on release, exit and state discard. Resize and move notifications mark the owning
 * scroll pane dirty or report a visibility change, and requestHeight feeds the minimum viewport.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.EventState;
import com.ixledex.ui.Scissor;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

/**
 * Container for scroll pane
 *
 */
public class ScrollPaneContainer extends Panel {
    /**
     * Height floor used by updateMinViewport; it starts at 0 and changes only through
     * requestHeight.
     */
    protected int requestedHeight;

    protected final ScrollPane scrollPane;

    /**
     * Set only when a first left-button drag event finds a scroll bar enabled; later drag events
     * then measure deltas from lastDragX/lastDragY.
     */
    private boolean dragging;
    private int lastDragX, lastDragY;
    /**
     * Becomes true once any step of the current drag moved a scroll bar, and is what drag events
     * with zero movement return.
     */
    private boolean scrolledDuringDrag;

    /**
     * Remembers that the pointer was inside the clipped area, so leaving it dispatches
     * mouse-exited once rather than on every outside event.
     */
    private boolean pointerInside;

    public ScrollPaneContainer(ScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        setAutoPack(true);
        setInsets(0, 0, 0, 0);
        setAccurateMouseOver(false);
    }

    private void resetDragState() {
        dragging = false;
        scrolledDuringDrag = false;
    }

    @Override
    public EventState dispatchMouseMoved(UI ui, MouseEvent evt, EventState eventState) {
        if (!isRenderingAndEnabled())
            return eventState;

        EventState rv = eventState;

        Scissor scissor = ui.getScissor();
        scissor.push(getViewport());
        // Events that carry a button skip the area test, so they still reach the children while
        // the pointer is outside the clipped area.
        if (evt.getButton() != 0 || scissor.getScissorArea().isIn(evt.getX(), evt.getY())) {
            pointerInside = true;
            rv = rv.or(super.dispatchMouseMoved(ui, evt, rv));
        } else if (pointerInside) {
            pointerInside = false;
            dispatchMouseExited(ui, evt);
        }
        // The pop must pair with the push on every path, which is why the enabled check returns
        // before anything is pushed.
        scissor.pop();

        return rv;
    }

    @Override
    public EventState dispatchMousePressed(UI ui, MouseEvent evt) {
        EventState rv = EventState.IGNORED;
        if (!isRenderingAndEnabled())
            return rv;

        Scissor scissor = ui.getScissor();
        scissor.push(getViewport());
        if (scissor.getScissorArea().isIn(evt.getX(), evt.getY())) {
            rv = rv.or(super.dispatchMousePressed(ui, evt));
        }
        scissor.pop();

        return rv;
    }

    @Override
    public boolean dispatchMouseReleased(UI ui, MouseEvent evt) {
        if (!isRenderingAndEnabled())
            return false;

        boolean rv = false;

        Scissor scissor = ui.getScissor();
        scissor.push(getViewport());
        if (scissor.getScissorArea().isIn(evt.getX(), evt.getY())) {
            rv |= super.dispatchMouseReleased(ui, evt);
        } else if (pointerInside) {
            pointerInside = false;
            dispatchMouseExited(ui, evt);
        }
        scissor.pop();

        return rv;
    }

    @Override
    public EventState dispatchMouseWheelMoved(UI ui, MouseWheelEvent evt) {
        EventState rv = EventState.IGNORED;
        if (!isRenderingAndEnabled())
            return rv;

        Scissor scissor = ui.getScissor();
        scissor.push(getViewport());
        if (scissor.getScissorArea().isIn(evt.getX(), evt.getY())) {
            rv = rv.or(super.dispatchMouseWheelMoved(ui, evt));
        }
        scissor.pop();

        return rv;
    }

    @Override
    protected void notifyEvent(UI ui, NotifyEvent evt) {
        super.notifyEvent(ui, evt);
        // The flag is OR-ed, so a dirty mark set earlier stays set; only resized and resizeSync
        // add to it.
        scrollPane.dirty |= (evt == NotifyEvent.resized) | (evt == NotifyEvent.resizeSync);
        switch (evt) {
        case resized:
        case moved:
            scrollPane.onViewportVisibleChanged();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDiscardState() {
        super.onDiscardState();
        resetDragState();
    }

    @Override
    protected boolean onMouseDragged(UI ui, MouseEvent evt) {
        boolean rv = super.onMouseDragged(ui, evt);
        // Only button 1 pans the content; other buttons just return the superclass result.
        if (evt.getButton() != 1)
            return rv;

        if (!dragging) {
            // The first drag event only records the start point, and scrolling begins with the
            // next event. If neither bar is enabled, dragging stays false and each later event
            // re-enters this branch and records the position again.
            dragging = scrollPane.getHorizontalScroll().isRenderingAndEnabled()
                    || scrollPane.getVerticalScroll().isRenderingAndEnabled();
            scrolledDuringDrag = false;
            lastDragX = evt.getX();
            lastDragY = evt.getY();
        } else {
            final int mx = evt.getX();
            final int my = evt.getY();
            final int dragDeltaX = mx - lastDragX;
            final int dragDeltaY = my - lastDragY;
            lastDragX = mx;
            lastDragY = my;
            if (dragDeltaX == 0 && dragDeltaY == 0)
                return scrolledDuringDrag;

            final ScrollBar scrollBarH = scrollPane.getHorizontalScroll();
            final ScrollBar scrollBarV = scrollPane.getVerticalScroll();

            final boolean doScrollH = dragDeltaX != 0 && scrollBarH.isRenderingAndEnabled();
            final boolean doScrollV = dragDeltaY != 0 && scrollBarV.isRenderingAndEnabled();

            if (doScrollH) {
                // Dragging 5 px right lowers a normal horizontal bar's value by 5, so the content
                // follows the pointer; horizontalLeft flips the sign and the value rises by 5.
                final int factor = scrollBarH.getOrientation() == Orientation.horizontalLeft ? -1 : 1;
                scrollBarH.setValue(scrollBarH.getValue() - factor * dragDeltaX);
            }

            if (doScrollV) {
                final int factor = scrollBarV.getOrientation() == Orientation.verticalDown ? -1 : 1;
                scrollBarV.setValue(scrollBarV.getValue() - factor * dragDeltaY);
            }
            // Once any step has scrolled, later steps keep returning true, even steps that moved
            // no bar.
            return scrolledDuringDrag |= doScrollH || doScrollV;
        }

        return rv;
    }

    @Override
    protected void onMouseExited(UI ui, MouseEvent evt) {
        resetDragState();
        super.onMouseExited(ui, evt);
    }

    @Override
    protected boolean onMouseReleased(UI ui, MouseEvent evt) {
        resetDragState();
        return super.onMouseReleased(ui, evt);
    }

    @Override
    protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent evt) {
        boolean rv = super.onMouseWheelMoved(ui, evt);

        final ScrollBar scrollBarH = scrollPane.getHorizontalScroll();
        final ScrollBar scrollBarV = scrollPane.getVerticalScroll();

        final boolean enabledH = scrollBarH.isRenderingAndEnabled();
        final boolean enabledV = scrollBarV.isRenderingAndEnabled();

        // When the pointer is over an enabled bar, no bar is driven here and only the superclass
        // result is returned.
        if ((enabledH && scrollBarH.isMouseOver()) || (enabledV && scrollBarV.isMouseOver()))
            return rv;

        // Vertical takes the wheel unless horizontal is also enabled and focused; with both
        // enabled and the horizontal bar focused, the horizontal bar scrolls.
        if (enabledV && (!enabledH || !scrollBarH.hasFocus())) {
            rv |= scrollBarV.onMouseWheelMoved(ui, evt);
        } else if (enabledH) {
            rv |= scrollBarH.onMouseWheelMoved(ui, evt);
        }

        return rv;
    }

    @Override
    protected void renderGL(UI ui) {
        SpriteRenderer sr = ui.getSpriteRenderer();
        // Children draw between scissorBegin and scissorEnd, so anything outside the viewport is
        // clipped.
        sr.scissorBegin(getViewport());
        super.renderGL(ui);
        sr.scissorEnd();
    }

    /**
     * Only a changed height updates the max size and sends resizeSync, which notifyEvent turns
     * into a dirty mark on the scroll pane.
     */
    protected final void requestHeight(int h) {
        if (requestedHeight != h) {
            requestedHeight = h;
            setMaxSize(-1, h);
            dispatchNotifyEvent(NotifyEvent.resizeSync);
        }
    }

    @Override
    public void update(UI ui, long delay) {
        super.update(ui, delay);
        if (!isVisibleHerited())
            return;
        // Child events are caught only while at least one scroll bar is enabled; while hidden, the
        // earlier return leaves the previous setting in place.
        setCatchChildEvents(scrollPane.getHorizontalScroll().isRenderingAndEnabled()
                || scrollPane.getVerticalScroll().isRenderingAndEnabled());
    }

    @Override
    protected void updateMinViewport(Viewport vp) {
        // Takes the larger of the scroll pane minimum and the requested height: with containerMinH
        // 120 and requestedHeight 200, the height is 200.
        vp.set(0, 0, scrollPane.containerMinW, MathFunc.max(scrollPane.containerMinH, requestedHeight));
    }
}
