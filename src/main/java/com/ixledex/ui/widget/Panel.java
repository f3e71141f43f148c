/*
 * Keeps its children in one synchronized list, and every walk over them uses a copied array, so
 * handlers may add or remove children meanwhile. Mouse events go from the last child to the first,
 * passing an EventState along so that upper children can block lower ones, and the panel's own
 * handling comes after its children; key, focus, search and notify events follow the same tree.
 * Adding or removing children queues a relayout and a minimum-size pass, which run on the next
 * update through resolveLayout and updateMinViewport. A subclass named with a layout file reads
 * that file in the constructor, unless createForFile marks it as being built by a file.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.EventState;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import collada.ReflectionBinder;

/**
 * A widget that holds other widgets. With a layout, the layout places and sizes the children;
 * without one, each child is free and placed by its own location, anchors and reference, measured
 * from this panel's inner viewport.
 * <p>
 * Children are drawn in the order they were added, so the last one is on top, and mouse events
 * go to the topmost child first. A child with an opaque background blocks the children beneath it
 * and, unless the panel catches its children's events, the panel itself.
 */
public class Panel extends Widget {

	/**
	 * Holds the drawing order, first to last; every change and every copy synchronizes on this
	 * list.
	 */
	private final Array<Widget> widgets = new Array<Widget>();
	private ILayout layout;
	/**
	 * When set, the panel's own handlers also see the mouse events that its children took, e.g. to
	 * drag a scroll pane by its contents or to click a check box by its label.
	 */
	private boolean catchChildEvents;
	/**
	 * When set, the pointer counts as over the panel only where no child blocks it; when cleared,
	 * anywhere inside the panel's bounds.
	 */
	private boolean accurateMouseOver = true;
	/**
	 * When set, what was queued for drawing before is flushed before this panel draws, so that it
	 * shows over earlier widgets even where the renderer would batch text and sprites apart.
	 */
	private boolean overlappingRendering;

	/**
	 * The class whose widget a layout file is creating on this thread: that widget's constructor
	 * leaves its children to the file.
	 */
	private static final ThreadLocal<Class<?>> CREATED_FOR_FILE = new ThreadLocal<Class<?>>();

	/**
	 * A panel whose class names a layout file (WidgetXml) is built from that file however it is
	 * made, with new or by reflection: its fields, layout and children are read into it and its
	 * BindAutoInit methods run, before the subclass's field initialisers and constructor body.
	 */
	public Panel() {
		super();
		final WidgetXml xml = getClass().getAnnotation(WidgetXml.class);
		if (xml == null) {
			return;
		}
		// createForFile set this class for the object now being made; clearing the mark at once
		// means that widgets of the same class which the file builds later still read their own
		// files.
		if (CREATED_FOR_FILE.get() == getClass()) {
			CREATED_FOR_FILE.remove();
			return;
		}
		// Uses the assets of the UI current on this thread, or, when UI.getIfCurrent returns null,
		// a new set from UI.createAssets.
		final UI ui = UI.getIfCurrent();
		try {
			// Runs inside Panel's constructor, so a subclass's field initialisers run afterwards
			// and overwrite any field the file set that has an initialiser.
			UiIO.load(new Stream(xml.value()), ui != null ? ui.getAssets() : UI.createAssets(), new ReflectionBinder(), this);
		} catch (IOException e) {
			// Wrapped unchecked, so an unreadable file fails the construction.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the widget of the type for a layout file that builds it, so that its constructor
	 * reads no file of its own.
	 */
	public static <W> W createForFile(Class<?> type, Supplier<W> create) {
		CREATED_FOR_FILE.set(type);
		try {
			return create.get();
		} finally {
			// Clears the mark even when the supplier throws or builds no panel of that type, so
			// the mark cannot reach a later construction on this thread.
			CREATED_FOR_FILE.remove();
		}
	}

	/**
	 * Adds the widget as the last (topmost) child, taking it from its former parent first.
	 *
	 * @return false for null
	 */
	public boolean add(Widget widget) {
		if (!addNoNotify(widget)) {
			return false;
		}
		onChildChanged();
		return true;
	}

	/**
	 * Adds the widget like add, but leaves the call of onChildChanged to the caller, so that many
	 * children can be added with one relayout.
	 */
	protected final boolean addNoNotify(Widget widget) {
		return insertNoNotify(widget, -1);
	}

	/**
	 * Adds the widget at the index among the children; an index out of range appends it.
	 */
	public boolean insert(Widget widget, int index) {
		if (!insertNoNotify(widget, index)) {
			return false;
		}
		onChildChanged();
		return true;
	}

	private final boolean insertNoNotify(Widget widget, int index) {
		// A panel cannot hold itself.
		if (widget == null || widget == this) {
			return false;
		}
		final Panel oldParent = widget.getParent();
		if (oldParent != null) {
			// Goes through the former parent's remove, which may be overridden and which notifies
			// that parent. When the former parent is this panel, the widget comes out first and
			// the index then counts the remaining children: with children A, B and C, inserting A
			// at 2 gives B, C, A.
			oldParent.remove(widget);
		}
		synchronized (widgets) {
			// A negative index, or one at or past the end, appends; addNoNotify passes -1.
			if (index >= 0 && index < widgets.size()) {
				widgets.add(index, widget);
			} else {
				widgets.add(widget);
			}
		}
		widget.setParent(this);
		return true;
	}

	public final int getNumWidgets() {
		return widgets.size();
	}

	/**
	 * @return the child at the index, or null when the index is out of range.
	 */
	@SuppressWarnings("unchecked")
	public final <W extends Widget> W getWidget(int index) {
		synchronized (widgets) {
			if (index < 0 || index >= widgets.size()) {
				return null;
			}
			// The cast is unchecked, so a child of a type other than the one the caller expects
			// fails only where the result is used as that type.
			return (W) widgets.get(index);
		}
	}

	/**
	 * @return false when the widget is not a child of this panel.
	 */
	public boolean remove(Widget widget) {
		if (widget == null) {
			return false;
		}
		final boolean removed;
		synchronized (widgets) {
			removed = widgets.remove(widget);
		}
		// Nothing is notified when the widget was not a child.
		if (removed) {
			widget.setParent(null);
			onChildChanged();
		}
		return removed;
	}

	/**
	 * Removes the child at the index.
	 *
	 * @return the removed child, or null when the index is out of range.
	 */
	public Widget remove(int index) {
		final Widget widget;
		synchronized (widgets) {
			if (index < 0 || index >= widgets.size()) {
				return null;
			}
			widget = widgets.remove(index);
		}
		widget.setParent(null);
		onChildChanged();
		return widget;
	}

	public void removeAll() {
		removeAll(true);
	}

	/**
	 * Removes every child; with notify false, the call of onChildChanged is left to the caller.
	 */
	protected final void removeAll(boolean notify) {
		final Object[] removed;
		synchronized (widgets) {
			// Copied and cleared in one locked step; the parents are reset outside the lock.
			removed = widgets.toArray();
			widgets.clear();
		}
		for (Object w : removed) {
			((Widget) w).setParent(null);
		}
		// An empty panel asks for no relayout.
		if (notify && removed.length > 0) {
			onChildChanged();
		}
	}

	/**
	 * Called when children were added or removed: the layout and the minimum size are computed
	 * again on the next update.
	 */
	protected void onChildChanged() {
		delayNotifyEvent(NotifyEvent.resizeSync);
		delayNotifyEvent(NotifyEvent.minSync);
	}

	public ILayout getLayout() {
		return layout;
	}

	/**
	 * Sets the layout, or null to make every child free; the children are laid out again on the
	 * next update.
	 */
	public void setLayout(ILayout layout) {
		this.layout = layout;
		onChildChanged();
	}

	/**
	 * Lets the layout place and size the children. Subclasses may set the children's constraints
	 * here before calling this method.
	 */
	protected void resolveLayout() {
		final ILayout layout = this.layout;
		if (layout != null) {
			layout.resolve(this);
		}
	}

	public final void setCatchChildEvents(boolean catchChildEvents) {
		this.catchChildEvents = catchChildEvents;
	}

	public final void setAccurateMouseOver(boolean accurateMouseOver) {
		this.accurateMouseOver = accurateMouseOver;
	}

	public final void setOverlappingRendering(boolean overlappingRendering) {
		this.overlappingRendering = overlappingRendering;
	}

	@Override
	protected boolean isOverlappingRendering() {
		return overlappingRendering;
	}

	/**
	 * A copy of the children, so that handlers may add or remove children while it is walked.
	 */
	private final Object[] children() {
		synchronized (widgets) {
			// Panels without children share one empty array instead of allocating a new one.
			return widgets.isEmpty() ? NO_CHILDREN : widgets.toArray();
		}
	}

	private static final Object[] NO_CHILDREN = new Object[0];

	@Override
	public EventState dispatchMouseMoved(UI ui, MouseEvent event, EventState state) {
		if (!isRenderingAndEnabled()) {
			return state;
		}
		final Object[] children = children();
		final int x = event.getX();
		final int y = event.getY();
		EventState childState = state;
		// Walks topmost first: each child receives the state merged from the children above it, so
		// once one child blocks, every child beneath gets BLOCKED.
		for (int i = children.length - 1; i >= 0; --i) {
			final Widget child = (Widget) children[i];
			childState = childState.or(child.dispatchMouseMoved(ui, event, childState));
			// An opaque child blocks what lies beneath it even when it did not take the event.
			if (child.isRenderingAndEnabled() && child.isOver(x, y) && child.resolveBlockEvents(x, y)) {
				childState = childState.or(EventState.BLOCKED);
			}
		}
		// With catchChildEvents set, or accurateMouseOver cleared, the panel gets the state its
		// caller passed in, unblocked by its children; otherwise it gets the merged state, so an
		// opaque child takes the hover from the panel.
		final EventState ownState = (catchChildEvents || !accurateMouseOver) ? state : childState;
		// Merged with the children's state, so a block by a child also reaches the caller.
		return childState.or(super.dispatchMouseMoved(ui, event, ownState));
	}

	/**
	 * Whether the pointer is over this panel or over a widget in it. The UI asks this of the layer
	 * that a dialog or popup covers, to end the hover of the widgets in it; the panel's own hover,
	 * which its enter, exit and presses follow, leaves out the children that block it.
	 */
	@Override
	public boolean isMouseOver() {
		if (super.isMouseOver()) {
			return true;
		}
		for (Object child : children()) {
			if (((Widget) child).isMouseOver()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EventState dispatchMousePressed(UI ui, MouseEvent event) {
		if (!isRenderingAndEnabled()) {
			return EventState.IGNORED;
		}
		final Object[] children = children();
		EventState childState = EventState.IGNORED;
		// Every child gets the press, even after one has processed it, unlike the wheel below.
		for (int i = children.length - 1; i >= 0; --i) {
			childState = childState.or(((Widget) children[i]).dispatchMousePressed(ui, event));
		}
		// The panel's own handling is skipped only when a child processed the press and the panel
		// does not catch child events.
		if (childState == EventState.PROCESSED && !catchChildEvents) {
			return childState;
		}
		return childState.or(super.dispatchMousePressed(ui, event));
	}

	@Override
	public boolean dispatchMouseReleased(UI ui, MouseEvent event) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		final Object[] children = children();
		boolean result = false;
		for (int i = children.length - 1; i >= 0; --i) {
			// Every child and the panel itself get the release, whatever took the press; the
			// result is true when any of them handled it.
			result |= ((Widget) children[i]).dispatchMouseReleased(ui, event);
		}
		result |= super.dispatchMouseReleased(ui, event);
		return result;
	}

	@Override
	public EventState dispatchMouseWheelMoved(UI ui, MouseWheelEvent event) {
		if (!isRenderingAndEnabled()) {
			return EventState.IGNORED;
		}
		final Object[] children = children();
		EventState childState = EventState.IGNORED;
		// The loop ends once the merged state is PROCESSED, so children below the one that
		// processed the wheel never see it.
		for (int i = children.length - 1; i >= 0 && childState != EventState.PROCESSED; --i) {
			childState = childState.or(((Widget) children[i]).dispatchMouseWheelMoved(ui, event));
		}
		if (childState == EventState.PROCESSED && !catchChildEvents) {
			return childState;
		}
		return childState.or(super.dispatchMouseWheelMoved(ui, event));
	}

	@Override
	protected void dispatchMouseExited(UI ui, MouseEvent event) {
		if (!isRenderingAndEnabled()) {
			return;
		}
		final Object[] children = children();
		for (int i = children.length - 1; i >= 0; --i) {
			((Widget) children[i]).dispatchMouseExited(ui, event);
		}
		super.dispatchMouseExited(ui, event);
	}

	/**
	 * Keys go to the children first, then to the panel itself. Along the focus path, the children
	 * that take key events for this panel get them (those handing their focus to it, a selected
	 * menu item); otherwise the children under the pointer do.
	 */
	@Override
	public boolean dispatchKeyEvent(UI ui, KeyEvent event, boolean focusPath) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		final Object[] children = children();
		for (int i = children.length - 1; i >= 0; --i) {
			// The first child that handles the key ends the dispatch, so lower children and the
			// panel itself see the key only when no child above them took it.
			if (((Widget) children[i]).dispatchKeyEvent(ui, event, focusPath)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(ui, event, focusPath);
	}

	/**
	 * Checks this panel, its popups, then each child depth first.
	 */
	@Override
	public <W extends Widget> W find(Predicate<Widget> check) {
		final W result = super.find(check);
		if (result != null) {
			return result;
		}
		for (Object child : children()) {
			final W found = ((Widget) child).find(check);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public WidgetTraversal.Status traverse(WidgetTraversal traversal) {
		final WidgetTraversal.Status status = super.traverse(traversal);
		if (status == WidgetTraversal.Status.DEEP_TRAVERSAL) {
			for (Object child : children()) {
				if (((Widget) child).traverse(traversal) == WidgetTraversal.Status.END) {
					return WidgetTraversal.Status.END;
				}
			}
		}
		return status;
	}

	/**
	 * The first focusable child in the given direction, searched depth first. Children that hand
	 * their focus to another widget are skipped, since focusing them focuses their owner.
	 */
	@Override
	protected Widget focusableTraversalDown(boolean forward) {
		final Object[] children = children();
		final int n = children.length;
		for (int k = 0; k < n; ++k) {
			// Forward walks the children first to last and backward walks them last to first: with
			// three children, that is 0, 1, 2 or 2, 1, 0.
			final Widget found = focusableIn((Widget) children[forward ? k : n - 1 - k], forward);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The next focusable widget after the child in the given direction: among the following
	 * children and their descendants, else after this panel in its own parent.
	 */
	protected final Widget focusableTraversal(Widget child, boolean forward) {
		final Object[] children = children();
		final int n = children.length;
		int index = -1;
		for (int i = 0; i < n; ++i) {
			if (children[i] == child) {
				index = i;
				break;
			}
		}
		// A widget that is not a child gives -1, and the search goes straight on past this panel.
		if (index >= 0) {
			// Stops at either end of the children, then hands the search up.
			for (int i = forward ? index + 1 : index - 1; i >= 0 && i < n; i += forward ? 1 : -1) {
				final Widget found = focusableIn((Widget) children[i], forward);
				if (found != null) {
					return found;
				}
			}
		}
		return focusableTraversalUp(forward);
	}

	private static Widget focusableIn(Widget widget, boolean forward) {
		// Hidden or disabled widgets are skipped with their whole subtree, as are widgets that
		// have a focus owner.
		if (widget == null || !widget.isRenderingAndEnabled() || widget.getFocusOwner() != null) {
			return null;
		}
		if (widget.isFocusable()) {
			return widget;
		}
		// A widget that is not focusable itself is searched inside.
		return widget.focusableTraversalDown(forward);
	}

	@Override
	protected void notifyEvent(UI ui, NotifyEvent event) {
		super.notifyEvent(ui, event);
		switch (event) {
		case resizeSync:
			// The layout runs here, when the delayed resizeSync arrives, and not at the moment the
			// children change.
			resolveLayout();
			break;
		case resized:
			// Laid out again on this panel's next update, not at once: a parent's layout sets its
			// children's sizes while it still reads the layout's shared scratch arrays.
			delayNotifyEvent(NotifyEvent.resizeSync);
			// Children measured from a corner other than the bottom left move with the size.
			dispatchToChildren(NotifyEvent.moveSync);
			break;
		case moved:
			dispatchToChildren(NotifyEvent.moveSync);
			break;
		case visibleHeritedFlush:
			dispatchToChildren(NotifyEvent.visibleHeritedSync);
			break;
		case enabledHeritedFlush:
			dispatchToChildren(NotifyEvent.enabledHeritedSync);
			break;
		case discardState:
			// discardState goes by direct call, so the whole subtree gets it within this call,
			// unlike the events sent through dispatchToChildren.
			for (Object child : children()) {
				((Widget) child).notifyEvent(ui, NotifyEvent.discardState);
			}
			break;
		default:
			break;
		}
	}

	private final void dispatchToChildren(NotifyEvent event) {
		for (Object child : children()) {
			((Widget) child).dispatchNotifyEvent(event);
		}
	}

	@Override
	protected void doMoveOpti(int x, int y) {
		super.doMoveOpti(x, y);
		// Every descendant gets the same arguments, passed on through each child's own doMoveOpti.
		for (Object child : children()) {
			((Widget) child).doMoveOpti(x, y);
		}
	}

	/**
	 * With a layout, the minimum is what the layout needs. Without one, an auto-packing panel
	 * encloses its visible children: children placed from this panel keep this panel's inner
	 * origin in the box, while children placed from another widget may move it, so that shifting
	 * the panel brings them in.
	 */
	@Override
	protected void updateMinViewport(Viewport vp) {
		super.updateMinViewport(vp);
		// The background's minimum, which the result never goes below.
		final int bgWidth = vp.width;
		final int bgHeight = vp.height;
		final ILayout layout = this.layout;
		if (layout != null) {
			layout.resolveMinViewport(this, vp);
			// With a layout, the box starts at the origin and is at least the background's size on
			// each axis.
			vp.set(0, 0, MathFunc.max(vp.width, bgWidth), MathFunc.max(vp.height, bgHeight));
			return;
		}
		final boolean packWidth = isAutoPackWidth();
		final boolean packHeight = isAutoPackHeight();
		// A panel that packs on neither axis keeps the background's minimum.
		if (!packWidth && !packHeight) {
			return;
		}
		final Viewport inner = getViewportInternal();
		boolean any = false;
		int minX = 0, minY = 0, maxX = 0, maxY = 0;
		for (Object o : children()) {
			final Widget child = (Widget) o;
			if (!child.isVisible()) {
				continue;
			}
			final Viewport cv = child.getViewport();
			// Child bounds, measured from this panel's inner viewport.
			final int x0 = cv.x - inner.x;
			final int y0 = cv.y - inner.y;
			final int x1 = x0 + cv.width;
			final int y1 = y0 + cv.height;
			final Widget ref = child.resolveLocationRef();
			// Moving this panel moves such a child too, so its offset could never be made up for;
			// the origin is kept in the box instead.
			final boolean fromThis = ref == null || ref == this;
			// For example, a child placed from this panel spanning x 10 to 60 and a child placed
			// from another widget spanning -20 to 30 give minX -20 and maxX 60, so a width of 80
			// at x -20; the first child alone would give 0 to 60, a width of 60.
			final int boxX = fromThis ? 0 : x0;
			final int boxY = fromThis ? 0 : y0;
			if (!any) {
				minX = boxX;
				minY = boxY;
				maxX = x1;
				maxY = y1;
				any = true;
			} else {
				minX = MathFunc.min(minX, boxX);
				minY = MathFunc.min(minY, boxY);
				maxX = MathFunc.max(maxX, x1);
				maxY = MathFunc.max(maxY, y1);
			}
		}
		// With no visible child, the background's minimum stands.
		if (!any) {
			return;
		}
		// An axis that is not packed gets 0 for both its position and its size; a packed axis
		// never goes below the background.
		final int w = packWidth ? MathFunc.max(maxX - minX, bgWidth) : 0;
		final int h = packHeight ? MathFunc.max(maxY - minY, bgHeight) : 0;
		vp.set(packWidth ? minX : 0, packHeight ? minY : 0, w, h);
	}

	/**
	 * A panel that packs itself around its children without a layout also covers those that lie
	 * before its origin, which its box leaves out: a menu's open submenus.
	 */
	@Override
	public boolean isOver(int mx, int my) {
		if (super.isOver(mx, my)) {
			return true;
		}
		// A panel with a layout, or one packing on neither axis, covers only its own bounds.
		if (layout != null || !(isAutoPackWidth() || isAutoPackHeight())) {
			return false;
		}
		for (Object o : children()) {
			final Widget child = (Widget) o;
			if (child.isVisible() && child.isOver(mx, my)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void update(UI ui, long dt) {
		if (!isVisibleHerited()) {
			// A hidden panel updates neither itself nor its children.
			return;
		}
		super.update(ui, dt);
		for (Object child : children()) {
			((Widget) child).update(ui, dt);
		}
		// Children may have asked this panel to lay them out again; that is done in the same frame,
		// so a change travels up the tree at once. The pass with no time runs no animator.
		if (triggerChildsUpdate()) {
			super.update(ui, 0);
		}
	}

	/**
	 * Draws the background, then renderGLAfterBackground, then the children in order. A child
	 * lying wholly outside the current clip area is culled: it is not drawn and gets no input.
	 */
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		renderGLAfterBackground(ui);
		final SpriteRenderer renderer = ui.getSpriteRenderer();
		for (Object o : children()) {
			final Widget child = (Widget) o;
			// Set afresh before the child draws each time, so a child that comes back into the
			// clip area is drawn and gets input again.
			child.culled = !renderer.isVisible(child);
			child.render(ui);
		}
	}

	/**
	 * Hook to draw between the background and the children; does nothing by default.
	 */
	protected void renderGLAfterBackground(UI ui) {
	}
}
