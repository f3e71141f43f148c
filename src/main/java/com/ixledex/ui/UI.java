package com.ixledex.ui;

import com.ixledex.camera.Viewport;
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
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.layout.PopupLayout;
import com.ixledex.ui.widget.Widget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UI implements FocusListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	/**
	 * Shared by every UI instance, so tooltip layout is meant to run on one thread at a time.
	 */
	private static final Insets tempInsets = new Insets();
	/**
	 * Set only for the duration of update on the calling thread and reset to null when it returns.
	 */
	private static final ThreadLocal<UI> CURRENT = new ThreadLocal<UI>();
	public static float SCALE = 1.0f;

	private final ConcurrentLinkedQueue<InputEvent> eventQueue = new ConcurrentLinkedQueue<InputEvent>();
	/**
	 * Shared by dispatchMouseMovedTo; only its coordinates change between uses.
	 */
	private final MouseEvent mouseMoveEvent = new MouseEvent(null, 503, 0L, 0, 0, 0, 0, 0);
	private final SpriteRenderer spriteRenderer = new SpriteRenderer(this);
	private final Viewport currentViewport = new Viewport();
	private final PopupLayout popupLayout = new PopupLayout(this);
	private final Scissor scissor = new Scissor();

	private final CopyOnWriteArrayList<Widget> dialogs = new CopyOnWriteArrayList<Widget>();

	private final Map<Widget, Widget> focusReturns = new ConcurrentHashMap<Widget, Widget>();

	private final AssetManager assets;
	private final Theme theme;
	public int flag;
	private boolean windowFocused = true;
	private int mouseX, mouseY;
    private Widget contents;
    private Widget popup;
    private Widget dialog;
    private Widget focus;
    private Widget tooltip;
    private boolean pointerLocked;
    private boolean mouseMovedPending;
	private UiListener uiListener;

	@Deprecated
	public boolean bestUpdateConvergence = true;

	private long tooltipTime, tooltipDelay;

	public UI(Theme theme, AssetManager assets) {
		this.theme = theme;
		this.assets = assets;
	}

	/**
	 * Renders the contents, the open dialogs, the popup and the tooltip. Calling
	 * {@link UI#update(ISceneTarget, Viewport, long)} is usually followed by a call to this method.
	 */
	public final void render(IGLApi gl, Viewport viewport) {
		Widget content = this.contents;
		Widget popup = this.popup;
		Widget tooltip = this.tooltip;

		if ((content != null) || (dialog != null)) {
			spriteRenderer.start(gl, viewport);

			try {
				if (content != null) {
					content.render(this);
					spriteRenderer.flush();
				}

				for (int i = 0; i < dialogs.size(); i++) {
					dialogs.get(i).render(this);
					spriteRenderer.flush();
				}

				if (popup != null) popup.render(this);

				if ((tooltip != null) && tooltip.isVisibleHerited()) tooltip.render(this);
			} catch (Throwable error) {
				Log.printStack(error);
			}
			spriteRenderer.end();
		}
	}

	/**
	 * Processes the queued input events, then updates the contents, the top dialog, the popup
	 * and the tooltip. While this method runs, this UI is returned by {@link #getIfCurrent()}
	 * on the calling thread.
	 */
	public final void update(ISceneTarget coordinateSystem, Viewport converter, long lastInterval) {
		CURRENT.set(this);

		currentViewport.set(converter);
		scissor.clear();

		// Cleared before events and widgets run; a widget under the mouse sets it again during
		// this update if it still wants a tooltip.
		setTooltip(null);

		processEvents(coordinateSystem, currentViewport);

		Widget focus = this.focus;
		if ((focus != null) && !focus.isRenderingAndEnabled()) moveFocus(true);

		Widget content = this.contents;
		if (content != null) content.update(this, lastInterval);

		Widget dialog = this.updateTopDialog();

		if (dialog != null) {
			dialog.forceSize(currentViewport.width, currentViewport.height);
			dialog.update(this, lastInterval);
		}

		Widget popup = this.getPopup();
		if (popup != null) {
			// Updating a popup may open another one; the new popup gets its own update in the same
			// frame, at most four updates in all, so popups that keep replacing each other cannot
			// loop forever.
			for (int i = 0; ; i++) {
				popup.update(this, lastInterval);

				Widget newPopup = this.getPopup();

				if ((newPopup == null) || (newPopup == popup)) break;
				if (i >= 3) break;
				popup = newPopup;
			}
		}

		Widget tooltip = this.tooltip;
		if (tooltip != null) {
			tooltipTime += lastInterval;
			tooltipDelay = 200L;

			// The tooltip stays hidden until it has been supplied for more than 500 ms in a row.
			// Because update clears it first, a widget has to set it again on every frame for
			// tooltipTime to keep growing.
			if (tooltipTime > 500L) {
				tooltip.setVisible(true);
				tooltip.getInsets(tempInsets);
				popupLayout.popAtPoint(tooltip, mouseX, mouseY, tooltip.getConstraint().anchor,
					tempInsets);
				tooltip.update(this, lastInterval);
			} else {
				tooltip.setVisible(false);
			}
		} else if ((tooltipDelay -= lastInterval) < 0) {
			tooltipTime = 0L;
			tooltipDelay = -1L;
		}

		CURRENT.set(null);
	}

	private Widget updateTopDialog() {
		Widget newDialog = this.dialog;

		if ((newDialog != null) && !newDialog.isVisible()) {
			dialogs.remove(newDialog);
			newDialog = null;
		}

		// Walks down from the top of the stack, dropping dialogs that were hidden, until a visible
		// one is found or the stack is empty.
		while ((newDialog == null) && !dialogs.isEmpty()) {
			newDialog = dialogs.get(dialogs.size() - 1);
			if (!newDialog.isVisible()) {
				dialogs.remove(newDialog);
				newDialog = null;
			}
		}

		Widget oldDialog = this.dialog;
		// Nothing changed, so focus and popup are left as they are; the steps below run only when
		// the top dialog changes.
		if (oldDialog == newDialog) return this.dialog;

		this.dialog = newDialog;
		// The widgets under the mouse may differ now, so a synthetic mouse move is sent on the
		// next consumeMouseMoved.
		mouseMovedPending = true;

		Widget popup = getPopup();
		// A popup that does not belong to the new top dialog is closed, since input would
		// otherwise reach a widget behind the dialog.
		if ((popup != null) && (newDialog != null) && !newDialog.contains(popup)) setPopup(null);

		if (newDialog != null) {
			Widget focus = this.focus;
			// When the old top dialog was closed, the focus saved when it opened is restored
			// instead.
			if ((oldDialog != null) && !dialogs.contains(oldDialog)) {
				focus = focusReturns.remove(oldDialog);
				setFocus((focus != null) ? focus : newDialog.focusTraversal(true));
				return this.dialog;
			}
			// The focus held before the dialog opened is stored so that it returns when this
			// dialog closes.
			if (focus != null) focusReturns.put(newDialog, focus);

			newDialog = newDialog.focusTraversal(true);
			setFocus(newDialog);
		} else if (oldDialog != null) {
			// Restores the focus saved when the closed dialog opened; null clears the focus if
			// none was saved.
			newDialog = focusReturns.remove(oldDialog);
			setFocus(newDialog);
		}

		return this.dialog;
	}

	/**
	 * Returns the instance of UI that is currently being updated in the current thread, or null.
	 */
	@Deprecated
	public static UI getIfCurrent() {
		return CURRENT.get();
	}

	/**
	 * Opens the widget as a dialog on top of the others.
	 */
	public final void addDialog(Widget widget) {
		dialogs.add(widget);
		// Resetting the cached top dialog makes updateTopDialog treat the added widget as a
		// change, so focus moves into it even when it was already at the top.
		dialog = null;
		updateTopDialog();
	}

	/**
	 * Removes all dialogs.
	 */
	public final void closeAllDialogs() {
		dialogs.clear();
		dialog = null;
	}

	public final AssetManager getAssets() {
		return this.assets;
	}

	/**
	 * Returns the content set, or null
	 *
	 * @see #setContents(Widget)
	 */
	public final Widget getContents() {
		return this.contents;
	}

	/**
	 * @return the viewport copied at the start of the last update, the coordinate system
	 *         in which layout and rendering operations take place.
	 */
	public final Viewport getCurrentViewport() {
		return this.currentViewport;
	}

	/**
	 * Brings the focus target, or null.
	 *
	 * @see #setFocus(Widget)
	 */
	public final Widget getFocus() {
		return this.focus;
	}

	/**
	 * Retrieves the last x coordinate representation of the mouse position.
	 */
	public final int getMouseX() {
		return mouseX;
	}

	/**
	 * Retrieves the last y coordinate representation of the mouse position.
	 */
	public final int getMouseY() {
		return mouseY;
	}

	/**
	 * @return the number of opened dialogs.
	 */
	public final int getNumDialogs() {
		return dialogs.size();
	}

	/**
	 * Returns a popup which is currently open, or null.
	 *
	 * @see #setPopup(Widget)
	 */
	public final Widget getPopup() {
		Widget newPopup = this.popup;
		if ((newPopup != null) && !newPopup.isVisible()) {
			setPopup(null);
			newPopup = null;
		}
		return newPopup;
	}

	/**
	 * Returns the layout used to place popups and tooltips.
	 */
	public final PopupLayout getPopupLayout() {
		return this.popupLayout;
	}

	/**
	 * Provides non-null to perform clipping operations.
	 */
	public final Scissor getScissor() {
		return this.scissor;
	}

	/**
	 * @return a appropriated renderer for widgets.
	 */
	public final SpriteRenderer getSpriteRenderer() {
		return this.spriteRenderer;
	}

	public final Theme getTheme() {
		return this.theme;
	}

	/**
	 * @return tooltip or null
	 */
	public final Widget getTooltip() {
		return this.tooltip;
	}

	@Override
	public final void focusGained(FocusEvent e) {
		queueEvent(e);
	}

	@Override
	public final void focusLost(FocusEvent e) {
		queueEvent(e);
	}

	public final UiListener getUiListener() {
		return this.uiListener;
	}

	/**
	 * Tests whether the associated widget has focus.
	 * <p>
	 * A widget has focus if that widget refers to
	 * {@link UI#getFocus()}, and the main window currently has input focus.
	 *
	 * @param widget can be the focus target.
	 * @return true if and only if the focus target is widget.
	 */
	public final boolean hasFocus(Widget widget) {
		return (this.focus == widget) && this.windowFocused;
	}

	/**
	 * Returns true if, and only if, a popup or dialog is active and does not contain the widget.
	 *
	 * @param widget the widget to test.
	 */
	public final boolean isUnderPopupOrDialog(Widget widget) {
		Widget popup = getPopup();

		if (popup != null) return !popup.contains(widget);

		popup = updateTopDialog();
		return (popup != null) && !popup.contains(widget);
	}

	@Override
	public final boolean keyPressed(KeyEvent e) {
		queueEvent(e);
		return false;
	}

	@Override
	public final boolean keyReleased(KeyEvent e) {
		queueEvent(e);
		return false;
	}

	@Override
	public final boolean mouseClicked(MouseEvent e) {
		if (!pointerLocked) queueEvent(e);
		return false;
	}

	@Override
	public final boolean mouseDragged(MouseEvent e) {
		if (!pointerLocked) queueEvent(e);
		return false;
	}

	@Override
	public final void mouseEntered(MouseEvent e) {
		queueEvent(e);
	}

	@Override
	public final void mouseExited(MouseEvent e) {
		queueEvent(e);
	}

	@Override
	public final boolean mouseMoved(MouseEvent e) {
		if (!pointerLocked) queueEvent(e);
		return false;
	}

	@Override
	public final boolean mousePressed(MouseEvent e) {
		if (!pointerLocked) queueEvent(e);
		return false;
	}

	@Override
	public final boolean mouseReleased(MouseEvent e) {
		if (!pointerLocked) queueEvent(e.withClickCount(1));
		return false;
	}

	@Override
	public final boolean mouseWheelMoved(MouseWheelEvent e) {
		if (!pointerLocked) queueEvent(e);
		return false;
	}

	/**
	 * Fires the named action on the target widget.
	 */
	public final void performAction(Widget target, InputEvent trigger, String name) {
		target.uiFireAction(this, trigger, name);
	}

	/**
	 * Gives the focus to the focusable widget found from the given one, or removes it with null.
	 * <p>
	 * When the focus changes, both the previous and the new focus target are refreshed.
	 */
	public final void setFocus(Widget widget) {
		if (widget != null) {
			widget = widget.getFocusable();
			if (widget == null) return;
		}

		Widget oldFocus = this.focus;
		if (oldFocus == widget) return;

		this.focus = widget;

		if (oldFocus != null) oldFocus.refreshFocus();
		if (widget != null) widget.refreshFocus();
	}

	/**
	 * Opens the widget as the popup, or closes the current popup with null. The focus moves
	 * into a new popup and returns to the previous focus target when the popup closes.
	 *
	 * @param widget the popup, or null.
	 * @see #setFocus(Widget)
	 * @see #getPopup()
	 * @see #setTooltip(Widget)
	 */
	public final void setPopup(Widget widget) {
		// A hidden widget, or one that already has a parent, cannot become the popup; the current
		// popup is kept instead.
		if ((widget != null) && (!widget.isVisible() || (widget.getParent() != null))) widget = this.popup;

		Widget oldPopup = this.popup;

		// a new popup must belong to the top dialog, if there is one
		if ((oldPopup != widget) && (widget != null)) {
			Widget body = updateTopDialog();

			if ((body != null) && !body.contains(widget)) {
				widget.setVisible(false);
				widget = null;
			}
		}

		// Read again because updateTopDialog above can close the popup through its own call to
		// setPopup.
		oldPopup = this.popup;
		if (oldPopup == widget) return;

		if (oldPopup != null) oldPopup.setVisible(false);

		this.popup = widget;

		if (widget != null) {
			Widget focus = this.focus;
			// As with dialogs, the previous focus is stored under the popup and restored when the
			// popup closes.
			if (focus != null) focusReturns.put(widget, focus);

			setFocus(widget.focusTraversal(true));
		} else if (oldPopup != null) {
			widget = focusReturns.remove(oldPopup);
			setFocus(widget);
		}
	}

	/**
	 * Sets the tooltip. It is cleared at the start of each
	 * {@link #update(ISceneTarget, Viewport, long)} call and shown once it has been
	 * supplied for long enough.
	 *
	 * @param widget the tooltip, or null.
	 * @see #getTooltip()
	 * @see #setPopup(Widget)
	 */
	public final void setTooltip(Widget widget) {
		this.tooltip = widget;
	}

	public final void setUiListener(UiListener uiListener) {
		this.uiListener = uiListener;
	}

	/**
	 * Sets the content widget, or null. A change clears the popup, the focus and the pending events.
	 *
	 * @see #getContents()
	 */
	public final void setContents(Widget newContents) {
		Widget content = this.contents;
		if (content != newContents) {
			// Saved focus targets and queued events belong to the old contents, so they are
			// dropped with it.
			this.focusReturns.clear();
			this.eventQueue.clear();

			setPopup(null);
			setFocus(null);
			this.contents = newContents;
		}
	}

	private boolean consumeMouseMoved() {
		final Widget root = dialog;
		final boolean pending = mouseMovedPending;
		mouseMovedPending = false;

		if (pending && (root != null)) {
			// A new event is used here, not mouseMoveEvent, so this dispatch to the dialog leaves
			// the shared event untouched.
			final MouseEvent reusableEvent = new MouseEvent(null, 503, 0L, 0, mouseX, mouseY, 0, 0);
			root.dispatchMouseMoved(this, reusableEvent, EventState.IGNORED);
		}

		return pending;
	}

	/**
	 * The focus target gets the event first; if it does not handle it, the popup, else the dialog,
	 * else the contents get it, so only the topmost layer sees unhandled keys.
	 */
	private boolean dispatchKeyToWidgets(KeyEvent event, Widget contents, Widget selection, Widget popup) {
		Widget focus = getFocus();
		boolean alreadyInHandled = false;

		if (focus != null) {
			alreadyInHandled = focus.dispatchKeyEvent(this, event, true);
		}

		if (!alreadyInHandled) {
			if (popup != null) {
				alreadyInHandled = popup.dispatchKeyEvent(this, event, false);
			} else if (selection != null) {
				alreadyInHandled = selection.dispatchKeyEvent(this, event, false);
			} else if (contents != null) {
				alreadyInHandled = contents.dispatchKeyEvent(this, event, false);
			}
		}

		return alreadyInHandled;
	}

	private void dispatchMouseMovedTo(Widget popup, Widget dialog, Widget contents) {
		// One MouseEvent object is reused for every synthetic move, so its coordinates are
		// overwritten on each call.
		mouseMoveEvent.setX(mouseX);
		mouseMoveEvent.setY(mouseY);
		if (popup != null) {
			popup.dispatchMouseMoved(this, mouseMoveEvent, EventState.IGNORED);
		} else if (dialog != null) {
			dialog.dispatchMouseMoved(this, mouseMoveEvent, EventState.IGNORED);
		} else if (contents != null) {
			contents.dispatchMouseMoved(this, mouseMoveEvent, EventState.IGNORED);
		}
	}

	private void moveFocus(boolean forward) {
		final Widget content = this.contents;
		final Widget dialog = updateTopDialog();
		final Widget popup = getPopup();

		Widget selected = null;
		if (popup != null) {
			selected = popup.focusTraversal(forward);
		} else if (dialog != null) {
			selected = dialog.focusTraversal(forward);
		} else if (content != null) {
			selected = content.focusTraversal(forward);
		} else {
			return;
		}

		setFocus(selected);
	}

	protected final void processEvents(ISceneTarget screenTarget, Viewport converter) {
		Widget contents = this.contents;
		Widget dialog = updateTopDialog();
		Widget popup = getPopup();

		// With nothing to receive input, pending events are discarded rather than kept for later
		// contents.
		if ((contents == null) && (dialog == null)) {
			eventQueue.clear();
			return;
		}

		int coordX = 0, coordY = 0;

		if (converter != null) {
			coordX = converter.x;
			coordY = converter.y;
		}

		final int receiverHeight = screenTarget.getComponent().getSize().height;
		final IInput keyboard;

		IScene scene = screenTarget.getScene();
		if (scene instanceof Scene) {
			keyboard = ((Scene)scene).getInput();
		} else {
			keyboard = null;
		}

		final boolean oldPointerState = pointerLocked;
		// The pointer lock state is read from the scene input once per update; while locked, mouse
		// events are not queued at all.
		pointerLocked = (keyboard != null) && keyboard.isPointerLocked();

		// When the pointer lock ends, a release is sent to the contents so that no widget stays in
		// a pressed state.
		if (oldPointerState && !pointerLocked && (contents != null)) {
			final MouseEvent reusableEvent = new MouseEvent(null, 502, 0L, 0, mouseX, mouseY, 0, 1);
			contents.dispatchMouseReleased(this, reusableEvent);
		}

		if (consumeMouseMoved()) {
			dispatchMouseMovedTo(popup, dialog, contents);
		}

		// While a popup is open over a dialog, or any layer covers the contents, the widgets
		// underneath drop their hover or pressed state.
		if ((dialog != null) && (popup != null)) {
			if (dialog.isMouseOver()) dialog.dispatchNotifyEvent(Widget.NotifyEvent.discardState);
		}

		if ((popup != null) || (dialog != null)) {
			if ((contents != null) && contents.isMouseOver()) {
				contents.dispatchNotifyEvent(Widget.NotifyEvent.discardState);
			}
		}

		while (true) {
			InputEvent poppedEvent = eventQueue.poll();
			if (poppedEvent == null) break;

			// Every event starts with an empty clip so one dispatch cannot leave clipping behind
			// for the next.
			scissor.clear();

			int eventX = 0, eventY = 0;

			// convert to UI coordinates, with y going up from the bottom of the viewport
			if (poppedEvent instanceof MouseEvent) {
				final MouseEvent mouseEvent = (MouseEvent)poppedEvent;
				eventX = mouseEvent.getX();
				eventY = mouseEvent.getY();
				// The event object is reused by its sender, so its original coordinates are saved
				// in eventX and eventY and written back after dispatch. Example: with
				// receiverHeight 600, viewport y 20 and event y 100, the UI sees y = 600 - 100 -
				// 20 = 480.
				mouseEvent.setX(eventX - coordX);
				mouseEvent.setY(receiverHeight - eventY - coordY);
			}

			final int myEvent = poppedEvent.getID();
			switch (myEvent) {
			case 1004:
				setWindowFocused(true);
				break;

			case 1005:
				setWindowFocused(false);
				break;

			case 501: {
				setWindowFocused(true);

				MouseEvent mouseEvent = (MouseEvent)poppedEvent;

				saveMousePosition(mouseEvent);

				// a left click outside the popup closes it and is not dispatched
				if ((popup != null) && (mouseEvent.getButton() == 1)) {
					if (!popup.isOver(mouseEvent.getX(), mouseEvent.getY())) {
						popup.setVisible(false);
						// getPopup returns null after the popup is hidden, and a move is
						// dispatched so hover state moves to the layer now underneath.
						popup = getPopup();
						dispatchMouseMovedTo(popup, dialog, contents);
						break;
					}
				}

				if (popup != null) {
					popup.dispatchMousePressed(this, mouseEvent);
				} else if (dialog != null) {
					dialog.dispatchMousePressed(this, mouseEvent);
				} else if (contents != null) {
					contents.dispatchMousePressed(this, mouseEvent);
				}

			}
				break;

			case 502: {
				MouseEvent mouseEvent = (MouseEvent)poppedEvent;

				saveMousePosition(mouseEvent);

				if (popup != null) {
					popup.dispatchMouseReleased(this, mouseEvent);
				} else if (dialog != null) {
					dialog.dispatchMouseReleased(this, mouseEvent);
				} else if (contents != null) {
					contents.dispatchMouseReleased(this, mouseEvent);
				}
			}
				break;

			case 507: {
				final MouseWheelEvent wheelEvent = (MouseWheelEvent)poppedEvent;
				if (popup != null) {
					popup.dispatchMouseWheelMoved(this, wheelEvent);
				} else if (dialog != null) {
					dialog.dispatchMouseWheelMoved(this, wheelEvent);
				} else if (contents != null) {
					contents.dispatchMouseWheelMoved(this, wheelEvent);
				}
			}
				break;

			case 401: {
				final KeyEvent keyEvent = (KeyEvent)poppedEvent;

				if (!dispatchKeyToWidgets(keyEvent, contents, dialog, popup)) {
					// unhandled tab moves the focus, backwards with shift
					if ((keyEvent.getKeyCode() == 9) && !keyEvent.isControlDown()) {
						Widget newFocusTarget = null;
						if (keyEvent.isShiftDown()) {
							if (focus != null) {
								newFocusTarget = focus.focusTraversal(false);
							}
							if (newFocusTarget != null) {
								setFocus(newFocusTarget);
							} else {
								moveFocus(false);
							}
						} else {
							if (focus != null) {
								newFocusTarget = focus.focusTraversal(true);
							}
							if (newFocusTarget != null) {
								setFocus(newFocusTarget);
							} else {
								moveFocus(true);
							}
						}
					}
				}
			}
				break;

			case 402: {
				final KeyEvent keyEvent = (KeyEvent)poppedEvent;

				// escape clears the focus and closes the popup, without dispatching the key
				if (keyEvent.getKeyCode() == 27) {
					setFocus(null);

					if (popup != null) {
						popup.setVisible(false);
						popup = this.getPopup();
						dispatchMouseMovedTo(popup, dialog, contents);
						break;
					}
				}

				dispatchKeyToWidgets(keyEvent, contents, dialog, popup);
			}
				break;

			case 504:
				dispatchMouseMovedTo(popup, dialog, contents);
				break;

			case 505:
				if (popup != null) {
					popup.dispatchNotifyEvent(Widget.NotifyEvent.discardState);
				} else if (dialog != null) {
					dialog.dispatchNotifyEvent(Widget.NotifyEvent.discardState);
				} else if (contents != null) {
					contents.dispatchNotifyEvent(Widget.NotifyEvent.discardState);
				}
				break;

			case 506:
				// A drag is handled like a move, using a copy of the event with the move ID.
				poppedEvent = ((MouseEvent)poppedEvent).withID(503);
				// fallthrough
			case 503: {
				MouseEvent mouseEvent = (MouseEvent)poppedEvent;

				saveMousePosition(mouseEvent);

				if (popup != null) {
					popup.dispatchMouseMoved(this, mouseEvent, EventState.IGNORED);
				} else if (dialog != null) {
					dialog.dispatchMouseMoved(this, mouseEvent, EventState.IGNORED);
				} else if (contents != null) {
					contents.dispatchMouseMoved(this, mouseEvent, EventState.IGNORED);
				}
			}
				break;

			default:
				break;
			}

			// Dispatching may open or close dialogs and popups, so the layers are read again
			// before the next event.
			dialog = updateTopDialog();
			popup = getPopup();

			if (consumeMouseMoved()) dispatchMouseMovedTo(popup, dialog, contents);

			// Restores the screen coordinates converted above, so a listener that kept the same
			// event object still sees the values it queued.
			if (poppedEvent instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent)poppedEvent;
				mouseEvent.setX(eventX);
				mouseEvent.setY(eventY);
			}
		}
	}

	private void queueEvent(InputEvent event) {
		eventQueue.add(event);
	}

	public final void registerListeners(IComponent c) {
		c.addKeyListener(this);
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		c.addMouseWheelListener(this);
		c.addFocusListener(this);
	}

	public final void unregisterListeners(IComponent c) {
		c.removeKeyListener(this);
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);
		c.removeMouseWheelListener(this);
		c.removeFocusListener(this);
	}

	private void saveMousePosition(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
	}

	private void setWindowFocused(boolean focused) {
		if (windowFocused == focused) return;

		windowFocused = focused;
		if (focus != null) {
			focus.refreshFocus();
		}
	}

	public static AssetManager createAssets() {
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assets.setReadTextureAsync(true);
		return assets;
	}

	/**
	 * Truncates toward zero; with SCALE 1.5, scale(11) returns 16.
	 */
	public static final int scale(int value) {
		return (int)(value * SCALE);
	}

}
