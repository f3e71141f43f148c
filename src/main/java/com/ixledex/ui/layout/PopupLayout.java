package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Widget;

/**
 * Places popup widgets next to a point or next to their location reference, choosing anchors so
 * the widget stays inside the current viewport where it can.
 */
public final class PopupLayout {

    private final UI ui;

    public PopupLayout(UI ui) {
        this.ui = ui;
    }

    /**
     * Positions w at (x, y) and picks the anchor of w from the sides on which w would overflow
     * the given viewport.
     */
    public static void popAtPoint(Widget w, int x, int y, Anchor from, Insets margin, Viewport vp) {
        float widthOnScreen = w.getWidthOnScreen();
        float heightOnScreen = w.getHeightOnScreen();

        int ox = 0, oy = 0;
        Widget p = w.getParent();
        if (p != null) {
            // ox and oy shift parent-relative coordinates into viewport coordinates; without a
            // parent they stay 0 and x, y are taken as already in viewport space.
            ox = p.getLocationXOnScreen() - vp.x;
            oy = p.getLocationYOnScreen() - vp.y;
        }
        // Overflow is tested in viewport coordinates, the location stays relative to the parent
        int py = y + oy;
        int px = x + ox;
        // The extra 10 pixels make the right side count as overflowing slightly before the widget
        // actually touches the viewport edge.
        boolean right = px + widthOnScreen + 10 > vp.width;
        boolean top = py + heightOnScreen > vp.height;
        boolean nearLeft = px - widthOnScreen < 0;
        boolean nearBottom = py - heightOnScreen < 0;
        // Overflow on the right takes priority over the left; when both top and right overflow,
        // the widget hangs from its top-right corner back into the viewport.
        if (right && top) from = Anchor.TopRight;
        else if (right && nearBottom) from = Anchor.BotRight;
        else if (right) {
            // Align from to right
            if (from.isTopAlign()) from = Anchor.TopRight;
            else from = Anchor.BotRight;
        } else {
            // right is not "bad"
            if (nearLeft && top) from = Anchor.TopLeft;
            else if (nearLeft && nearBottom) from = Anchor.BotLeft;
            else if (nearLeft) {
                // Align from to left
                if (from.isTopAlign()) from = Anchor.TopLeft;
                else from = Anchor.BotLeft;
            } else if (top) {
                // Align from to top
                if (from.isLeftAlign()) from = Anchor.TopLeft;
                else from = Anchor.TopRight;
            } else if (nearBottom) {
                // Align from to bottom
                if (from.isLeftAlign()) from = Anchor.BotLeft;
                else from = Anchor.BotRight;
            }
        }

        if (margin != null) {
            // The margin pushes the widget away from the point on the side it grows toward, e.g. a
            // right-aligned anchor moves x left by margin.left.
            if (from.isRightAlign()) x -= margin.left;
            else x += margin.right;
            if (from.isBotAlign()) y += margin.top;
            else y -= margin.bottom;
        }

        w.setLocation(x, y);
        w.setLocationAnchor(from);
    }

    /**
     * Strategies define where a widget is placed relatively to its location reference.
     */
    public enum Strategy {
        UNDER_OR_ABOVE_ON_LEFT,
        UNDER_OR_ABOVE_ON_RIGHT,
        ON_SIDE;
    }

    /**
     * Anchors w to its location reference according to strategy, offsets it so it fits the current
     * viewport, then caps its max size to the space left from its anchor.
     */
    public final void popAroundReference(Widget w, Strategy strategy) {
        Viewport vp = ui.getCurrentViewport();
        Viewport ref = w.resolveLocationRef().getViewport();
        int refXOnScreen = ref.x;
        int refYOnScreen = ref.y;
        int refWidthOnScreen = ref.width;
        int refHeightOnScreen = ref.height;
        int widthOnScreen = w.getWidthOnScreen();
        int heightOnScreen = w.getHeightOnScreen();

        ScrollPane scrollPane = w instanceof ScrollPane ? (ScrollPane) w : null;
        // A scroll pane's own size may not reflect its contents yet, so the size is rebuilt from
        // borders, contents and the requested height, then capped by any positive max width or
        // height.
        if (scrollPane != null) {
            // Compute the size on screen from the scroll-pane's contents
            widthOnScreen = scrollPane.getViewportBorderWidth() + scrollPane.getContents().getWidthOnScreen();
            if (scrollPane.getContentsRequestHeight() > 0) {
                heightOnScreen = scrollPane.getViewportBorderHeight() + MathFunc.min(scrollPane.getContentsRequestHeight(), scrollPane.getContents().getHeightOnScreen());
                // Add width of vertical scroll
                if (scrollPane.getContentsRequestHeight() < scrollPane.getContents().getHeightOnScreen()) {
                    widthOnScreen += scrollPane.getVerticalScroll().getWidthOnScreen();
                }
            } else {
                heightOnScreen = scrollPane.getViewportBorderHeight() + scrollPane.getContents().getHeightOnScreen();
            }

            if (scrollPane.getMaxWidth() > 0) {
                widthOnScreen = MathFunc.min(widthOnScreen, scrollPane.getMaxWidth());
            }
            if (scrollPane.getMaxHeight() > 0) {
                heightOnScreen = MathFunc.min(heightOnScreen, scrollPane.getMaxHeight());
            }
        }

        // yMin is the space left above the reference once the widget sits above it; a negative
        // value means it would leave the viewport at the top.
        int yMin = refYOnScreen - heightOnScreen;

        int vpHeight = vp.height;
        int yMax = refYOnScreen + refHeightOnScreen + heightOnScreen;
        // yMaxDiff is the space left when the widget sits past the far edge of the reference;
        // negative means it would overflow there.
        int yMaxDiff = vpHeight - yMax;

        boolean flipVertical = strategy == Strategy.UNDER_OR_ABOVE_ON_LEFT || strategy == Strategy.UNDER_OR_ABOVE_ON_RIGHT;
        int xLoc = 0;
        int yLoc = 0;
        // A null or unknown strategy leaves the widget untouched.
        if (!flipVertical && strategy != Strategy.ON_SIDE) return;

        if (flipVertical) {
            // Check if dropdown should be placed below ("normal orientation") or above
            boolean normal = yMin >= 0 || yMaxDiff <= yMin;
            if (scrollPane != null) {
                if (normal) {
                    // Check if scroll-pane is too large vertically
                    if (heightOnScreen > refYOnScreen) widthOnScreen += scrollPane.getVerticalScroll().getWidthOnScreen();
                } else {
                    // Check if scroll-pane is too large vertically in up orientation
                    if (yMax > vp.height) widthOnScreen += scrollPane.getVerticalScroll().getWidthOnScreen();
                }
            }
            if (strategy == Strategy.UNDER_OR_ABOVE_ON_LEFT) {
                if (normal) {
                    w.setLocationAnchor(Anchor.TopLeft);
                    w.setLocationRefAnchor(Anchor.BotLeft);
                } else {
                    w.setLocationAnchor(Anchor.BotLeft);
                    w.setLocationRefAnchor(Anchor.TopLeft);
                }
                // Fit x-offset in vp
                int xOffMin = -MathFunc.max(refXOnScreen, 0);
                int xMaxDiff = vp.width - (refXOnScreen + widthOnScreen);
                xLoc = MathFunc.clamp(xMaxDiff, xOffMin, 0);
            } else if (strategy == Strategy.UNDER_OR_ABOVE_ON_RIGHT) {
                if (normal) {
                    w.setLocationAnchor(Anchor.TopRight);
                    w.setLocationRefAnchor(Anchor.BotRight);
                } else {
                    w.setLocationAnchor(Anchor.BotRight);
                    w.setLocationRefAnchor(Anchor.TopRight);
                }
                // Fit x-offset in vp
                xLoc = MathFunc.clamp(-(refXOnScreen + refWidthOnScreen - widthOnScreen), 0, MathFunc.max(vp.width - (refXOnScreen + widthOnScreen), 0));
            }

            // Never move y-position, it always starts at bottom or top of ref
            yLoc = 0;
        } else {
            boolean alignLeft;
            int xMin = refXOnScreen - widthOnScreen;
            int xMax = refXOnScreen + refWidthOnScreen + widthOnScreen;
            int xMaxDiff = vp.width - xMax;
            // Goes to the left side only if the right side overflows and the left side overflows
            // less.
            alignLeft = xMaxDiff < 0 && xMin > xMaxDiff;
            boolean alignBottom;
            alignBottom = yMin < 0 && yMaxDiff > yMin;

            if (scrollPane != null) {
                // Make sure the popup fits on the screen horizontally
                if (alignLeft ? widthOnScreen > refXOnScreen : xMax > vp.width) {
                    // Need to take into account the horizontal scroll-bar
                    heightOnScreen += scrollPane.getHorizontalScroll().getHeightOnScreen();
                }
            }

            if (alignBottom) {
                if (alignLeft) {
                    w.setLocationAnchor(Anchor.BotRight);
                    w.setLocationRefAnchor(Anchor.BotLeft);
                } else {
                    w.setLocationAnchor(Anchor.BotLeft);
                    w.setLocationRefAnchor(Anchor.BotRight);
                }
                // Fit y-offset in vp
                int yOffMin = -MathFunc.max(refYOnScreen, 0);
                int yMaxDiff0 = vpHeight - (refYOnScreen + heightOnScreen);
                yLoc = MathFunc.clamp(yMaxDiff0, yOffMin, 0);
            } else {
                if (alignLeft) {
                    w.setLocationAnchor(Anchor.TopRight);
                    w.setLocationRefAnchor(Anchor.TopLeft);
                } else {
                    w.setLocationAnchor(Anchor.TopLeft);
                    w.setLocationRefAnchor(Anchor.TopRight);
                }
                // Fit y-offset in vp
                int refTop = refYOnScreen + refHeightOnScreen;
                int yOffMax = MathFunc.max(vpHeight - refTop, 0);
                yLoc = MathFunc.clamp(-(refTop - heightOnScreen), 0, yOffMax);
            }

            // Never move x-position, it always is the same as the ref
            xLoc = 0;
        }
        // Location is an offset from the reference point chosen by the anchors set above.
        w.setLocation(xLoc, yLoc);

        // Set new maxWidth
        Anchor anchor = w.getLocationAnchor();
        // Without an anchor the size limit is computed as for BotLeft.
        if (anchor == null) anchor = Anchor.BotLeft;
        vp = ui.getCurrentViewport();
        Viewport wVp = w.getViewport();
        int maxSizeX;
        if (anchor.isLeftAlign()) maxSizeX = vp.width - wVp.x;
        else if (anchor.isRightAlign()) maxSizeX = wVp.x + wVp.width;
        else { // Centered
            int dist = wVp.x + wVp.width / 2;
            // A centered widget may grow equally both ways, so twice the shorter distance from its
            // center to a viewport edge is the limit.
            maxSizeX = MathFunc.min(dist, vp.width - dist) * 2;
        }
        int maxSizeY;
        if (anchor.isBotAlign()) maxSizeY = vp.height - wVp.y;
        else if (anchor.isTopAlign()) maxSizeY = wVp.y + wVp.height;
        else { // Centered
            int dist = wVp.y + wVp.height / 2;
            maxSizeY = MathFunc.min(dist, vp.height - dist) * 2;
        }
        w.setMaxSize(maxSizeX, maxSizeY);
    }

    /**
     * Set w's (x, y) location relative to ui's viewport.
     * For a description of how the position works, see popAtPoint(Widget, int, int, Anchor,
     * Insets, Viewport).
     */
    public final void popAtPoint(Widget w, int x, int y, Anchor from, Insets margin) {
        popAtPoint(w, x, y, from, margin, ui.getCurrentViewport());
    }
}
