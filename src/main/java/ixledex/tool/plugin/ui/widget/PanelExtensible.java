/*
 * Wraps one content widget in a grid with three drag handles (a side strip that changes width, an
 * edge strip that changes height, and a corner that changes both) so the mouse can resize the
 * panel. Each frame, update reads the resize anchor, or the location anchor when none is set, to
 * decide which handles show and on which side they sit, storing that side as a grid position of +1
 * or -1. Each handle's MouseController turns drag deltas into a new panel size and uses the same
 * sign to decide whether moving the mouse grows or shrinks it. Cursors change only after init has
 * supplied the tool.
 */
package ixledex.tool.plugin.ui.widget;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.service.CursorService;
import ixledex.tool.plugin.ui.ThemeTool;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

public class PanelExtensible extends Panel {
    private PluginTool tool;
    /**
     * When null, the location anchor takes its place in isLeftFixed, isBottomFixed,
     * isHorizontalResize and isVerticalResize.
     */
    private Anchor resizeAnchor;
    private boolean resizableV;
    private boolean resizableH;

    private final Button horizontal;
    private final Button vertical;
    private final Button horiVert;
    private final Panel content;

    /** May be null. */
    public Anchor getResizeAnchor () {
        return resizeAnchor;
    }

    /** Setup how it could be resized. */
    public void setResizeAnchor (Anchor resizeAnchor) {
        this.resizeAnchor = resizeAnchor;
    }

    public boolean isResizableH () {
        return resizableH;
    }

    public boolean isResizableV () {
        return resizableV;
    }

    public PanelExtensible () {
        resizeAnchor = Anchor.TopLeft;
        resizableV = true;
        resizableH = true;

        setAccurateMouseOver(false);
        // Scaled thickness of the side and edge strips; the corner gets no explicit size.
        int va = UI.scale(5);

        horizontal = newSeparator();
        horizontal.setSize(va, -1);
        MouseController mah = new MouseController(horizontal.getConstraint(), true, false);
        horizontal.addMouseListener(mah);
        horizontal.addMouseMotionListener(mah);

        vertical = newSeparator();
        vertical.setSize(-1, va);
        MouseController mav = new MouseController(vertical.getConstraint(), false, true);
        vertical.addMouseListener(mav);
        vertical.addMouseMotionListener(mav);

        horiVert = newSeparator();
        MouseController mahv = new MouseController(horiVert.getConstraint(), true, true);
        horiVert.addMouseListener(mahv);
        horiVert.addMouseMotionListener(mahv);

        content = new Panel();
        content.setInsets(0, 0, 0, 0);
        content.setLayout(new LinearLayout(Orientation.horizontal));

        {
            Constraint c = content.getConstraint();
            c.fillWidth = true;
            c.fillHeight = true;
            c.weightX = 1;
            c.weightY = 1;
        }

        setLayout(new GridLayout());
        // super.add is needed here because this class's own add replaces the content instead of
        // appending.
        super.add(vertical);
        super.add(horiVert);
        super.add(horizontal);
        super.add(content);
    }

    /** Creates a spacing handle to resize panel. */
    private static Button newSeparator () {
        Button b = new Button();
        b.setStyle(null);
        b.setInsets(0, 0, 0, 0);

        b.setBackgroundColor(ThemeTool.SPLIT_BACK);
        b.setBackgroundOverColor(ThemeTool.SPLIT_FOCUS);

        b.getConstraint().setFill(true, true);
        return b;
    }

    public final void init (PluginTool tool) {
        this.tool = tool;
    }

    /** {@inheritDoc} */
    @Override
    public void update (UI ui, long delta) {
        boolean lf = isLeftFixed();
        boolean bf = isBottomFixed();
        boolean hr = isHorizontalResize();
        boolean vr = isVerticalResize();

        // A handle is only touched while its direction is resizable; otherwise it keeps the hidden
        // state syncResizable gave it. gridX is +1 when the left edge is fixed, so the handle sits
        // after the content and dragging right grows the width.
        if (resizableH) {
            horizontal.setVisible(hr);
            Constraint c = horizontal.getConstraint();
            c.gridX = lf ?1 :-1;
            c.weightY = 1;
        }

        if (resizableV) {
            vertical.setVisible(vr);
            Constraint c = vertical.getConstraint();
            c.gridY = bf ?1 :-1;
            c.weightX = 1;
        }

        // The corner is shown only when both the horizontal and the vertical handle apply.
        if (resizableV && resizableH) {
            horiVert.setVisible(hr && vr);
            Constraint c = horiVert.getConstraint();
            c.gridX = lf ?1 :-1;
            c.gridY = bf ?1 :-1;
        }

        super.update(ui, delta);
    }

    private boolean isLeftFixed () {
        return resizeAnchor != null ?!resizeAnchor.isLeftAlign() : !getLocationAnchor().isRightAlign();
    }

    private boolean isBottomFixed () {
        return resizeAnchor != null ?!resizeAnchor.isBotAlign() : !getLocationAnchor().isTopAlign();
    }

    private boolean isHorizontalResize () {
        // Without a resize anchor, the location anchor decides the resize directions.
        switch (resizeAnchor != null ? resizeAnchor : getLocationAnchor()) {
        case TopLeft:
        case TopRight:
        case Left:
        case Center:
        case Right:
        case BotLeft:
        case BotRight:
            return true;
        // Any anchor not listed, such as TopCenter or BotCenter, gives no horizontal handle.
        default:
            return false;
        }
    }

    private boolean isVerticalResize () {
        switch (resizeAnchor != null ? resizeAnchor : getLocationAnchor()) {
        case TopLeft:
        case TopRight:
        case Center:
        case BotLeft:
        case BotRight:
        case TopCenter:
        case BotCenter:
            return true;
        // Left and Right, among any other unlisted anchors, give no vertical handle.
        default:
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean add (Widget c) {
        // Every add replaces the previous content, so the panel never holds more than one child.
        setContent(c);
        return true;
    }

    public final void setContent (Widget c) {
        // A null argument leaves the content panel empty.
        content.removeAll();

        if (c != null) {
            content.add(c);
        }
    }

    public final Widget getContent () {
        return content.getWidget(0);
    }

    private void syncResizable () {
        horizontal.setVisible(resizableH);
        vertical.setVisible(resizableV);
        horiVert.setVisible(resizableV && resizableH);
    }

    /**
     * true shows the height handle; from then on update decides its visibility from the anchor.
     */
    public final void setResizableV (boolean inactive) {
        resizableV = inactive;
        syncResizable();
    }

    public final void setResizableH (boolean inactive) {
        resizableH = inactive;
        syncResizable();
    }

    class MouseController implements MouseListener, MouseMotionListener {
        /**
         * dragStart is set by the first button-1 drag event; dragging becomes true once a later
         * event actually changes the size, and both are reset when the drag ends.
         */
        private boolean dragStart;
        private int dragX;
        private int dragY;
        private boolean dragging;

        private final Constraint c;
        private final boolean axisX;
        private final boolean axisY;

        MouseController (Constraint c, boolean axisX, boolean axisY) {
            this.c = c;
            this.axisX = axisX;
            this.axisY = axisY;
        }

        /** Discards the drag operation. */
        private void discardDragState () {
            dragStart = false;
            dragging = false;
        }

        /** {@inheritDoc} */
        @Override
        public void mouseEntered (MouseEvent event) {
            setCursor();
        }

        /** {@inheritDoc} */
        @Override
        public boolean mouseMoved (MouseEvent event) {
            setCursor();
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public boolean mouseReleased (MouseEvent event) {
            // Releasing the button ends the drag, so the next drag records a fresh start position.
            discardDragState();
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public void mouseExited (MouseEvent event) {
            discardDragState();

            if (tool != null)
                tool.getCursorService().unsetCursor();
        }

        /** {@inheritDoc} */
        @Override
        public boolean mouseDragged (MouseEvent event) {
            // Only drags with button 1 resize the panel.
            if (event.getButton() != 1)
                return false;

            // The first drag event only records the position, so the first delta is measured from
            // here and no resize happens yet.
            if (!dragStart) {
                dragStart = axisX || axisY;
                dragging = false;
                dragX = event.getX();
                dragY = event.getY();
                setCursor();
                return false;
            }

            final int mx = event.getX();
            final int my = event.getY();
            final int dx = mx - dragX;
            final int dy = my - dragY;
            dragX = mx;
            dragY = my;

            final boolean mx_ = dx != 0 && axisX;
            final boolean my_ = dy != 0 && axisY;

            // Returns whether an earlier event of this same drag already resized the panel.
            if (!(mx_ || my_)) // Ignore if no change.
                return dragging;

            Widget content = PanelExtensible.this;
            content.getConstraint();
            
            int w = content.getWidth();
            int h = content.getHeight();

            // The separator's grid position gives the direction of the resize.
            if (mx_) {
                // A width of 0 falls back to the on-screen width, so the first resize starts from
                // the drawn size. Example: gridX is -1, w is 200 and dx is +4, giving w = 196; the
                // panel shrinks as the mouse moves right.
                if (w == 0)
                    w = content.getWidthOnScreen();
                w += dx * c.gridX;
            }

            if (my_) {
                if (h == 0)
                    h = content.getHeightOnScreen();
                h += dy * c.gridY;
            }

            content.setSize(w, h);
            dragging |= mx_ || my_;

            return dragging;
        }

        private void setCursor () {
            if (tool == null)
                return;

            CursorService cs = tool.getCursorService();
            CursorService.CursorId cu = null;

            // The corner shows SE_RESIZE when exactly one of the left and bottom edges is fixed,
            // and SW_RESIZE when both or neither are.
            if (axisX && axisY) {
                boolean lf = !isLeftFixed();
                boolean bf = !isBottomFixed();

                if ((!lf && bf) || (lf && !bf))
                    cu = CursorService.CursorId.SE_RESIZE_CURSOR;
                else
                    cu = CursorService.CursorId.SW_RESIZE_CURSOR;

            } else if (axisX) {
                cu = CursorService.CursorId.E_RESIZE_CURSOR;

            } else if (axisY) {
                cu = CursorService.CursorId.S_RESIZE_CURSOR;
            }

            if (cu != null)
                cs.setCursor(cu);
        }
    }
}
