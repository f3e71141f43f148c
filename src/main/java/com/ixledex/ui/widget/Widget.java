/*
 * Base UI element that holds one widget's size, location, insets and background sprites, turns raw
 * mouse, wheel and key input into calls to overridable on* hooks and registered listeners, and
 * draws its background. Geometry is kept in two viewports: the outer on-screen rectangle and an
 * inner content rectangle shrunk by the insets and by the reference background's scale-9 borders,
 * which updateViewportInternal keeps in step with the outer one. Most setters do not recompute
 * layout themselves; they dispatch a NotifyEvent, which runs at once when UI.getIfCurrent returns
 * a host or the event is marked runNow, and is otherwise queued in pendingEvents. Each update call
 * applies theme style and font changes, shows popups or tooltips, drains that queue through
 * notifyEvent and then advances animators. Parents, reference widgets and position watchers are
 * reached through the same event mechanism, so moves and resizes spread from widget to widget.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.EventState;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;
import com.ixledex.util.Sets;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import collada.RenderScratch;

/**
 * Unchecked warnings are suppressed because find, getPopup, getTooltip and getMenuPopup cast their
 * result to a caller-chosen type W; because of erasure, a wrong W only fails where the caller
 * assigns or uses the result.
 */
@SuppressWarnings("unchecked")
public class Widget {
	
	/**
	 * Global switch read by renderGL: when it is false, every widget whose isBackground flag is
	 * set skips all of its background drawing.
	 */
	protected static boolean RENDER_BACKGROUND = true;
	protected static boolean RENDER_FOREGROUND = true;
	
	/**
	 * Notifications handled by notifyEvent. The runNow flag lets an event run even when no UI is
	 * current; only the four inherited visibility and enabled events carry it, so those states
	 * update immediately, while focus, move, resize and minimum-size events wait in the queue
	 * until update drains it.
	 */
	public static enum NotifyEvent {
		visibleHeritedSync(true),
		visibleHeritedFlush(true),
		enabledHeritedSync(true),
		enabledHeritedFlush(true),
		focusSync(false),
		resizeSync(false),
		resized(false),
		moveSync(false),
		moved(false),
		minSync(false),
		ensureVisible(false),
		requestFocus(false),
		discardState(false),;
		
		private final boolean runNow;
		
		NotifyEvent(boolean runNow) {
			this.runNow = runNow;
		}
		
		public final boolean isRunNow() {
			return runNow;
		}
	}
	
	protected static final String COMMAND_UNKNOWN = "UNKNOWN";
	protected static final String COMMAND_KEY_ENTER = "KEY_ENTER";
	protected static final String COMMAND_MOUSE_CLICK = "MOUSE_CLICK";
	
	/**
	 * Record of the first press of a possible click series: its modifiers and position, how many
	 * clicks have completed so far, and the time after which a new press must start a fresh
	 * series. dispatchMousePressed keeps it while presses still match it, and
	 * dispatchMouseReleased increments clickCount.
	 */
	static final class PressRecord {
		final int modifiers;
		final int x;
		final int y;
		int clickCount;
		final long expireTime;
		
		public PressRecord(int modifiers, int x, int y, long expireTime) {
			this.modifiers = modifiers;
			this.x = x;
			this.y = y;
			this.clickCount = 0;
			this.expireTime = expireTime;
		}
	}

	private String name;
	private String styleName;
	private Style style;
	/**
	 * Auxiliary widgets that find and traverse visit after this widget, and that update hands to
	 * the host when they are shown.
	 */
	private Widget popup, tooltip;
	private MenuPopup menuPopup;
	private Panel parent;
	/**
	 * When set, minSync derives the minimum size from the reference background and, for a free
	 * widget, may shift locationX or locationY by the minimum viewport's origin.
	 */
	private boolean autoPackWidth, autoPackHeight;
	/**
	 * Caller-set minimum and maximum sizes; a maximum of 0 or less means no cap in
	 * getPreferredWidth and getPreferredHeight, and a negative argument to the setters keeps the
	 * current value.
	 */
	private int minWidth, minHeight;
	private int maxWidth, maxHeight;
	/**
	 * Minimum size computed by minSync from the content and the borders; the effective widget
	 * minimum is the larger of this and minWidth/minHeight.
	 */
	private int minWidthLayout, minHeightLayout;
	private int width, height;
	/**
	 * Requested offset from the reference point, not the screen position, which lives in viewport.
	 */
	private int locationX, locationY;
	private Anchor locationAnchor = Anchor.BotLeft;
	private String locationRef;
	private Widget locationRefWidget;
	private Anchor locationRefAnchor = Anchor.BotLeft;
	/**
	 * viewport is the on-screen rectangle; viewportInternal is the content area inside the insets
	 * and the scale-9 borders of the reference background, and it is recomputed every time
	 * viewport moves or resizes.
	 */
	private final Viewport viewport = new Viewport(), viewportInternal = new Viewport();
	private final Constraint constraint = new Constraint();
	/**
	 * Insets are the margin between the viewport edge and the area used for hit testing and
	 * background drawing.
	 */
	private int insetsTop = 2, insetsBottom = 2, insetsLeft = 2, insetsRight = 2;
	private boolean enabled = true;
	private boolean visible = true;
	/**
	 * Effective states that combine this widget's own flag with its parent's. They are volatile
	 * because the runNow sync events that write them can run on a thread with no current UI, and
	 * other threads must see the new value.
	 */
	private volatile boolean enabledHerited = true;
	private volatile boolean visibleHerited = true;
	/**
	 * Opacity that renderGL passes for the background when the widget or an ancestor is disabled.
	 */
	private float disableFade = 0.4f;
	private Color4 backgroundColor = Color4.TRANSPARENT;
	private Sprite background, backgroundOver, backgroundPress, backgroundFocus, backgroundBorder;
	private Color4 backgroundOverColor;
	private boolean isBackground = true;
	private int borderSize = 1;
	private float opacity = 1;
	/**
	 * Consulted by resolveBlockEvents together with background opacity.
	 */
	private boolean blockEvents = true;
	/**
	 * Texture of the last seen reference background; update compares against it to notice when the
	 * background changed and the borders must be recomputed.
	 */
	private TextureID backgroundTextureId;
	
	/**
	 * Listener arrays are created on the first add, so each fire method must first check for null.
	 */
	private Array<MouseListener> mouseListeners;
	private Array<MouseMotionListener> mouseMotionListeners;
	private Array<MouseWheelListener> mouseWheelListeners;
	private Array<KeyListener> keyListeners;
	private Array<FocusListener> focusListeners;
	private Array<ActionListener> actionListeners;
	private Array<ChangeListener> changeListeners;
	private Array<WidgetAnimator<?>> animators;
	private boolean mouseOver;
	/**
	 * mouseDown is set by a press received while hovered and cleared on release or exit; down is
	 * set only through setDown, and either one selects the pressed background.
	 */
	private boolean mouseDown;
	private boolean down;
	/**
	 * When set, a widget that is still geometrically under the pointer keeps its hover state even
	 * if another widget blocks the event.
	 */
	private boolean mouseOverOnDrag;
	private boolean dragLeftBounds;
	private PressRecord lastClick;
	/**
	 * focused is the cached result of the host's focus check written by focusSync; focusOwner
	 * forms a chain that hasFocus and getFocusable follow to the widget really holding focus.
	 */
	private boolean focused;
	private Widget focusOwner;
	private boolean focusable;
	/**
	 * Queue of deferred events, created on the first delay; delayNotifyEvent keeps at most one
	 * copy of each event in it.
	 */
	private Array<NotifyEvent> pendingEvents;
	/**
	 * Widgets that use this one as their location reference; updatePositionFromRef registers them
	 * and updateListenersForPosition re-syncs them when this widget moves or resizes.
	 */
	private Set<Widget> positionWatchers;
	/**
	 * Set by minSync when auto-pack moved the widget; update resets it before draining the queue
	 * and stops draining once it turns true.
	 */
	private boolean sizeChanged;
	/**
	 * Theme style-change id already applied; setStyle resets it to 0 so the next update looks the
	 * style up again, unless the theme's id is 0 as well.
	 */
	private int appliedStyleChangeId;
	protected int fontChangeId;
	protected String fontName;
	protected IFont lastFont;
	/**
	 * A fontSize of 0 or less means the font's own size is used; lastFontSize holds the size
	 * resolved at the last font change, or -1 when there is no font name.
	 */
	protected int fontSize = -1;
	protected int lastFontSize = -1;
	protected boolean culled;
	
	/**
	 * Squared distance avoids a square root, which means MouseEvent.CLICK_TOLERANCE is compared in
	 * squared pixels. Example: a press at (10, 10) and a release at (13, 14) give 9 + 16 = 25.
	 */
	private static final int squaredDistance(int x, int y, MouseEvent evt) {
		final int xDist = x - evt.getX();
		final int yDist = y - evt.getY();
		return xDist * xDist + yDist * yDist;
	}
	
	private final int resolveFontSize(IFont font) {
		return chooseFontSize(font, fontSize);
	}
	
	/**
	 * A size of 0 or less falls back to the font's own size; with a null font the value is
	 * returned unchanged, so -1 stays -1. Example: a 14-point font with fontSize -1 gives 14,
	 * while fontSize 18 gives 18 whatever the font.
	 */
	private static final int chooseFontSize(IFont font, int fontSize) {
		return (font != null && fontSize <= 0) ? font.getFontSize() : fontSize;
	}
	
	/**
	 * Returns an empty list instead of null, so callers can test isEmpty before the queue has been
	 * created.
	 */
	private List<NotifyEvent> pendingNotifyEvents() {
		List<NotifyEvent> res = pendingEvents; 
		return (res == null) ? Collections.emptyList() : res;
	}
	
	/**
	 * A reference other than the parent registers this widget as its watcher, so its moves re-sync
	 * this one. With no reference the parent's inner viewport is used as the frame; an explicit
	 * reference, even the parent, uses its outer viewport. Position is ref origin minus the
	 * ref-anchor offset, plus this widget's own anchor offset, plus locationX/Y. Example: ref at
	 * (100, 40), ref-anchor offset (-20, 0), own-anchor offset (-5, 0), location (3, 2) give (100
	 * + 20 - 5 + 3, 40 + 2) = (118, 42).
	 */
	private final void updatePositionFromRef() {
		Widget ref = resolveLocationRef();
		final boolean isFree;
		if (ref != null && ref != parent) {
			if (ref.positionWatchers == null) {
				ref.positionWatchers = Sets.weak();
			}
			ref.positionWatchers.add(this);
			isFree = false;
		} else {
			if (ref == null) {
				ref = parent;
				isFree = true;
			} else {
				isFree = false;
			}
		}
		// u.position is written twice, first with the reference anchor's offset and then with this
		// widget's own, so the first value has to be folded into x and y before the second
		// getPositioningOffset call.
		final RenderScratch u = RenderScratch.current();
		float x = 0;
		float y = 0;
		if (ref != null) {
			final Viewport refViewport = isFree ? ref.getViewportInternal() : ref.viewport;
			locationRefAnchor.getPositioningOffset(u.position, refViewport.getSize(u.size));
			refViewport.getLocation(u.origin);
			x += u.origin.x - u.position.x;
			y += u.origin.y - u.position.y;
		}
		this.locationAnchor.getPositioningOffset(u.position, this.viewport.getSize(u.size));
		x += u.position.x;
		y += u.position.y;
		// The float sum is cast to int, which truncates toward zero.
		setViewportLocation((int) (this.locationX + x), (int) (this.locationY + y));
	}
	
	/**
	 * Only a real change moves the viewport; the inner viewport is then recomputed without its own
	 * moved event, and a single moved event tells watchers and the parent.
	 */
	private final void setViewportLocation(int x, int y) {
		final int oldX = this.viewport.x, oldY = this.viewport.y;
		if (oldX != x || oldY != y) {
			this.viewport.setLocation(x, y);
			updateViewportInternal(false);
			dispatchNotifyEvent(NotifyEvent.moved);
		}
	}
	
	/**
	 * Clearing mouseDown here ends any drag in progress, so a later release is ignored by
	 * dispatchMouseReleased.
	 */
	private void fireMouseExit(UI host, MouseEvent mouseEvent) {
		if (this.mouseOver) {
			this.mouseDown = false;
			this.setMouseOver(false);
			this.fireMouseEvent(host, mouseEvent.withID(505)); // mouse exited
		}
	}

	/**
	 * Listener arrays are created on the first add; add and remove themselves do not touch the
	 * notifying loops.
	 */
	protected synchronized boolean addActionListener(ActionListener li) {
		if (this.actionListeners == null) {
			this.actionListeners = new Array<>(1, 1);
		}
		return this.actionListeners.add(li);
	}
	
	public final synchronized void addAnimator(WidgetAnimator<?> animator) {
		if (this.animators == null) {
			this.animators = new Array<>(1, 1);
		}
		this.animators.add(animator);
	}
	
	protected synchronized boolean addChangeListener(ChangeListener li) {
		if (this.changeListeners == null) {
			this.changeListeners = new Array<>(1, 1);
		}
		return this.changeListeners.add(li);
	}
	
	public synchronized void addFocusListener(FocusListener li) {
		if (this.focusListeners == null) {
			this.focusListeners = new Array<>(1, 1);
		}
		this.focusListeners.add(li);
	}
	
	public synchronized void addKeyListener(KeyListener li) {
		if (this.keyListeners == null) {
			this.keyListeners = new Array<>(1, 1);
		}
		this.keyListeners.add(li);
	}
	
	public final synchronized void addMouseListener(MouseListener mouseListener) {
		if (this.mouseListeners == null) {
			this.mouseListeners = new Array<>(1, 1);
		}
		this.mouseListeners.add(mouseListener);
	}
	
	public final synchronized void addMouseMotionListener(MouseMotionListener li) {
		if (this.mouseMotionListeners == null) {
			this.mouseMotionListeners = new Array<>(1, 1);
		}
		this.mouseMotionListeners.add(li);
	}
	
	public final synchronized void addMouseWheelListener(MouseWheelListener li) {
		if (this.mouseWheelListeners == null) {
			this.mouseWheelListeners = new Array<>(1, 1);
		}
		this.mouseWheelListeners.add(li);
	}
	
	/**
	 * Each field of target that carries BindToName receives the widget of that name found by find
	 * from this widget. A name that is not found is logged and the field keeps its value; a
	 * failing set is logged with its stack trace and the remaining fields are still processed.
	 */
	public void bindTo(Object target) {
		//For each field
		for(Field f : Reflection.getAllFields(target.getClass())) {
			//Find the binding annotation
			final BindToName bind = f.getAnnotation(BindToName.class);
			//If not bind name, go to the next
			if (bind != null) {
				//Find widget by name
				final String widgetName = bind.value();
				// find(String) searches through find(Predicate), which a subclass may override to
				// cover its children; the base version checks only this widget, its popup, tooltip
				// and menu popup.
				final Widget w = find(widgetName);
				if (w != null) {
					try {
						Reflection.setFieldValue(target, f, w);
					} catch (IllegalArgumentException | IllegalAccessException e) {
						Log.printStack(e);
					}
				} else {
					Log.println("Could not find the widget by name: " + widgetName);
				}
				
			}
		}
	}
	
	/**
	 * Matches by identity, not equals, across everything find(Predicate) searches.
	 */
	public final boolean contains(Widget w) {
		return find(widget -> widget == w) != null;
	}
	
	/**
	 * Removing before adding keeps a single copy and moves it to the end of the queue. Example:
	 * queue [minSync, resizeSync] plus minSync becomes [resizeSync, minSync].
	 */
	protected final void delayNotifyEvent(NotifyEvent notifiedEvent) {
		if (this.pendingEvents == null) {
			this.pendingEvents = new Array<>();
		}
		List<NotifyEvent> s = this.pendingEvents;
		synchronized (s) {
			s.remove(notifiedEvent);
			s.add(notifiedEvent);
		}
	}
	
	/**
	 * On the focus path only the widget holding key focus takes the event; on the pointer path a
	 * widget takes it only if it is not focused and is hovered or has the mouse inside its outer
	 * viewport. mouseOver is tested first, so isIn is only reached when the flag is clear.
	 */
	public boolean dispatchKeyEvent(UI host, KeyEvent evt, boolean focusPath) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		// A focused widget had the key on the focus path already, so the pointer path skips it.
		if ((focusPath && hasKeyEventFocus()) || (!focusPath && !hasFocus() && (this.mouseOver || this.getViewport().isIn(host.getMouseX(), host.getMouseY())))) {
			return fireKeyEvent(host, evt);
		}
		return false;
	}
	
	protected void dispatchMouseExited(UI host, MouseEvent mouseEvent) {
		if (!isRenderingAndEnabled()) {
			return;
		}
		fireMouseExit(host, mouseEvent);
	}

	/**
	 * While a press made on this widget is held, moves become drags, handled only if no earlier
	 * widget processed the event. Otherwise the pointer leaving causes an exit, and entry is
	 * signalled for plain moves or when mouseOverOnDrag is set. The returned state is PROCESSED
	 * when a hook or listener handled the event, or the incoming state when this widget did not
	 * look at it.
	 */
	public EventState dispatchMouseMoved(UI host, MouseEvent mouseEvent, EventState state) {
		if (!isRenderingAndEnabled()) {
			return state;
		}
		// isOver tests the area inside the insets, not the whole viewport.
		final boolean over = isOver(mouseEvent.getX(), mouseEvent.getY());
		// Over and not blocked by another widget
		final boolean hit = !state.isBlocked() && over;
		if (this.mouseDown) {
			// Remembered so that the release ends the drag with an exit instead of a click when
			// the pointer finished outside or blocked.
			this.dragLeftBounds = !hit;
			if (state == EventState.IGNORED) {
				boolean r = this.onMouseDragged(host, mouseEvent);
				r |= this.dispatchMouseMotionListeners(mouseEvent.withID(506)); // mouse dragged
				if (r) {
					return EventState.PROCESSED;
				} else {
					return EventState.IGNORED;
				}
			}
			return state;
		} else if (!hit && (!this.mouseOverOnDrag || !over)) {
			this.fireMouseExit(host, mouseEvent);
		} else if (this.mouseOverOnDrag || mouseEvent.getButton() == 0) {
			if (!this.mouseOver) {
				this.setMouseOver(true);
				this.fireMouseEvent(host, mouseEvent.withID(504)); // mouse entered
			}
			// Hover movement reaches the hooks only when this widget is hit and no earlier widget
			// processed the event; otherwise the enter above still happens but the state passes
			// through unchanged.
			if (hit && state == EventState.IGNORED) {
				boolean r = this.onMouseMoved(host, mouseEvent);
				r |= this.dispatchMouseMotionListeners(mouseEvent);
				if (r) {
					return EventState.PROCESSED;
				} else {
					return EventState.IGNORED;
				}
			}
			return state;
		} else {
			return state;
		}
		// Reached after an exit, where the incoming state is passed on.
		return state;
	}
	
	/**
	 * Results of all listeners are ORed together; a listener that throws is logged and the others
	 * still run, and events with IDs other than moved or dragged call no listener.
	 */
	private boolean dispatchMouseMotionListeners(MouseEvent mouseEvent) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		if (this.mouseMotionListeners == null) {
			return false;
		}
		boolean r = false;
		for (int i = 0; i < this.mouseMotionListeners.size(); ++i) {
			MouseMotionListener li = this.mouseMotionListeners.get(i);
			try {
				switch (mouseEvent.getID()) {
				case 503: // mouse moved
					r |= li.mouseMoved(mouseEvent);
					break;
				case 506: // mouse dragged
					r |= li.mouseDragged(mouseEvent);
					break;
				}
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		return r;
	}
	
	private boolean dispatchMouseWheelListeners(MouseWheelEvent mouseWheelEvent) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		if (this.mouseWheelListeners == null) {
			return false;
		}
		boolean r = false;
		for (int i = 0; i < this.mouseWheelListeners.size(); ++i) {
			MouseWheelListener li = this.mouseWheelListeners.get(i);
			try {
				if (mouseWheelEvent.getID() == 507) { // mouse wheel
					r |= li.mouseWheelMoved(mouseWheelEvent);
				}
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		return r;
	}

	/**
	 * A press only counts when mouseOver was already set by a move. The click series is kept when
	 * the press comes before its expiry with the same modifiers and within tolerance of its first
	 * press; otherwise a new series starts that expires DOUBLE_CLICK_DELAY after this press.
	 * Because expireTime is fixed at the first press, a third click only counts if it too comes
	 * before that first deadline.
	 */
	public EventState dispatchMousePressed(UI host, MouseEvent mouseEvent) {
		if (!isRenderingAndEnabled()) {
			return EventState.IGNORED;
		}
		if (this.mouseOver) {
			this.mouseDown = true;
			long when = mouseEvent.getWhen();
			if (lastClick == null || when >= lastClick.expireTime
					|| lastClick.modifiers != mouseEvent.getModifiersEx()
					|| squaredDistance(lastClick.x, lastClick.y, mouseEvent) > MouseEvent.CLICK_TOLERANCE) {
				lastClick = new PressRecord(mouseEvent.getModifiersEx(), mouseEvent.getX(), mouseEvent.getY(), when + MouseEvent.DOUBLE_CLICK_DELAY);
			}
			// Button 1 requests focus; the request is a notify event and may only take effect in
			// the next update.
			if (mouseEvent.getButton() == 1) {
				this.requestFocus();
			}
			if (this.fireMouseEvent(host, mouseEvent)) {
				return EventState.PROCESSED;
			} else {
				return EventState.IGNORED;
			}
		}
		return EventState.IGNORED;
	}

	/**
	 * Only the widget that received the press handles the release. A drag that left bounds ends
	 * with an exit and no release event. Otherwise the release event fires, and if it is within
	 * tolerance of the series' first press a click follows with the incremented count, so two
	 * quick presses at one spot give clickCount 1 then 2. An unhandled button-3 click opens the
	 * menu popup. A release that is too far drops the series and calls onMouseDownDragUp with the
	 * click ID.
	 */
	public boolean dispatchMouseReleased(UI host, MouseEvent mouseEvent) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		final boolean wasMouseDown = this.mouseDown;
		if (!wasMouseDown) {
			return false;
		}
		final boolean dragLeftBounds = this.dragLeftBounds;
		this.mouseDown = false;
		if (dragLeftBounds) {
			fireMouseExit(host, mouseEvent);
			return false;
		}
		final boolean clicked;
		if (wasMouseDown && this.lastClick != null) {
			clicked = squaredDistance(this.lastClick.x, this.lastClick.y, mouseEvent) <= MouseEvent.CLICK_TOLERANCE;
		} else {
			clicked = false;
		}
		boolean r = this.fireMouseEvent(host, mouseEvent);
		if (clicked) {
			++this.lastClick.clickCount;
			MouseEvent clickEvent = mouseEvent.withID(500).withClickCount(this.lastClick.clickCount); // mouse clicked
			boolean clickResult = this.fireMouseEvent(host, clickEvent);
			if (!clickResult && clickEvent.getButton() == 3) {
				clickResult |= this.dispatchShowPopup(host, clickEvent);
			}
			r |= clickResult;
		} else {
			this.lastClick = null;
			if (wasMouseDown) {
				r |= this.onMouseDownDragUp(host, mouseEvent.withID(500)); // mouse clicked
			}
		}
		return r;
	}

	/**
	 * Wheel events go only to a hovered widget; the hook runs before the listeners and either can
	 * mark the event processed.
	 */
	public EventState dispatchMouseWheelMoved(UI host, MouseWheelEvent mouseWheelEvent) {
		if (!isRenderingAndEnabled()) {
			return EventState.IGNORED;
		}
		if (!this.mouseOver) {
			return EventState.IGNORED;
		}
		boolean r = this.onMouseWheelMoved(host, mouseWheelEvent);
		r |= this.dispatchMouseWheelListeners(mouseWheelEvent);
		if (r) {
			return EventState.PROCESSED;
		} else {
			return EventState.IGNORED;
		}
	}
	
	/**
	 * Events run immediately when a host is current or the event is runNow; otherwise they wait in
	 * the queue. A runNow event may thus reach notifyEvent with a null host, which the handlers of
	 * those events never use.
	 */
	public final void dispatchNotifyEvent(NotifyEvent event) {
		final UI host = UI.getIfCurrent();
		if (host != null || event.isRunNow()) {
			notifyEvent(host, event);
		} else {
			delayNotifyEvent(event);
		}
	}
	
	/**
	 * Does nothing when no menu popup is set or it is already visible; the popup is shown at the
	 * event's point.
	 */
	protected boolean dispatchShowPopup(UI host, MouseEvent mouseEvent) {
		MenuPopup menuPopup = this.menuPopup;
		if (menuPopup != null && !this.hasMenuPopupVisible()) {
			return menuPopup.showPopup(host, mouseEvent.getPoint());
		}
		return false;
	}
	
	/**
	 * Shifts the on-screen viewport by (x, y) and updates watchers without changing locationX/Y,
	 * running the anchor math or sending a moved event, so neither minSync nor a parent resize is
	 * requested.
	 */
	protected void doMoveOpti(int x, int y) {
		this.viewport.setLocation(this.viewport.x + x, this.viewport.y + y);
		updateViewportInternal(false);
		updateListenersForPosition();
	}
	
	/**
	 * The name argument must not be null because equals is called on it; widgets with a null name
	 * never match.
	 */
	public final <W extends Widget> W find(String name) {
		return find(w -> name.equals(w.name));
	}
	
	/**
	 * Pre-order search: this widget first, then popup, tooltip and menu popup in that order; the
	 * first match wins and null means nothing matched.
	 */
	public <W extends Widget> W find(Predicate<Widget> check) {
		if (check.test(this)) {
			return (W) this;
		}
		Widget result = null;
		Widget popup = this.popup;
		if (popup != null) {
			result = popup.find(check);
		}
		Widget tooltip = this.tooltip;
		if (result == null && tooltip != null) {
			result = tooltip.find(check);
		}
		MenuPopup menuPopup = this.menuPopup;
		if (result == null && menuPopup != null) {
			result = menuPopup.find(check);
		}
		return (W) result;
	}
	
	/**
	 * Returns false at once when the widget or an ancestor is disabled. The hook runs first and
	 * alone decides the result; listeners run after it, and any exception they throw is logged
	 * without stopping the others.
	 */
	protected final boolean fireAction(UI host, InputEvent ev, String command) {
		if (!isEnabledHerited()) {
			return false;
		}
		ActionEvent actionEvent = new ActionEvent(this, 1001, ev.getWhen(), command, ev.getModifiersEx()); // action performed
		//Trigger
		boolean result = onActionPerformed(host, actionEvent);
		if (this.actionListeners == null) {
			return result;
		}
		for (int i = 0; i < this.actionListeners.size(); i++) {
			ActionListener actionListener = this.actionListeners.get(i);
			try {
				actionListener.actionPerformed(actionEvent);
			} catch (Throwable e) {
				Log.printStack(e);
			}
		}
		return result;
	}

	/**
	 * Nothing runs while the widget is hidden, disabled or culled, or when no time has passed.
	 */
	protected final void fireAnimator(long dt) {
		if (!isRenderingAndEnabled()) {
			return;
		}
		if (dt == 0) {
			return;
		}
		if (this.animators == null) {
			return;
		}
		for (int c = 0; c < this.animators.size(); c++) {
			try {
				WidgetAnimator animator = this.animators.get(c);
				animator.update(this, dt);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	/**
	 * Unlike fireAction, this fires even when the widget is disabled; the hook runs before the
	 * listeners.
	 */
	protected final void fireChange() {
		ChangeEvent e = new ChangeEvent(this);
		// Trigger
		onStateChanged(e);
		if (changeListeners == null) {
			return;
		}
		for (int i = 0; i < changeListeners.size(); ++i) {
			ChangeListener li = changeListeners.get(i);
			try {
				li.stateChanged(e);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	/**
	 * Only pressed and released IDs reach the hook and listeners; the result is true if any of
	 * them reports handling.
	 */
	protected boolean fireKeyEvent(UI host, KeyEvent keyEvent) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		boolean r = false;
		switch (keyEvent.getID()) {
		case 401: // key pressed
			r |= this.onKeyPressed(host, keyEvent);
			break;
		case 402: // key released
			r |= this.onKeyReleased(host, keyEvent);
			break;
		}
		if (this.keyListeners == null) {
			return r;
		}
		for (int i = 0; i < this.keyListeners.size(); ++i) {
			KeyListener li = this.keyListeners.get(i);
			try {
				switch (keyEvent.getID()) {
				case 401: // key pressed
					r |= li.keyPressed(keyEvent);
					break;
				case 402: // key released
					r |= li.keyReleased(keyEvent);
					break;
				}
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		return r;
	}
	
	/**
	 * Entered and exited results are not collected, so these two events never make the method
	 * return true.
	 */
	protected boolean fireMouseEvent(UI host, MouseEvent mouseEvent) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		boolean r = false;
		switch (mouseEvent.getID()) {
		case 500: // mouse clicked
			r |= this.onMouseClicked(host, mouseEvent);
			break;
		case 504: // mouse entered
			this.onMouseEntered(host, mouseEvent);
			break;
		case 505: // mouse exited
			this.onMouseExited(host, mouseEvent);
			break;
		case 501: // mouse pressed
			r |= this.onMousePressed(host, mouseEvent);
			break;
		case 502: // mouse released
			r |= this.onMouseReleased(host, mouseEvent);
			break;
		}
		if (this.mouseListeners == null) {
			return r;
		}
		for (int i = 0; i < this.mouseListeners.size(); ++i) {
			MouseListener li = this.mouseListeners.get(i);
			try {
				switch (mouseEvent.getID()) {
				case 500: // mouse clicked
					r |= li.mouseClicked(mouseEvent);
					break;
				case 504: // mouse entered
					li.mouseEntered(mouseEvent);
					break;
				case 505: // mouse exited
					li.mouseExited(mouseEvent);
					break;
				case 501: // mouse pressed
					r |= li.mousePressed(mouseEvent);
					break;
				case 502: // mouse released
					r |= li.mouseReleased(mouseEvent);
					break;
				}
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		return r;
	}
	
	/**
	 * Looks inside this widget first, which finds nothing in the base class, then hands the search
	 * to the parent's focusableTraversal with this widget as the starting point; a hidden or
	 * disabled widget skips its own children.
	 */
	public final Widget focusTraversal(boolean forward) {
		if (isRenderingAndEnabled()) {
			Widget result = focusableTraversalDown(forward);
			if (result != null) {
				return result;
			}
		}
		return focusableTraversalUp(forward);
	}
	
	protected Widget focusableTraversalDown(boolean forward) {
		return null;
	}
	
	protected final Widget focusableTraversalUp(boolean forward) {
		if (isRenderingAndEnabled()) {
			Panel parent = this.parent;
			if (parent != null) {
				return parent.focusableTraversal(this, forward);
			}
		}
		return null;
	}
	
	/**
	 * Pins the widget by setting the maximum, the requested size and the on-screen size to the
	 * same values. resizeSync fires if any of them changed, and resized only if the screen size
	 * did.
	 */
	public final void forceSize(int width, int height) {
		boolean notifySync = false;
		boolean notifyResized = false;
		if (maxWidth != width || maxHeight != height) {
			maxWidth = width;
			maxHeight = height;
			notifySync = true;
		}
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			notifySync = true;
		}
		if (viewport.width != width || viewport.height != height) {
			viewport.setSize(width, height);
			updateViewportInternal(false);
			notifySync = true;
			notifyResized = true;
		}
		if (notifySync) {
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
		if (notifyResized) {
			dispatchNotifyEvent(NotifyEvent.resized);
		}
	}
	
	public Sprite getBackground() {
		return this.background;
	}
	
	public Sprite getBackgroundBorder() {
		return this.backgroundBorder;
	}
	
	public Color4 getBackgroundColor() {
		return this.backgroundColor;
	}
	
	public Sprite getBackgroundFocus() {
		return this.backgroundFocus;
	}
	
	public Sprite getBackgroundOver() {
		return this.backgroundOver;
	}
	
	public Color4 getBackgroundOverColor() {
		return this.backgroundOverColor;
	}
	
	public Sprite getBackgroundPress() {
		return this.backgroundPress;
	}

	public int getBorderSize() {
		return this.borderSize;
	}
	
	public Constraint getConstraint() {
		return this.constraint;
	}
	
	/**
	 * Priority is pressed sprite, then focus sprite, then hover sprite, then the normal one, each
	 * skipped when null. Example: a pressed, focused widget with no pressed sprite shows its focus
	 * sprite.
	 */
	protected final Sprite getCurrentBackground() {
		final Sprite res;
		final Sprite downPressed;
		final Sprite mouseOverPressed;
		if (this.isDownOrMouseDown() && (downPressed = this.backgroundPress) != null) {
			res = downPressed;
		} else if (this.hasFocus() && backgroundFocus != null) {
			res = backgroundFocus;
		} else {
			if (this.isMouseOver() && (mouseOverPressed = this.backgroundOver) != null) {
				res = mouseOverPressed;
			} else {
				res = this.background;
			}
		}
		return res;
	}
	
	/**
	 * The hover color replaces the base color only when one is set; backgroundColor itself is
	 * never null because its setter maps null to transparent.
	 */
	protected final Color4 getCurrentBackgroundColor() {
		if (isMouseOver() && backgroundOverColor != null) {
			return backgroundOverColor;
		} else {
			return backgroundColor;
		}
	}
	
	public float getDisableFade() {
		return this.disableFade;
	}
	
	public Widget getFocusOwner() {
		return this.focusOwner;
	}
	
	/**
	 * Follows the focusOwner chain to its last widget and returns it only if it is focusable; a
	 * hidden, disabled or culled widget yields null.
	 */
	public final Widget getFocusable() {
		if (!isRenderingAndEnabled()) {
			return null;
		}
		Widget r = this;
		Widget s;
		while ((s = r.getFocusOwner()) != null) {
			r = s;
		}
		return r.isFocusable() ? r : null;
	}
	
	/**
	 * Uses the size resolved in the last update, so a fontSize change only shows after update has
	 * run, and then scales it with UI.scale.
	 */
	protected final int getFontSizeForRender(IFont font) {
		return UI.scale(chooseFontSize(font, lastFontSize));
	}

	public int getHeight() {
		return this.height;
	}

	public final int getHeightOnScreen() {
		return this.viewport.height;
	}
	
	public final Insets getInsets(Insets insets) {
		insets.bottom = insetsBottom;
		insets.left = insetsLeft;
		insets.right = insetsRight;
		insets.top = insetsTop;
		return insets;
	}
	
	public int getInsetsBottom() {
		return insetsBottom;
	}
	
	public final int getInsetsHeight() {
		return insetsBottom + insetsTop;
	}
	
	public int getInsetsLeft() {
		return insetsLeft;
	}
	
	public int getInsetsRight() {
		return insetsRight;
	}
	
	public int getInsetsTop() {
		return insetsTop;
	}
	
	public final int getInsetsWidth() {
		return insetsLeft + insetsRight;
	}
	
	public final void getLocation(Point dest) {
		dest.set(this.locationX, this.locationY);
	}
	
	public Anchor getLocationAnchor() {
		return locationAnchor;
	}
	
	public final Point getLocationOnScreen(Point dest) {
		dest.set(getLocationXOnScreen(), getLocationYOnScreen());
		return dest;
	}
	
	public String getLocationRef() {
		return locationRef;
	}
	
	public Widget getLocationRefWidget() {
		return locationRefWidget;
	}
	
	public Anchor getLocationRefAnchor() {
		return locationRefAnchor;
	}
	
	public int getLocationX() {
		return locationX;
	}
	
	public final int getLocationXOnScreen() {
		return this.viewport.x;
	}
	
	public int getLocationY() {
		return locationY;
	}
	
	public final int getLocationYOnScreen() {
		return this.viewport.y;
	}
	
	public int getMaxHeight() {
		return this.maxHeight;
	}
	
	public int getMaxWidth() {
		return this.maxWidth;
	}
	
	public final <W extends MenuPopup> W getMenuPopup() {
		return (W) this.menuPopup;
	}
	
	public int getMinHeight() {
		return this.minHeight;
	}
	
	protected final int getMinHeightLayout() {
		return this.minHeightLayout;
	}
	
	/**
	 * Larger of the caller-set minimum and the layout minimum computed by minSync.
	 */
	public final int getMinHeightWidget() {
		return MathFunc.max(this.getMinHeight(), this.getMinHeightLayout());
	}
	
	public int getMinWidth() {
		return this.minWidth;
	}
	
	protected final int getMinWidthLayout() {
		return this.minWidthLayout;
	}
	
	public final int getMinWidthWidget() {
		return MathFunc.max(this.getMinWidth(), this.getMinWidthLayout());
	}
	
	public String getName() {
		return this.name;
	}
	
	public float getOpacity() {
		return this.opacity;
	}
	
	public Panel getParent() {
		return this.parent;
	}
	
	public final <W extends Widget> W getPopup() {
		return (W) this.popup;
	}
	
	/**
	 * Largest of the requested height, the minimum and the layout minimum, then capped by a
	 * positive maximum, so the cap may go below the minimum. Example: height 0, min 20, layout 35,
	 * max 30 gives 30.
	 */
	public final int getPreferredHeight() {
		int result = MathFunc.max(MathFunc.max(getHeight(), getMinHeight()), getMinHeightLayout());
		int max = getMaxHeight();
		if (max > 0 && result > max) {
			result = max;
		}
		return result;
	}
	
	public final int getPreferredWidth() {
		int result = MathFunc.max(MathFunc.max(getWidth(), getMinWidth()), getMinWidthLayout());
		int max = getMaxWidth();
		if (max > 0 && result > max) {
			result = max;
		}
		return result;
	}
	
	/**
	 * First non-null of normal, focus, hover and pressed sprites; border sizes are taken from it
	 * so that they do not change as the visual state changes.
	 */
	public final Sprite getRefBackground() {
		Sprite ret = this.background;
		return ret != null ? ret
				: ((ret = this.backgroundFocus) != null ? ret
					: ((ret = this.backgroundOver) != null ? ret : this.backgroundPress));
	}
	
	/**
	 * Walks parent links up to the widget that has none, which is this widget when it has no
	 * parent.
	 */
	public final Widget getRoot() {
		Widget p = this, u;
		while ((u = p.parent) != null) {
			p = u;
		}
		return p;
	}
	
	public String getStyle() {
		return styleName;
	}
	
	public final <W extends Widget> W getTooltip() {
		return (W) this.tooltip;
	}
	
	public Viewport getViewport() {
		return viewport;
	}
	
	/**
	 * Inset plus the scale-9 border of the reference background. Example: bottom inset 2 and a
	 * scale-9 bottom of 4 give 6.
	 */
	public int getViewportBorderBottom() {
		int result = this.insetsBottom;
		Sprite s = getRefBackground();
		if (s != null) {
			result += s.getScale9Bottom();
		}
		return result;
	}
	
	public int getViewportBorderHeight() {
		int result = getInsetsHeight();
		Sprite s = getRefBackground();
		if (s != null) {
			result += s.getScale9Height();
		}
		return result;
	}
	
	public int getViewportBorderLeft() {
		int result = this.insetsLeft;
		Sprite s = getRefBackground();
		if (s != null) {
			result += s.getScale9Left();
		}
		return result;
	}
	
	public int getViewportBorderWidth() {
		int result = getInsetsWidth();
		Sprite s = getRefBackground();
		if (s != null) {
			result += s.getScale9Width();
		}
		return result;
	}
	
	public Viewport getViewportInternal() {
		return this.viewportInternal;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public final int getWidthOnScreen() {
		return this.viewport.width;
	}
	
	/**
	 * Focus may be delegated through focusOwner; the answer is the focused flag of the last widget
	 * in that chain.
	 */
	public final boolean hasFocus() {
		Widget p = this;
		Widget u;
		while ((u = p.focusOwner) != null) {
			p = u;
		}
		return p.focused;
	}
	
	protected boolean hasKeyEventFocus() {
		return this.hasFocus();
	}
	
	protected boolean hasMenuPopupVisible() {
		MenuPopup menuPopup = this.menuPopup;
		return menuPopup != null && menuPopup.isVisible();
	}

	public boolean isAutoPackHeight() {
		return autoPackHeight;
	}

	public boolean isAutoPackWidth() {
		return autoPackWidth;
	}
	
	/**
	 * Any current sprite counts as opaque whatever its pixels; without one, only a background
	 * color with alpha above 0 does.
	 */
	protected boolean isBackgroundOpaque() {
		if (getCurrentBackground() != null) {
			return true;
		} else {
			final float a = this.backgroundColor.a;
			return a > 0f;
		}
	}
	
	public boolean isBlockEvents() {
		return blockEvents;
	}
	
	protected final boolean isDownOrMouseDown() {
		return this.mouseDown || this.down;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public boolean isEnabledHerited() {
		return this.enabledHerited;
	}
	
	public final boolean isFocusable() {
		return this.focusable;
	}
	
	/**
	 * A free widget has no parent or a parent without a layout; such widgets size themselves in
	 * resizeSync and trigger minSync when moved.
	 */
	protected final boolean isFree() {
		final Panel p = this.getParent();
		return p == null || p.getLayout() == null;
	}

	public boolean isMouseDown() {
		return mouseDown;
	}

	public boolean isMouseOver() {
		return mouseOver;
	}
	
	public boolean isMouseOverOnDrag() {
		return mouseOverOnDrag;
	}

	public final boolean isMouseOverOrDown() {
		return this.mouseOver || this.mouseDown;
	}
	
	/**
	 * Half-open test on the area inside the insets. Example: viewport (10, 20, 100, 50) with
	 * insets of 2 accepts x in [12, 108) and y in [22, 68).
	 */
	public boolean isOver(int mx, int my) {
		int x = this.viewport.x + this.insetsLeft;
		int y = this.viewport.y + this.insetsBottom;
		int w = this.getWidthOnScreen() - this.getInsetsWidth();
		int h = this.getHeightOnScreen() - this.getInsetsHeight();
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}
	
	protected boolean isOverlappingRendering() {
		return false;
	}
	
	/**
	 * culled is only checked here, so a culled widget still renders but ignores input, animators
	 * and focus traversal.
	 */
	public final boolean isRenderingAndEnabled() {
		return visibleHerited && enabledHerited && !culled;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public boolean isVisibleHerited() {
		return this.visibleHerited;
	}
	
	/**
	 * Central handler for every NotifyEvent, run either directly by dispatchNotifyEvent or later
	 * from the update queue. Several cases queue follow-up events on this widget or its parent
	 * instead of running them, so a chain such as resized, minSync and the parent's resizeSync
	 * spreads over the queue.
	 */
	protected void notifyEvent(UI host, NotifyEvent event) {
		switch (event) {
		// Recomputes the screen position from locationX/Y, the anchors and the reference widget.
		case moveSync: {
			updatePositionFromRef();
			break;
		}
		// Watchers re-sync; for a free widget the minimum size is recomputed and the parent is
		// asked to resize, since a free child's position may change the parent's needs.
		case moved: {
			updateListenersForPosition();
			if (this.isFree()) {
				this.delayNotifyEvent(NotifyEvent.minSync);
				Panel p = this.parent;
				if (p != null) {
					p.delayNotifyEvent(NotifyEvent.resizeSync);
				}
			}
			break;
		}
		// Only free widgets take their preferred size on screen here; the minimum is recomputed
		// for every widget.
		case resizeSync: {
			if (this.isFree()) {
				this.setSizeOnScreen(this.getPreferredWidth(), this.getPreferredHeight());
			}
			this.delayNotifyEvent(NotifyEvent.minSync);
			break;
		}
		// For any anchor other than BotLeft the position is recomputed, because the anchor offset
		// comes from this widget's size; with BotLeft the position is left unchanged.
		case resized: {
			if (this.locationAnchor != Anchor.BotLeft) {
				this.updatePositionFromRef();
			}
			updateListenersForPosition();
			this.delayNotifyEvent(NotifyEvent.minSync);
			Panel p = this.parent;
			if (p != null) {
				p.delayNotifyEvent(NotifyEvent.resizeSync);
			}
			break;
		}
		// The minimum viewport comes from updateMinViewport. For a free auto-packing widget with a
		// non-empty minimum, the location shifts by the minimum's origin, the minimum is
		// recomputed, sizeChanged notes a non-zero shift, and the origin is reset. Layout minimum
		// is max(origin, 0) plus size plus borders. Example: minimum (0, 0, 40, 16) with border
		// width 16 and border height 12 gives (56, 28).
		case minSync: {
			Viewport minViewport = RenderScratch.current().viewport;
			updateMinViewport(minViewport);
			// A zero width or height skips the auto-pack shift, so an empty content does not move
			// the widget.
			boolean badSize = minViewport.width == 0 || minViewport.height == 0;
			if ((isAutoPackWidth() || isAutoPackHeight()) && isFree() && !badSize) {
				final int oldX = this.locationX, oldY = this.locationY;
				final int x = isAutoPackWidth() ? oldX + minViewport.x : oldX;
				final int y = isAutoPackHeight() ? oldY + minViewport.y : oldY;
				setLocation(x, y);
				updateMinViewport(minViewport);
				if (isAutoPackWidth()) {
					this.sizeChanged |= minViewport.x != 0;
				}
				if (isAutoPackHeight()) {
					this.sizeChanged |= minViewport.y != 0;
				}
				minViewport.setLocation(0, 0);
			}
			setMinSizeLayout(MathFunc.max(minViewport.x, 0) + minViewport.width + getViewportBorderWidth(),
					MathFunc.max(minViewport.y, 0) + minViewport.height + getViewportBorderHeight());
			break;
		}
		// Enabled only if both this widget and its parent are enabled; the flush follows only on a
		// real change.
		case enabledHeritedSync: {
			boolean enabledHerited;
			Panel p = this.parent;
			if (p != null) {
				enabledHerited = this.enabled && p.isEnabledHerited();
			} else {
				enabledHerited = this.enabled;
			}
			if (this.enabledHerited != enabledHerited) {
				this.enabledHerited = enabledHerited;
				dispatchNotifyEvent(NotifyEvent.enabledHeritedFlush);
			}
			break;
		}
		// A widget that can no longer receive input drops its hover, press and click state.
		case enabledHeritedFlush:
			if (!isRenderingAndEnabled()) {
				notifyEvent(host, NotifyEvent.discardState);
			}
			break;
		// Visibility affects layout, so the parent is asked to resize whether the widget appeared
		// or disappeared.
		case visibleHeritedFlush: {
			if (!isRenderingAndEnabled()) {
				notifyEvent(host, NotifyEvent.discardState);
			}
			Panel p = this.parent;
			if (p != null) {
				p.delayNotifyEvent(NotifyEvent.resizeSync);
			}
			break;
		}
		case visibleHeritedSync: {
			boolean visibleHerited;
			Panel p = this.parent;
			if (p != null) {
				visibleHerited = this.visible && p.isVisibleHerited();
			} else {
				visibleHerited = this.visible;
			}
			if (this.visibleHerited != visibleHerited) {
				this.visibleHerited = visibleHerited;
				dispatchNotifyEvent(NotifyEvent.visibleHeritedFlush);
			}
			break;
		}
		// focusSync is not runNow, so it only runs when a host is available. Focus gain is
		// reported only while the widget is visible; both gain and loss are suppressed while it is
		// disabled, though the cached flag is still updated.
		case focusSync: {
			boolean hasFocus = host.hasFocus(this);
			if (this.focused != hasFocus) {
				this.focused = hasFocus;
				if (isEnabledHerited() && (!hasFocus || isVisibleHerited())) {
					// 1004: focus gained, 1005: focus lost
					FocusEvent focusEvent = new FocusEvent(this,
							hasFocus ? 1004 : 1005);
					// Trigger
					onFocusChanged(host, focusEvent);
					if (this.focusListeners != null) {
						for (int i = 0; i < this.focusListeners.size(); ++i) {
							FocusListener li = this.focusListeners.get(i);
							try {
								if (hasFocus) {
									li.focusGained(focusEvent);
								} else {
									li.focusLost(focusEvent);
								}
							} catch (Throwable t) {
								Log.printStack(t);
							}
						}
					}
				}
			}
			break;
		}
		// The host decides focus; this widget learns the result through a later focusSync.
		case requestFocus: {
			host.setFocus(this);
			break;
		}
		case discardState:
			onDiscardState();
			break;
		default:
			break;
		}
	}
	
	protected boolean onActionPerformed(UI host, ActionEvent actionEvent) {
		return false;
	}
	
	/**
	 * Clearing these flags means a re-enabled widget starts with no hover, no press and no pending
	 * click series.
	 */
	protected void onDiscardState() {
		mouseOver = false;
		dragLeftBounds = false;
		mouseDown = false;
		lastClick = null;
		down = false;
	}
	
	protected void onFocusChanged(UI host, FocusEvent focusEvent) {
	}
	
	protected void onFontChanged(UI host) {		
	}
	
	protected boolean onKeyPressed(UI host, KeyEvent keyEvent) {
		return false;
	}
	
	protected boolean onKeyReleased(UI host, KeyEvent keyEvent) {
		return false;
	}
	
	protected boolean onMouseClicked(UI host, MouseEvent mouseEvent) {
		return false;
	}
	
	protected boolean onMouseDownDragUp(UI host, MouseEvent mouseEvent) {
		return false;
	}
	
	protected boolean onMouseDragged(UI host, MouseEvent mouseEvent) {
		return false;
	}
	
	protected void onMouseEntered(UI host, MouseEvent mouseEvent) {
	}
	
	protected void onMouseExited(UI host, MouseEvent mouseEvent) {
	}
	
	protected boolean onMouseMoved(UI host, MouseEvent mouseEvent) {
		return false;
	}
	
	protected boolean onMousePressed(UI host, MouseEvent mouseEvent) {
		return false;
	}
	
	protected boolean onMouseReleased(UI host, MouseEvent mouseEvent) {
		return false;
	}
	
	protected boolean onMouseWheelMoved(UI host, MouseWheelEvent mouseWheelEvent) {
		return false;
	}
	
	/**
	 * The base version ignores the deltas and recomputes the screen position from the reference.
	 */
	protected void onMove(int dx, int dy) {
		this.dispatchNotifyEvent(NotifyEvent.moveSync);
	}
	
	protected void onParentChanged() {
	}
	
	protected void onStateChanged(ChangeEvent changeEvent) {
	}
	
	protected void onStyleChanged() {
	}
	
	public final void refreshFocus() {
		dispatchNotifyEvent(NotifyEvent.focusSync);
	}
	
	protected boolean removeActionListener(ActionListener li) {
		if (this.actionListeners == null) {
			return false;
		}
		return this.actionListeners.remove(li);
	}
	
	protected void removeAllActionListener() {
		if (this.actionListeners == null) {
			return;
		}
		this.actionListeners.clear();
	}
	
	public final boolean removeAnimator(WidgetAnimator<?> animator) {
		if (this.animators == null) {
			return false;
		}
		return this.animators.remove(animator);
	}
	
	protected boolean removeChangeListener(ChangeListener li) {
		if (changeListeners == null) {
			return false;
		}
		return this.changeListeners.remove(li);
	}
	
	public boolean removeFocusListener(FocusListener li) {
		if (focusListeners == null) {
			return false;
		}
		return this.focusListeners.remove(li);
	}
	
	public final boolean removeKeyListener(KeyListener keyListener) {
		if (this.keyListeners == null) {
			return false;
		}
		return this.keyListeners.remove(keyListener);
	}
	
	public final boolean removeMouseListener(MouseListener mouseListener) {
		if (this.mouseListeners == null) {
			return false;
		}
		return this.mouseListeners.remove(mouseListener);
	}
	
	public final boolean removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
		if (this.mouseMotionListeners == null) {
			return false;
		}
		return this.mouseMotionListeners.remove(mouseMotionListener);
	}
	
	public final boolean removeMouseWheelListener(MouseWheelListener mouseWheelListener) {
		if (this.mouseWheelListeners == null) {
			return false;
		}
		return this.mouseWheelListeners.remove(mouseWheelListener);
	}
	
	/**
	 * Skips hidden widgets and those the renderer reports invisible. A widget opacity other than 1
	 * wraps the drawing in a begin/end opacity pair, so subclasses overriding renderGL get it too.
	 */
	public final void render(UI host) {
		SpriteRenderer renderer = host.getSpriteRenderer();
		if (!isVisibleHerited() || !renderer.isVisible(this))  {
			return;
		}
		boolean isOverlapping = isOverlappingRendering();
		if (isOverlapping) {
			renderer.onOverlap();
		}
		boolean mustRestoreOpacity = this.opacity != 1;
		if (mustRestoreOpacity) {
			renderer.beginOpacity(opacity);
		}
		renderGL(host);
		if (mustRestoreOpacity) {
			renderer.endOpacity();
		}
	}
	
	/**
	 * Draws the background color rectangle, then the current sprite over it, then the border
	 * sprite when hovered and enabled, all inside the insets. The border grows outward by
	 * borderSize on every side. Example: an inner area 96 by 46 with borderSize 1 gets a 98 by 48
	 * border starting one pixel lower-left.
	 */
	protected void renderGL(UI host) {
		if (this.isBackground && !RENDER_BACKGROUND) {
			return;
		}
		SpriteRenderer u = host.getSpriteRenderer();
		int dw = getInsetsWidth();
		int dh = getInsetsHeight();
		Color4 bc = getCurrentBackgroundColor();
		// This local opacity fades a disabled background and is separate from the widget opacity
		// applied in render.
		float opacity = enabledHerited ? 1 : disableFade;
		if (bc.a > 0) {
			u.renderRect(getLocationXOnScreen() + this.insetsLeft, getLocationYOnScreen() + this.insetsBottom, getWidthOnScreen() - dw, getHeightOnScreen() - dh, bc, opacity);
		}
		if (getCurrentBackground() != null) {
			Sprite s = getCurrentBackground();
			u.renderSprite(getLocationXOnScreen() + this.insetsLeft, getLocationYOnScreen() + this.insetsBottom, getWidthOnScreen() - dw, getHeightOnScreen() - dh, s, opacity);
		}
		Sprite border = getBackgroundBorder();
		if (border != null && this.enabledHerited && this.mouseOver) {
			u.renderSprite(getLocationXOnScreen() + this.insetsLeft - this.borderSize, getLocationYOnScreen() + this.insetsBottom - this.borderSize, getWidthOnScreen() - dw + this.borderSize * 2, getHeightOnScreen() - dh + this.borderSize * 2, border, opacity);
		}
	}
	
	public final void requestFocus() {
		dispatchNotifyEvent(NotifyEvent.requestFocus);
	}
	
	/**
	 * The point is not used in the base version; events are blocked only when blocking is on and
	 * the background is opaque.
	 */
	protected boolean resolveBlockEvents(int x, int y) {
		return isBlockEvents() && isBackgroundOpaque();
	}
	
	/**
	 * An explicit reference widget wins over the name; a name is searched from the root on every
	 * call, and null results when neither is set or the name is not found.
	 */
	public final Widget resolveLocationRef() {
		Widget refWidget = locationRefWidget;
		if (refWidget != null) {
			return refWidget;
		} else {
			String s = locationRef;
			return s != null ? getRoot().find(s) : null;
		}
	}
	
	/**
	 * Both flags change together, so one resizeSync covers the change.
	 */
	public final void setAutoPack(boolean autoPack) {
		if (this.autoPackWidth != autoPack || this.autoPackHeight != autoPack) {
			this.autoPackHeight = this.autoPackWidth = autoPack;
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}
	
	public final void setAutoPackHeight(boolean autoPackHeight) {
		if (this.autoPackHeight != autoPackHeight) {
			this.autoPackHeight = autoPackHeight;
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}

	public final void setAutoPackWidth(boolean autoPackWidth) {
		if (this.autoPackWidth != autoPackWidth) {
			this.autoPackWidth = autoPackWidth;
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}
	
	public void setBackground(Sprite background) {
		this.background = background;
	}
	
	public void setBackgroundBorder(Sprite backgroundBorder) {
		this.backgroundBorder = backgroundBorder;
	}
	
	/**
	 * Null is stored as transparent, which keeps backgroundColor non-null for renderGL and
	 * isBackgroundOpaque.
	 */
	public final void setBackgroundColor(Color4 backgroundColor) {
		this.backgroundColor = backgroundColor == null ? Color4.TRANSPARENT : backgroundColor;
	}
	
	public void setBackgroundFocus(Sprite backgroundFocus) {
		this.backgroundFocus = backgroundFocus;
	}
	
	public void setBackgroundOver(Sprite backgroundOver) {
		this.backgroundOver = backgroundOver;
	}
	
	public void setBackgroundOverColor(Color4 backgroundOverColor) {
		this.backgroundOverColor = backgroundOverColor;
	}
	
	public void setBackgroundPress(Sprite backgroundPress) {
		this.backgroundPress = backgroundPress;
	}
	
	public void setBlockEvents(boolean blockEvents) {
		this.blockEvents = blockEvents;
	}
	
	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
	}
	
	public void setDisableFade(float disableFade) {
		this.disableFade = disableFade;
	}
	
	protected final void setDown(boolean b) {
		this.down = b;
	}
	
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			dispatchNotifyEvent(NotifyEvent.enabledHeritedSync);
		}
	}
	
	public void setFocusOwner(Widget focusOwner) {
		this.focusOwner = focusOwner;
	}
	
	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}
	
	/**
	 * The inset change is folded into the layout minimum, the viewport location and the screen
	 * size before moveSync and resizeSync run. Example: insets 2 to 4 on all sides give dw = -4
	 * and dx = -2, so viewport (10, 10, 100, 50) becomes location (12, 12), size (96, 46), and a
	 * layout minimum of 60 becomes 64; a layout minimum of 0 stays 0.
	 */
	public final void setInsets(int top, int left, int bottom, int right) {
		if (this.insetsTop == top && this.insetsLeft == left && this.insetsBottom == bottom
				&& this.insetsRight == right) {
			return;
		}
		int dw = getInsetsWidth() - (left + right);
		int dh = getInsetsHeight() - (top + bottom);
		int dx = this.insetsLeft - left;
		int dy = this.insetsBottom - bottom;
		int minLayoutWidth = getMinWidthLayout();
		int minLayoutHeight = getMinHeightLayout();
		this.insetsTop = top;
		this.insetsLeft = left;
		this.insetsBottom = bottom;
		this.insetsRight = right;
		setMinSizeLayout((minLayoutWidth > 0 ? minLayoutWidth - dw : minLayoutWidth),
				(minLayoutHeight > 0 ? minLayoutHeight - dh : minLayoutHeight));
		setViewportLocation(viewport.x - dx, viewport.y - dy);
		setSizeOnScreen(viewport.width + dw, viewport.height + dh);
		dispatchNotifyEvent(NotifyEvent.moveSync);
		dispatchNotifyEvent(NotifyEvent.resizeSync);
	}
	
	public final void setInsets(Insets insets) {
		setInsets(insets.top, insets.left, insets.bottom, insets.right);
	}
	
	protected final void setIsBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}
	
	/**
	 * Only a change calls onMove, whose base version re-syncs the screen position from the
	 * reference.
	 */
	public final void setLocation(int x, int y) {
		final int oldX = this.locationX, oldY = this.locationY;
		if (oldX != x || oldY != y) {
			this.locationX = x;
			this.locationY = y;
			onMove(x - oldX, y - oldY);
		}
	}
	
	public final void setLocation(Point location) {
		setLocation(location.x, location.y);
	}
	
	public final void setLocationAnchor(Anchor locationAnchor) {
		if (this.locationAnchor != locationAnchor) {
			this.locationAnchor = locationAnchor;
			this.dispatchNotifyEvent(NotifyEvent.moveSync);
		}
	}
	
	public final void setLocationRef(String locationRef) {
		if (!Objects.equals(this.locationRef, locationRef)) {
			this.locationRef = locationRef;
			this.dispatchNotifyEvent(NotifyEvent.moveSync);
		}
	}
	
	public final void setLocationRefWidget(Widget locationRef) {
		if (locationRefWidget != locationRef) {
			locationRefWidget = locationRef;
			dispatchNotifyEvent(NotifyEvent.moveSync);
		}
	}
	
	public final void setLocationRefAnchor(Anchor locationRefAnchor) {
		if (this.locationRefAnchor != locationRefAnchor) {
			this.locationRefAnchor = locationRefAnchor;
			this.dispatchNotifyEvent(NotifyEvent.moveSync);
		}
	}
	
	/**
	 * A negative value keeps that dimension. Example: setMaxSize(-1, 200) changes only the height
	 * cap.
	 */
	public final void setMaxSize(int width, int height) {
		if (width < 0) {
			width = this.maxWidth;
		}
		if (height < 0) {
			height = this.maxHeight;
		}
		if (this.maxWidth == width && this.maxHeight == height) {
			return;
		}
		this.maxWidth = width;
		this.maxHeight = height;
		requestResizeNotify();
	}
	
	public final void setMaxSize(Size size) {
		setMaxSize(size.width, size.height);
	}
	
	public void setMenuPopup(MenuPopup menuPopup) {
		this.menuPopup = menuPopup;
	}
	
	public final void setMinSize(int width, int height) {
		if (width < 0) {
			width = this.minWidth;
		}
		if (height < 0) {
			height = this.minHeight;
		}
		if (this.minWidth == width && this.minHeight == height) {
			return;
		}
		this.minWidth = width;
		this.minHeight = height;
		requestResizeNotify();
	}
	
	public final void setMinSize(Size size) {
		setMinSize(size.width, size.height);
	}
	
	/**
	 * Negative values keep the current dimension, and an unchanged size sends no events.
	 */
	protected final void setMinSizeLayout(int width, int height) {
		if (width < 0) {
			width = this.minWidthLayout;
		}
		if (height < 0) {
			height = this.minHeightLayout;
		}
		if (this.minWidthLayout == width && this.minHeightLayout == height) {
			return;
		}
		this.minWidthLayout = width;
		this.minHeightLayout = height;
		requestResizeNotify();
	}
	
	public void setMouseOverOnDrag(boolean mouseOverOnDrag) {
		this.mouseOverOnDrag = mouseOverOnDrag;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	/**
	 * The hook runs first, then enabled and visible states are re-inherited before position and
	 * size are re-synced, so layout sees the new inherited states.
	 */
	protected final void setParent(Panel parent) {
		if (this.parent != parent) {
			this.parent = parent;
			this.onParentChanged();
			this.dispatchNotifyEvent(NotifyEvent.enabledHeritedSync);
			this.dispatchNotifyEvent(NotifyEvent.visibleHeritedSync);
			this.dispatchNotifyEvent(NotifyEvent.moveSync);
			this.dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}
	
	public void setPopup(Widget popup) {
		this.popup = popup;
	}

	/**
	 * Negative values keep the current dimension. A visible widget also queues a resize on a
	 * parent that has a layout; a hidden one only re-syncs itself.
	 */
	public final void setSize(int width, int height) {
		if (width < 0) {
			width = this.width;
		}
		if (height < 0) {
			height = this.height;
		}
		if (this.width == width && this.height == height) {
			return;
		}
		this.width = width;
		this.height = height;
		if (isVisibleHerited()) {
			requestResizeNotify();
		} else {
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}
	
	public final void setSize(Size size) {
		setSize(size.width, size.height);
	}
	
	/**
	 * Negative values keep the current on-screen dimension; a real change recomputes the inner
	 * viewport and fires resized.
	 */
	public final void setSizeOnScreen(int width, int height) {
		final int oldWidth = viewport.width, oldHeight = viewport.height;
		if (width < 0) {
			width = oldWidth;
		}
		if (height < 0) {
			height = oldHeight;
		}
		if (oldWidth == width && oldHeight == height) {
			return;
		}
		this.viewport.setSize(width, height);
		updateViewportInternal(true);
		dispatchNotifyEvent(NotifyEvent.resized);
	}
	
	/**
	 * Only records the name; the style itself is looked up and applied in the next update.
	 */
	public final void setStyle(String style) {
		if (Objects.equals(this.styleName, style)) {
			return;
		}
		this.styleName = style;
		this.appliedStyleChangeId = 0;
	}
	
	public void setTooltip(Widget tooltip) {
		this.tooltip = tooltip;
	}
	
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			dispatchNotifyEvent(NotifyEvent.visibleHeritedSync);
		}
	}
	
	@Override
	public String toString() {
		return "widget:" + name;
	}
	
	/**
	 * The traversal decides per widget; on DEEP_TRAVERSAL popup, tooltip and menu popup are
	 * visited in order until one returns END, which is then passed up. Otherwise this widget's own
	 * status is returned.
	 */
	public WidgetTraversal.Status traverse(WidgetTraversal traversal) {
		WidgetTraversal.Status status = traversal.traverse(this);
		if (status == WidgetTraversal.Status.DEEP_TRAVERSAL) {
			WidgetTraversal.Status childStatus = status;
			Widget popup = this.popup;
			if (childStatus != WidgetTraversal.Status.END && popup != null) {
				childStatus = popup.traverse(traversal);
			}
			Widget tooltip = this.tooltip;
			if (childStatus != WidgetTraversal.Status.END && tooltip != null) {
				childStatus = tooltip.traverse(traversal);
			}
			MenuPopup menuPopup = this.menuPopup;
			if (childStatus != WidgetTraversal.Status.END && menuPopup != null) {
				childStatus = menuPopup.traverse(traversal);
			}
			if (childStatus == WidgetTraversal.Status.END) {
				return WidgetTraversal.Status.END;
			}
		}
		return status;
	}
	
	/**
	 * The parent is queued only when it has a layout, since only a layout reacts to a child's
	 * size.
	 */
	private final void requestResizeNotify() {
		dispatchNotifyEvent(NotifyEvent.resizeSync);
		Panel p = this.parent;
		if (p != null && p.getLayout() != null) {
			p.delayNotifyEvent(NotifyEvent.resizeSync);
		}
	}
	
	/**
	 * Any hover change clears dragLeftBounds, so a drag that comes back inside and then exits gets
	 * a fresh value from the next move.
	 */
	private final void setMouseOver(boolean mouseOver) {
		if (this.mouseOver == mouseOver) {
			return;
		}
		this.mouseOver = mouseOver;
		this.dragLeftBounds = false;
	}
	
	
	/**
	 * True while deferred events are still queued.
	 */
	protected final boolean triggerChildsUpdate() {
		List<NotifyEvent> rlist = pendingNotifyEvents();
		return !rlist.isEmpty();
	}
	
	public final boolean uiFireAction(UI host, InputEvent ev, String command) {
		return fireAction(host, ev, command);
	}
	
	/**
	 * Per-frame work in a fixed order: style and font changes, popups, background change, queued
	 * events, then animators; hidden widgets skip all of it.
	 */
	public void update(UI host, long dt) {
		if (!isVisibleHerited()) {
			return;
		}
		
		Theme theme = host.getTheme();
		{
			final int fc = theme.getFontChangeId();
			final int styleChangeId = theme.getStyleChangeId();
			// The style is looked up only when the theme's change id moved; a null style is stored
			// but not applied.
			if (appliedStyleChangeId != styleChangeId) {
				appliedStyleChangeId = styleChangeId;
				if (this.styleName != null) {
					Style s = host.getTheme().getStyle(this.styleName);
					//If changed, maybe null
					if (style != s) {
						style = s;
						if (s != null) {
							try {
								s.apply(host, this);
							} catch (Throwable t) {
								Log.printStack(t);
							}
							onStyleChanged();
						}
					}
				}
			}
			// Font is re-resolved when the theme's font id changed, when a named font has not
			// loaded yet, or when the requested size no longer matches the resolved one;
			// onFontChanged fires only if the font or its size really differs.
			if (this.fontChangeId != fc || (this.fontName != null && lastFont == null)
					|| lastFontSize != resolveFontSize(lastFont)) {
				//Mark as applied
				this.fontChangeId = fc;
				if (this.fontName == null) {
					lastFontSize = -1;
				} else {
					IFont f = host.getTheme().getFontIfLoaded(this.fontName);
					int newFontSize = resolveFontSize(f);
					if (lastFont != f || this.lastFontSize != newFontSize) {
						lastFont = f;
						lastFontSize = newFontSize;
						onFontChanged(host);
					}
				}
				
			}
		}
		
		//Update popup if need
		if (isRenderingAndEnabled()) {
			if(menuPopup != null && menuPopup.isVisible()) {
				host.setPopup(menuPopup);
			} else if (this.popup != null && this.popup.isVisible()) {
				host.setPopup(this.popup);
			} else if (this.tooltip != null && mouseOver) {
				host.setTooltip(this.tooltip);
			}
		} else {
			if (this.menuPopup != null && this.menuPopup.isVisible()) {
				this.menuPopup.setVisible(false);
			}
			if (this.popup != null && this.popup.isVisible()) {
				this.popup.setVisible(false);
			}
			// The tooltip is not hidden here
		}

		// A new background texture may change the scale-9 borders, so the inner viewport, minimum
		// size and screen size are recomputed right away, not through the queue.
		Sprite br = getRefBackground();
		TextureID backgroundTexture = br != null ? br.getTextureID() : null;
		if (this.backgroundTextureId != backgroundTexture) {
			this.backgroundTextureId = backgroundTexture;
			updateViewportInternal(true);
			
			notifyEvent(host, NotifyEvent.minSync);
			notifyEvent(host, NotifyEvent.resizeSync);
		}
		
		this.sizeChanged = false;
		//Process pending events if need
		final List<NotifyEvent> rlist = pendingNotifyEvents();
		if (!rlist.isEmpty()) {
			// At most maxI + 1 events are drained per update, and draining stops early once
			// minSync reports an auto-pack move. Example: with 3 events queued, up to 4 run, and
			// events queued beyond that wait for the next update. The lock is held only for each
			// removal, so notifyEvent may queue more events while it runs.
			final int maxI = rlist.size();
			int i = 0;
			while(!rlist.isEmpty()) {
				NotifyEvent event;
				synchronized (rlist) {
					if (rlist.isEmpty()) {
						break;
					} else {
						event = rlist.remove(0);
					}
				}
				notifyEvent(host, event);
				++i;
				//If size changed, need to recompute (re-layout)
				//or too much iteration
				if (sizeChanged || (i > maxI)) {
					break;
				}
			}
		}
		// Animators run after layout events, so they see the positions and sizes of this frame.
		fireAnimator(dt);
	}
	
	/**
	 * Only watchers whose reference still resolves to this widget are re-synced; stale entries are
	 * skipped without being removed.
	 */
	protected final void updateListenersForPosition() {
		//Check for position watchers
		if (positionWatchers != null && !positionWatchers.isEmpty()) {
			for (Widget w : positionWatchers) {
				if (w.resolveLocationRef() == this) {
					w.dispatchNotifyEvent(NotifyEvent.moveSync);
				}
			}
		}
	}

	/**
	 * The base minimum is the non-stretchable part of the reference sprite in each auto-packed
	 * dimension, otherwise 0. Example: a 64 by 32 sprite with scale-9 width 48 and height 16 gives
	 * (16, 16) when both dimensions auto-pack.
	 */
	protected void updateMinViewport(Viewport vp) {
		final Sprite s = getRefBackground();
		int w = 0, h = 0;
		if (s != null) {
			w = isAutoPackWidth() ? s.getWidth() - s.getScale9Width() : 0;
			h = isAutoPackHeight() ? s.getHeight() - s.getScale9Height() : 0;
		}
		vp.set(0, 0, w, h);
	}
	
	/**
	 * Inner rectangle is the viewport shrunk by insets and sprite borders. Example: viewport (10,
	 * 20, 100, 50), insets of 2, sprite scale-9 left 6, bottom 4, width 12, height 8 give (18, 26,
	 * 84, 38). A moved event is sent only when asked and the inner origin actually changed.
	 */
	private final void updateViewportInternal(boolean notifyMoved) {
		//Compute with border
		final int x = this.viewport.x + getViewportBorderLeft();
		final int y = this.viewport.y + getViewportBorderBottom();
		final int width = this.viewport.width - getViewportBorderWidth();
		final int height = this.viewport.height - getViewportBorderHeight();
		boolean moved = x != this.viewportInternal.x || y != this.viewportInternal.y;
		this.viewportInternal.set(x, y, width, height);
		if (notifyMoved && moved) {
			dispatchNotifyEvent(NotifyEvent.moved);
		}
	}

}
