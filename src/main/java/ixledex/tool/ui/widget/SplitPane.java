/*
 * SplitPane stacks content widgets in a LinearLayout and puts a draggable Separator button between
 * each pair, so content sits at even child indices and separators at odd ones. add resets the new
 * widget's weights, scales the existing ones and inserts the separator before the widget. Each
 * update rebuilds every separator's cached neighbours and visibility before the base panel
 * updates. Dragging turns mouse movement into a 0..1 split fraction, and syncPosition rewrites the
 * two neighbours' layout weights from it. Cursor changes happen only after init has supplied a
 * tool.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.service.CursorService;
import ixledex.tool.plugin.ui.ThemeTool;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

public class SplitPane extends Panel {

    /**
     * Stays null until init is called; both cursor helpers return early while it is null.
     */
    private PluginTool tool;

    /**
     * Constructs a split pane with a vertical layout.
     */
    public SplitPane() {
        setLayout(new LinearLayout(Orientation.verticalDown));
    }

    public final void init(PluginTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(UI ui, long deltaMillis) {
        // A hidden pane skips both the separator refresh and the base update.
        if (!isVisibleHerited()) {
            return;
        }

        int numWidgets = getNumWidgets();
        // add inserts a separator before every widget after the first, so odd indices always hold
        // separators and the cast relies on that layout.
        for (int i = 1; i < numWidgets; i += 2) {
            SplitPane.Separator s = (SplitPane.Separator) getWidget(i);
            // syncCache computes vis, so it must run before vis is applied.
            s.syncCache();
            s.setVisible(s.vis);
        }

        super.update(ui, deltaMillis);
    }

    private Orientation getOrientation() {
        return ((LinearLayout) getLayout()).getOrientation();
    }

    public final void setOrientation(Orientation orientation) {
        ((LinearLayout) getLayout()).setOrientation(orientation);
    }

    @Override
    public final boolean add(Widget w) {
        int numWidgets = getNumWidgets();
        // Used only to decide whether a separator must come before the new widget.
        Widget lastWidget = numWidgets > 0 ? getWidget(numWidgets - 1) : null;

        Constraint c = w.getConstraint();
        // A new widget starts at weight 1 on each axis it fills and 0 otherwise.
        c.weightX = c.fillWidth ? 1f : 0f;
        c.weightY = c.fillHeight ? 1f : 0f;

        // Runs before the new widget is in the list, so only the existing content widgets are
        // scaled down.
        adjustWeights();

        SplitPane.Separator separator = null;
        if (lastWidget != null) {
            // With children w0, sep, w1 (three), idx is 1, and that separator lands at child index
            // 3, between w1 and the new widget; separator k always sits at 2k+1.
            int idx = numWidgets / 2;// need index in separators only
            separator = new SplitPane.Separator(idx);
            super.add(separator);
        }

        boolean r = super.add(w);

        if (separator != null) {
            // The new widget is now in the list, so syncCache can find both neighbours;
            // syncPosition then splits their free weight at the default 0.5.
            separator.syncCache();
            separator.syncPosition(separator.position);
        }

        return r;
    }

    /**
     * Re-adjusts the weight of all components according to the number of widgets.
     */
    private void adjustWeights() {
        int n = getNumWidgets();
        // Counts content widgets only: five children (three widgets, two separators) give n = 3.
        n = (n + 1) / 2;// only regard main components (not separators)
        if (n == 0) {
            return;
        }

        boolean vertical = getOrientation().isVertical();
        // With n = 2 the factor is 2/3, so two weights of 1 become about 0.667 each, and the
        // incoming widget keeps 1.
        float factor = n / (float) (n + 1);
        int numWidgets = getNumWidgets();
        for (int i = 0; i < numWidgets; i += 2) {
            Widget w = getWidget(i);
            if (w != null) {
                Constraint c = w.getConstraint();

                if (vertical) {
                    c.weightY *= factor;
                } else {
                    c.weightX *= factor;
                }
            }
        }
    }

    /**
     * Starts from separator index vIndex at child 2*vIndex+1 and steps by two, so only content
     * widgets are checked. It returns the nearest visible one, skipping widgets that do not fill
     * along the layout axis when preferFill is set, and returns null if none is found.
     */
    private Constraint getWidgetConstraint(int vIndex, boolean next, boolean preferFill) {
        boolean vertical = getOrientation().isVertical();
        int numWidgets = getNumWidgets();
        int iStart = vIndex * 2 + 1;
        if (next) {
            // search forwards
            for (int i = iStart + 1; i < numWidgets; i += 2) {
                Widget w = getWidget(i);
                if (w != null && w.isVisible()) {
                    final Constraint c = w.getConstraint();
                    if (preferFill) {
                        if (vertical && !c.fillHeight) {
                            continue;
                        }
                        if (!vertical && !c.fillWidth) {
                            continue;
                        }
                    }
                    return c;
                }
            }
        } else {
            // search backwards
            for (int i = iStart - 1; i >= 0; i -= 2) {
                Widget w = getWidget(i);
                if (w != null && w.isVisible()) {
                    final Constraint c = w.getConstraint();
                    if (preferFill) {
                        if (vertical && !c.fillHeight) {
                            continue;
                        }
                        if (!vertical && !c.fillWidth) {
                            continue;
                        }
                    }
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Derives each separator's position from the current weights of its nearest filling
     * neighbours. For example, weights 0.3 and 0.1 give 0.3 / 0.4 = 0.75.
     */
    public final void syncSeparators() {
        boolean vertical = getOrientation().isVertical();
        int numWidgets = getNumWidgets();
        for (int i = 1; i < numWidgets; i += 2) {
            SplitPane.Separator s = (SplitPane.Separator) getWidget(i);
            Constraint first = getWidgetConstraint(s.index, false, true);
            Constraint second = getWidgetConstraint(s.index, true, true);
            if (first != null && second != null) {
                if (vertical) {
                    float weightSum = first.weightY + second.weightY;
                    s.position = MathFunc.clamp(first.weightY / weightSum, 0f, 1f);
                } else {
                    float weightSum = first.weightX + second.weightX;
                    s.position = MathFunc.clamp(first.weightX / weightSum, 0f, 1f);
                }
            } else if (first != null) {
                s.position = 1f;
            } else if (second != null) {
                s.position = 0f;
            } else {
                s.position = 0.5f;
            }
        }
    }

    /**
     * Acts as its own mouse and motion listener. syncCache fills the cached neighbour constraints,
     * orientation and flags that dragging and syncPosition read.
     */
    private class Separator extends Button implements MouseListener, MouseMotionListener {

        Constraint firstConstraint;
        Constraint secondConstraint;
        /**
         * True when a neighbour is missing or does not fill along the axis; the separator then
         * cannot move the split.
         */
        boolean notResizable;
        boolean vertical;
        boolean vis;
        /**
         * Holds the press point and is reset after each applied step, so drag deltas are measured
         * from the last applied point.
         */
        private final Point dragStart = new Point();
        boolean dragging = false;
        private final int index;
        /**
         * Share of the pair's free weight given to the first neighbour, kept within 0..1.
         */
        private float position;

        Separator(int index) {
            this.index = index;
            this.position = 0.5f;

            // Five units scaled by UI.scale, so the bar's thickness follows the UI scale.
            int v = UI.scale(5);
            setSize(v, v);
            setStyle(null);
            setInsets(0, 0, 0, 0);
            setBackgroundColor(ThemeTool.SPLIT_BACK);
            setBackgroundOverColor(ThemeTool.SPLIT_FOCUS);
            getConstraint().fillWidth = true;
            getConstraint().fillHeight = true;

            addMouseListener(this);
            addMouseMotionListener(this);
        }

        final void syncCache() {
            this.vertical = getOrientation().isVertical();
            this.firstConstraint = getWidgetConstraint(index, false, true);
            this.secondConstraint = getWidgetConstraint(index, true, true);
            notResizable = firstConstraint == null || (vertical && !firstConstraint.fillHeight) || (!vertical && !firstConstraint.fillWidth)
                    || secondConstraint == null || (vertical && !secondConstraint.fillHeight) || (!vertical && !secondConstraint.fillWidth);

            Widget widgetBefore = getWidget(index * 2);
            Widget widgetAfter = getWidget((index + 1) * 2);
            // This first value is folded into the next line, which needs both immediate neighbours
            // visible and the pair resizable.
            vis = notResizable;
            vis = widgetBefore != null && widgetBefore.isVisible() && widgetAfter != null && widgetAfter.isVisible() && !vis;
            if (vis) {
                final Constraint ccBefore = widgetBefore.getConstraint();
                final Constraint ccAfter = widgetAfter.getConstraint();
                // Also needs at least one immediate neighbour to fill along the axis.
                vis &= (vertical && ccBefore.fillHeight) || (!vertical && ccBefore.fillWidth) || (vertical && ccAfter.fillHeight) || (!vertical && ccAfter.fillWidth);
            }
        }

        @Override
        public boolean mouseClicked(MouseEvent event) {
            return false;
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            setCursor();
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // Leaving the bar ends any drag, so later motion will not resize until the button is
            // pressed again.
            dragging = false;

            if (tool != null) {
                setCursor(null);
            }
        }

        @Override
        public boolean mousePressed(MouseEvent event) {
            // Only button 1 starts a drag; the event is consumed in that case.
            if (event.getButton() == 1) {
                dragStart.set(event.getX(), event.getY());
                dragging = true;
                setCursor();
                return true;
            }

            return false;
        }

        @Override
        public boolean mouseReleased(MouseEvent event) {
            if (dragging) {
                dragging = false;
                return true;
            }

            return false;
        }

        @Override
        public boolean mouseMoved(MouseEvent event) {
            setCursor();
            return false;
        }

        @Override
        public boolean mouseDragged(MouseEvent event) {
            if (dragging) {
                int d;
                if (vertical) {
                    d = event.getY() - dragStart.y;
                } else {
                    d = event.getX() - dragStart.x;
                }

                if (d == 0) {
                    return false;
                }

                SplitPane pane = SplitPane.this;
                Orientation orientation = pane.getOrientation();

                int negative = orientation == Orientation.verticalDown || orientation == Orientation.horizontalLeft ? -1 : 1;
                // The free pixels are the pane's screen size minus its minimum layout size, scaled
                // by the free weight. With a free weight of 1, a 400-pixel pane and a 100-pixel
                // minimum, freeSpace is 300, so a 30-pixel drag moves the position by 0.1.
                float freeWeight = getFreeWeight();
                float freeSpace;
                if (vertical) {
                    freeSpace = freeWeight * (pane.getHeightOnScreen() - pane.getMinHeightLayout());
                } else {
                    freeSpace = freeWeight * (pane.getWidthOnScreen() - pane.getMinWidthLayout());
                }
                // sign depends on the orientation, converting from screen coordinates to pane coordinates
                float position = MathFunc.clamp(this.position + negative * (d) / freeSpace, 0f, 1f);
                if (position != this.position) {
                    // dragStart moves only when weights were applied; on a non-resizable pair the
                    // delta keeps growing from the press point.
                    if (syncPosition(position)) {
                        dragStart.set(event.getX(), event.getY());
                    }
                }
                return true;
            }

            return false;
        }

        /**
         * Starts at 1 and subtracts the axis weights of all visible content widgets other than the
         * two neighbours, leaving the share the pair may split. A third widget with weight 0.3
         * leaves 0.7.
         */
        private float getFreeWeight() {
            float freeWeight = 1f;

            SplitPane pane = SplitPane.this;
            int numWidgets = pane.getNumWidgets();
            for (int i = 0; i < numWidgets; i += 2) {// widget index only, main components
                Widget w = pane.getWidget(i);
                if (w != null && w.isVisible()) {
                    Constraint c = w.getConstraint();
                    if (c != firstConstraint && c != secondConstraint) {
                        freeWeight -= vertical ? c.weightY : c.weightX;
                    }
                }
            }
            return freeWeight;
        }

        final boolean syncPosition(float position) {
            final SplitPane pane = SplitPane.this;
            // A non-resizable pair keeps its position; each neighbour gets 1 on the cross axis and
            // 1 or 0 on the main axis according to its fill flag.
            if (notResizable) {
                if (firstConstraint != null) {
                    if (vertical) {
                        firstConstraint.weightX = 1f;
                        firstConstraint.weightY = firstConstraint.fillHeight ? 1f : 0f;
                    } else {
                        firstConstraint.weightX = firstConstraint.fillWidth ? 1f : 0f;
                        firstConstraint.weightY = 1f;
                    }
                }
                if (secondConstraint != null) {
                    if (vertical) {
                        secondConstraint.weightX = 1f;
                        secondConstraint.weightY = secondConstraint.fillHeight ? 1f : 0f;
                    } else {
                        secondConstraint.weightX = secondConstraint.fillWidth ? 1f : 0f;
                        secondConstraint.weightY = 1f;
                    }
                }
            } else {
                this.position = position;
                float freeWeight = getFreeWeight();
                if (vertical) {
                    firstConstraint.weightX = 1f;
                    secondConstraint.weightX = 1f;

                    // Position 0.25 with a free weight of 0.8 gives the first neighbour 0.2 and
                    // the second 0.6.
                    firstConstraint.weightY = this.position * freeWeight;
                    secondConstraint.weightY = (1f - this.position) * freeWeight;
                } else {
                    firstConstraint.weightX = this.position * freeWeight;
                    secondConstraint.weightX = (1f - this.position) * freeWeight;

                    firstConstraint.weightY = 1f;
                    secondConstraint.weightY = 1f;
                }
            }

            // Sent in both branches so the layout picks up the new weights.
            pane.dispatchNotifyEvent(Widget.NotifyEvent.resizeSync);

            // Tells mouseDragged whether the drag step took effect.
            return !notResizable;
        }

        private void setCursor() {
            // Reads the orientation live rather than the cached vertical flag, which matters for
            // hovering before the first syncCache.
            setCursor(getOrientation().isVertical()
                    ? CursorService.CursorId.S_RESIZE_CURSOR
                    : CursorService.CursorId.E_RESIZE_CURSOR);
        }

        private void setCursor(CursorService.CursorId cursorId) {
            if (tool == null) {
                return;
            }
            CursorService cursorService = tool.getCursorService();
            // A null id restores the default cursor.
            if (cursorId != null) {
                cursorService.setCursor(cursorId);
            } else {
                cursorService.unsetCursor();
            }
        }
    }
}
