/*
 * Wraps one contents widget in a clipping container with a horizontal and a vertical ScrollBar
 * laid out on a grid, and on each update sizes, positions and scrolls the contents. The dirty
 * flag, set by the constructor and by enabling or disabling a bar, makes update recompute the
 * container's minimum size, fill the contents to the viewport and decide which bars to show.
 * Between those passes update feeds the bars their ranges, sets their direction from the contents'
 * anchor and moves the contents by the scroll percent. ensureRangeVisible only records a range
 * that the next update scrolls into view.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.ILayout;

public class ScrollPane extends Panel {
	public ScrollPane() {
		container.getConstraint().gridX = 0;
		container.getConstraint().gridY = 0;
		container.getConstraint().fillWidth = true;
		container.getConstraint().fillHeight = true;
		container.getConstraint().weightX = 1;
		container.getConstraint().weightY = 1;

		horizontalScroll = new ScrollBar();
		horizontalScroll.setOrientation(Orientation.horizontal);
		horizontalScroll.setInsets(0, 0, 0, 0);
		horizontalScroll.getConstraint().gridX = 0;
		horizontalScroll.getConstraint().gridY = -1;
		horizontalScroll.getConstraint().fillWidth = true;
		horizontalScroll.getConstraint().fillHeight = true;
		horizontalScroll.getConstraint().weightX = 1;

		verticalScroll = new ScrollBar();
		verticalScroll.setOrientation(Orientation.vertical);
		verticalScroll.setInsets(0, 0, 0, 0);
		verticalScroll.getConstraint().gridX = 1;
		verticalScroll.getConstraint().gridY = 0;
		verticalScroll.getConstraint().fillWidth = true;
		verticalScroll.getConstraint().fillHeight = true;
		verticalScroll.getConstraint().weightY = 1;

		setInsets(0, 0, 0, 0);

		// The superclass methods are called directly because this class's setLayout throws and its
		// add replaces the contents instead of adding a child.
		super.setLayout(new GridLayout());
		super.add(container);
		super.add(verticalScroll);
		super.add(horizontalScroll);
		setContents(null);
		// Makes the first update compute sizes and bar visibility.
		dirty = true;
	}

	/**
	 * Pushes a minimum size to the container, notifying it with minSync only when that size
	 * changes. A bar's thickness is re-read only while it is visible and attached, is kept from
	 * before while enabled but hidden, and is zero when disabled. Example: with cached thicknesses
	 * 12 and 10, contents 200 by 5 on screen and the horizontal bar enabled but hidden, the
	 * minimum becomes 12 by 5.
	 */
	private final void updateContainerSize(final UI ui) {
		final boolean vScrollE = isVerticalScrollEnabled();
		final boolean hScrollE = isHorizontalScrollEnabled();
		final boolean vScrollV = isVerticalScrollVisible() && contains(verticalScroll);
		final boolean hScrollV = isHorizontalScrollVisible() && contains(horizontalScroll);
		if (!hScrollE) horizontalScrollHeight = 0;
		else if (hScrollV) horizontalScrollHeight = horizontalScroll.getMinHeightWidget();
		if (!vScrollE) verticalScrollWidth = 0;
		else if (vScrollV) verticalScrollWidth = verticalScroll.getMinWidthWidget();

		int minWidth = 0;
		int minHeight = 0;
		if (contents != null) {
			final int contentMinWidth = contents.getWidthOnScreen();
			final int contentMinHeight = contents.getHeightOnScreen();

			minWidth = verticalScrollWidth;
			minHeight = horizontalScrollHeight;

			if (hScrollE && !hScrollV) {
				minWidth = MathFunc.min(minWidth, contentMinWidth);
				minHeight = MathFunc.min(minHeight, contentMinHeight);
			}
			if (vScrollE && !vScrollV) {
				minWidth = MathFunc.min(minWidth, contentMinWidth);
				minHeight = MathFunc.min(minHeight, contentMinHeight);
			}
			final Constraint constraint = contents.getConstraint();
			// Where an axis cannot scroll and the contents fill it, the minimum grows to the
			// contents' layout minimum.
			if (!isHorizontalScrollEnabled() && constraint.fillWidth) minWidth = MathFunc.max(contents.getMinWidthLayout(), minWidth);
			if (!isVerticalScrollEnabled() && constraint.fillHeight) minHeight = MathFunc.max(contents.getMinHeightLayout(), minHeight);
		}
		if (minWidth != containerMinW || minHeight != containerMinH) {
			containerMinW = minWidth;
			containerMinH = minHeight;
			container.notifyEvent(ui, NotifyEvent.minSync);
		}
	}

	@Override
	public boolean add(final Widget widget) {
		setContents(widget);
		return true;
	}

	/**
	 * Only records the vertical range; the next update scrolls to it and resets the start to -1.
	 */
	protected final void ensureRangeVisible(final int start, final int end) {
		ensureRangeFrom = start;
		ensureRangeTo = end;
	}

	/**
	 * Scrolls each bar by the least amount that brings the widget into the bounds, whose size
	 * comes from the bars' visible portions and whose origin comes from the container viewport.
	 * Example: bounds from x 0 with width 100 and a widget spanning 150 to 180 give dL -150 and dR
	 * 80, so the value rises by 80; a widget starting at -20 gives dL 20 and the value falls by
	 * 20.
	 */
	public final void ensureVisible(final Widget widget) {
		if (contents == null || widget == null) return;
		final Viewport containerViewport = container.getViewportInternal();
		final int boundW = horizontalScroll.getVisiblePortion();
		final int boundH = verticalScroll.getVisiblePortion();

		final int boundX = containerViewport.x;
		final int boundY = containerViewport.y;
		final int boundB = boundY + boundH;

		final Viewport widgeViewport = widget.getViewport();
		final int widgetL = widgeViewport.x;
		final int widgetR = widgeViewport.x + widgeViewport.width;
		final int widgetT = widgeViewport.y;
		final int widgetB = widgeViewport.y + widgeViewport.height;

		final int dL = boundX - widgetL;
		// Capping by -dL stops a widget wider than the bounds from being scrolled past its left
		// edge.
		final int dR = MathFunc.min(widgetR - (boundX + boundW), -dL);

		// Reversed orientations run the value the other way, so the sign flips the adjustment.
		final int sH = horizontalScroll.getOrientation() == Orientation.horizontalLeft ? -1 : 1;
		if (dL > 0) horizontalScroll.setValue(horizontalScroll.getValue() - sH * dL);
		else if (dR > 0) horizontalScroll.setValue(horizontalScroll.getValue() + sH * dR);

		final int dT = boundY - widgetT;
		final int dB = MathFunc.min(widgetB - boundB, -dT);
		final int sV = verticalScroll.getOrientation() == Orientation.verticalDown ? -1 : 1;
		if (dT > 0) verticalScroll.setValue(verticalScroll.getValue() - sV * dT);
		else if (dB > 0) verticalScroll.setValue(verticalScroll.getValue() + sV * dB);
	}

	protected final ScrollPaneContainer getContainter() {
		return container;
	}

	public Widget getContents() {
		return contents;
	}

	public int getContentsRequestHeight() {
		return container.requestedHeight;
	}

	public ScrollBar getHorizontalScroll() {
		return horizontalScroll;
	}

	public final float getHorizontalScrollPercent() {
		return horizontalScroll.getPercent();
	}

	public final float getHorizontalScrollStep() {
		return horizontalScroll.getStep();
	}

	public ScrollBar getVerticalScroll() {
		return verticalScroll;
	}

	public final float getVerticalScrollPercent() {
		return verticalScroll.getPercent();
	}

	public final float getVerticalScrollStep() {
		return verticalScroll.getStep();
	}

	public final Viewport getViewportVisible() {
		return container.getViewportInternal();
	}

	/**
	 * Removing the bar from the pane makes the contains checks in sizing and packing treat it as
	 * absent.
	 */
	public final void hideHorizontalScroll() {
		remove(horizontalScroll);
	}

	public final void hideVerticalScroll() {
		remove(verticalScroll);
	}

	public final boolean isHorizontalScrollEnabled() {
		return horizontalScroll.isEnabled();
	}

	public final boolean isHorizontalScrollVisible() {
		return horizontalScroll.isVisible();
	}

	public final boolean isVerticalScrollEnabled() {
		return verticalScroll.isEnabled();
	}

	public final boolean isVerticalScrollVisible() {
		return verticalScroll.isVisible();
	}

	@Override
	protected boolean onKeyPressed(final UI ui, final KeyEvent event) {
		boolean result = super.onKeyPressed(ui, event);
		// While a bar has focus only the normal handling applies; otherwise the matching bar gets
		// the key only if it renders and is enabled, and its result is or'ed in.
		if (horizontalScroll.hasFocus() || verticalScroll.hasFocus()) return result;
		ScrollBar scroll = null;
		switch (event.getKeyCode()) {
			// keys forwarded to the vertical scroll bar
			case 33:
			case 34:
			case 38:
			case 40:
				scroll = verticalScroll.isRenderingAndEnabled() ? verticalScroll : null;
				break;
			// keys forwarded to the horizontal scroll bar
			case 37:
			case 39:
				scroll = horizontalScroll.isRenderingAndEnabled() ? horizontalScroll : null;
				break;
		}
		if (scroll != null) result |= scroll.onKeyPressed(ui, event);
		return result;
	}

	/** Hook for subclasses; does nothing by default. */
	protected void onViewportVisibleChanged() {
	}

	/**
	 * Old contents leave the container before the new ones, which may be null, are added.
	 */
	public final void setContents(final Widget widget) {
		if (contents != null) container.remove(contents);
		contents = widget;
		if (contents != null) container.add(contents);
	}

	public final void setHorizontalScrollEnabled(final boolean visible) {
		if (horizontalScroll.isEnabled() != visible) {
			horizontalScroll.setEnabled(visible);
			dirty = true;
		}
	}

	public final void setHorizontalScrollPercent(final float percent) {
		horizontalScroll.setPercent(percent);
	}

	public final void setHorizontalScrollStep(final int step) {
		horizontalScroll.setStep(step);
	}

	@Override
	public void setLayout(final ILayout layout) {
		// The grid layout set in the constructor places the container and both bars, so replacing
		// it is refused.
		throw new IllegalStateException();
	}

	public final void setVerticalScrollEnabled(final boolean visible) {
		if (verticalScroll.isEnabled() != visible) {
			verticalScroll.setEnabled(visible);
			dirty = true;
		}
	}

	public final void setVerticalScrollPercent(final float percent) {
		verticalScroll.setPercent(percent);
	}

	public final void setVerticalScrollStep(final int step) {
		verticalScroll.setStep(step);
	}

	@Override
	public void update(final UI ui, final long delta) {
		if (!isVisibleHerited()) return;
		// Runs before super.update so that update works with the container's new minimum.
		if (dirty) updateContainerSize(ui);
		super.update(ui, delta);

		if (contents != null) {
			final Constraint constraint = contents.getConstraint();
			int width = -1;
			// Packs an axis when the contents fill it and it cannot scroll or auto-pack is on: the
			// contents' minimum plus the attached visible bar's thickness and the border, capped
			// by a positive maximum; an unpacked axis stays -1.
			if (constraint.fillWidth && (!isHorizontalScrollEnabled() || isAutoPackWidth())) {
				width = contents.getMinWidthWidget();
				if (isVerticalScrollVisible() && contains(verticalScroll)) width += verticalScroll.getWidthOnScreen();
				width += getViewportBorderWidth();
				final int max = getMaxWidth();
				if (max > 0 && max < width) width = max;
			}
			int height = -1;
			if (constraint.fillHeight && (!isVerticalScrollEnabled() || isAutoPackHeight())) {
				height = contents.getMinHeightWidget();
				if (isHorizontalScrollVisible() && contains(horizontalScroll)) height += horizontalScroll.getHeightOnScreen();
				height += getViewportBorderHeight();
				final int max = getMaxHeight();
				if (max > 0 && max < height) height = max;
			}
			setSize(width, height);

			final Viewport containerViewport = container.getViewportInternal();
			final Viewport contentsViewport = contents.getViewport();

			// A visible bar scrolls over the contents' size with the container's visible size as
			// its portion.
			if (horizontalScroll.isVisibleHerited()) {
				horizontalScroll.setMaxValue(contentsViewport.width);
				horizontalScroll.setVisiblePortion(containerViewport.width);
			}
			if (verticalScroll.isVisibleHerited()) {
				verticalScroll.setMaxValue(contentsViewport.height);
				verticalScroll.setVisiblePortion(containerViewport.height);
			}

			final Anchor anchor = contents.getLocationAnchor();
			final boolean setHorizontalOrientation = anchor.isRightAlign();
			final boolean setVerticalOrientation = anchor.isTopAlign();

			horizontalScroll.setOrientation(setHorizontalOrientation ? Orientation.horizontalLeft : Orientation.horizontal);
			verticalScroll.setOrientation(setVerticalOrientation ? Orientation.verticalDown : Orientation.vertical);

			final Viewport visibleViewport = this.container.getViewportInternal();
			final Viewport scrolledViewport = this.contents.getViewport();

			final boolean hScrollV = isHorizontalScrollVisible();
			final boolean vScrollV = isVerticalScrollVisible();

			// mpH and mpV set each axis's direction and hoff and voff shift centred axes by half
			// the overflow; the defaults apply to any anchor not listed.
			float mpH = 1;
			float hoff = 0;
			final float s1 = 1;
			final float s2 = -1;
			float mpV = s1;
			float voff = 0;
			switch (anchor) {
				case TopLeft:
					mpH = s1;
					mpV = s2;
					hoff = 0;
					voff = 0;
					break;
				case Left:
					mpH = s1;
					mpV = s1;
					hoff = 0;
					voff = 0.5f;
					break;
				case BotLeft:
					mpH = s1;
					mpV = s1;
					hoff = 0;
					voff = 0;
					break;
				case TopCenter:
					mpH = s1;
					mpV = s2;
					hoff = 0.5f;
					voff = 0;
					break;
				case Center:
					mpH = s1;
					mpV = s1;
					hoff = 0.5f;
					voff = 0.5f;
					break;
				case BotCenter:
					mpH = s1;
					mpV = s1;
					hoff = 0.5f;
					voff = 0;
					break;
				case TopRight:
					mpH = s2;
					mpV = s2;
					hoff = 0f;
					voff = 0;
					break;
				case Right:
					mpH = s2;
					mpV = s1;
					hoff = 0f;
					voff = 0.5f;
					break;
				case BotRight:
					mpH = s2;
					mpV = s1;
					hoff = 0f;
					voff = 0;
					break;
			}
			// The offset is percent times direction minus shift, times visible size less contents
			// size, or zero while the bar is hidden. Example: visible width 100 and contents 300
			// with a Left anchor at percent 0.25 give 0.25 times -200, so x is -50; a centred axis
			// at percent 0 gives -0.5 times -200, so 100.
			final int x = hScrollV ? (int) ((horizontalScroll.getPercent() * mpH - hoff) * (visibleViewport.width - scrolledViewport.width)) : 0;
			final int y = vScrollV ? (int) ((verticalScroll.getPercent() * mpV - voff) * (visibleViewport.height - scrolledViewport.height)) : 0;

			// The location is set and discardState dispatched only when the offset changed.
			if (this.contents.getLocationX() != x || this.contents.getLocationY() != y) {
				this.contents.setLocation(x, y);
				this.contents.dispatchNotifyEvent(NotifyEvent.discardState);
			}

			final Widget contents = getContents();
			if (contents instanceof IScrollable) {
				final IScrollable scrolled = (IScrollable) contents;
				// Each step from scrollable contents goes to the bar of the same axis; zero or
				// negative steps keep the bar's current step.
				final int hStep = scrolled.getStepForVerticalScrolling();
				final int vStep = scrolled.getStepForHorizontalScrolling();
				if (hStep > 0) setVerticalScrollStep(hStep);
				if (vStep > 0) setHorizontalScrollStep(vStep);
			}
		}
		if (dirty) {
			dirty = false;
			// Recomputed after the layout pass; filling contents are then grown to at least the
			// visible viewport.
			updateContainerSize(ui);
			if (contents != null) {
				final Constraint constraint = contents.getConstraint();
				final boolean hFill = constraint.fillWidth;
				final boolean vFill = constraint.fillHeight;
				if (hFill || vFill) {
					final Viewport viewport = container.getViewportInternal();
					final int cMinWidth = contents.getMinWidth();
					final int cMinHeight = contents.getMinHeight();
					final int setWidth = hFill ? MathFunc.max(viewport.width, cMinWidth) : -1;
					final int setHeight = vFill ? MathFunc.max(viewport.height, cMinHeight) : -1;
					contents.setSize(setWidth, setHeight);
				}
			}
			boolean showHScroll = false;
			boolean showVScroll = false;
			int contentWidth = 0;
			int contentHeight = 0;
			if (contents != null) {
				final Constraint cC = contents.getConstraint();
				contentWidth = cC.fillWidth ? contents.getMinWidthWidget() : contents.getWidthOnScreen();
				contentHeight = cC.fillHeight ? contents.getMinHeightWidget() : contents.getHeightOnScreen();
				final int boundW = MathFunc.max(getWidthOnScreen(), getMaxWidth());
				int boundH = MathFunc.max(getHeightOnScreen(), getMaxHeight());
				// A positive requested height caps the vertical bound at that height plus the
				// horizontal bar's thickness.
				if (getContentsRequestHeight() > 0) boundH = MathFunc.min(boundH, getContentsRequestHeight() + horizontalScrollHeight);
				showHScroll = isHorizontalScrollEnabled() && contentWidth > boundW;
				showVScroll = isVerticalScrollEnabled() && contentHeight > boundH;
				// A second check covers one bar crowding the other: when one axis shows a bar or
				// cannot scroll and the other shows none, the other is tested against a bound
				// shrunk by the first bar's thickness. Example: bounds 100 by 100, vertical bar
				// width 12, contents 95 by 150: the vertical bar shows, and 95 exceeds 88, so the
				// horizontal bar shows too.
				boolean newShowHScroll = showHScroll || !isHorizontalScrollEnabled();
				boolean newShowVScroll = showVScroll || !isVerticalScrollEnabled();
				if (!newShowHScroll && newShowVScroll) showHScroll = contentWidth > (isVerticalScrollEnabled() ? boundW - verticalScrollWidth : boundW);
				if (!newShowVScroll && newShowHScroll) showVScroll = contentHeight > (isHorizontalScrollEnabled() ? boundH - horizontalScrollHeight : boundH);
			}
			horizontalScroll.setVisible(showHScroll);
			verticalScroll.setVisible(showVScroll);
		}
		// A pending range is used once; if it lies outside the window from value to value plus
		// portion, the value moves by the end distance of smaller size. Example: value 100,
		// portion 50, range 160 to 170 give deltas 60 and 20, so the value becomes 120.
		if (ensureRangeFrom != -1) {
			final int from = ensureRangeFrom;
			final int to = ensureRangeTo;
			ensureRangeFrom = -1;
			ensureRangeTo = -1;
			final int min = (int) verticalScroll.getValue();
			final int max = min + verticalScroll.getVisiblePortion();
			if (from < min || to > max) {
				final int delta1 = from - min;
				final int delta2 = to - max;
				verticalScroll.setValue(min + (MathFunc.abs(delta1) < MathFunc.abs(delta2) ? delta1 : delta2));
			}
		}
	}

	private final ScrollPaneContainer container = new ScrollPaneContainer(this);
	/**
	 * Last measured thickness of the horizontal bar, kept while it is hidden and zero while it is
	 * disabled.
	 */
	private int                       horizontalScrollHeight;
	private final ScrollBar           horizontalScroll;
	private final ScrollBar           verticalScroll;
	private int                       verticalScrollWidth;
	private Widget                    contents;

	protected boolean dirty;
	/**
	 * Last minimum size pushed to the container, compared so repeated minSync notifications are
	 * skipped.
	 */
	protected int containerMinW;
	protected int containerMinH;

	/**
	 * -1 means no range is pending.
	 */
	protected int ensureRangeFrom = -1;
	protected int ensureRangeTo;
}
