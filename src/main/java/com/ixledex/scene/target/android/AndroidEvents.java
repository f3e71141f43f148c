/*
 * Bridges an Android view's touch, key and focus callbacks to the engine's own listeners,
 * registering itself on the view in the constructor. Touch is emulated as a single mouse button. A
 * down becomes an optional move plus a press, and a move becomes a drag when the position changed.
 * An up becomes a release, followed by a click when the finger stayed within the click tolerance
 * of the press point. Keys are translated from Android key codes to engine codes and sent as press
 * or release, and focus changes become gained or lost events. Listeners are kept per kind without
 * duplicates.
 */
package com.ixledex.scene.target.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.scene.IComponent;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class AndroidEvents implements View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {

    /**
     * Button number placed in every press, release, click and drag event built from touch input.
     */
    public static int MOUSE_BUTTON_EMULATED = 1;

    /**
     * Source component stamped on every event this class creates.
     */
    private final IComponent component;

    private final Array<MouseWheelListener> mouseWheelListeners;
    private final Array<MouseMotionListener> mouseMotionListeners;
    private final Array<MouseListener> mouseListeners;
    private final Array<KeyListener> keyListeners;
    private final Array<FocusListener> focusListeners;

    /**
     * Position of the previous touch event of any action. A move is sent before a press only when
     * the finger lands elsewhere; starting at -1,-1 makes the first down normally produce a move.
     */
    private final Point lastMousePosition;
    /**
     * Last position reported while dragging, reset on each press so only real movement after it
     * produces drag events.
     */
    private final Point lastDragPosition;
    /**
     * Where the current touch went down; the release point is compared with it to decide whether a
     * click happened.
     */
    private final Point pressPosition;

    /**
     * Position of the previous release, used to recognise a second tap near the first one.
     */
    private final Point lastClickPosition;
    /**
     * Double-click deadline: the event time of the last single click plus
     * MouseEvent.DOUBLE_CLICK_DELAY, or 0 when no second click is pending.
     */
    private long lastClickTime;

    public AndroidEvents(IComponent component, View view) {
        this.component = component;

        this.mouseWheelListeners = new Array<>();
        this.mouseMotionListeners = new Array<>();
        this.mouseListeners = new Array<>();
        this.keyListeners = new Array<>();
        this.focusListeners = new Array<>();

        this.lastMousePosition = new Point(-1, -1);
        this.lastDragPosition = new Point(-1, -1);
        this.pressPosition = new Point(-1, -1);
        this.lastClickPosition = new Point(-1, -1);

        // A view has to be focusable to gain focus, which the focus and key callbacks registered
        // below depend on.
        view.setFocusable(true);
        view.setOnKeyListener(this);
        view.setOnTouchListener(this);
        view.setOnFocusChangeListener(this);

        // CLICK_TOLERANCE holds a squared pixel distance shared through MouseEvent. With UI.SCALE
        // 2 the radius is 16 pixels and the stored value is 256.
        final float tolerance = UI.SCALE * 8f;
        MouseEvent.CLICK_TOLERANCE = (int) (tolerance * tolerance);
    }

    /**
     * Returns the squared distance, so it can be compared directly with the squared tolerance
     * without a square root.
     */
    private static final int squaredDistance(Point point, int x, int y) {
        final int dx = point.getX() - x;
        final int dy = point.getY() - y;
        return dx * dx + dy * dy;
    }

    /**
     * Registering an already added listener does nothing, so each listener is notified once per
     * event; the other add methods follow the same rule.
     */
    public void addFocusListener(FocusListener listener) {
        if (!this.focusListeners.contains(listener)) {
            this.focusListeners.add(listener);
        }
    }

    public void addKeyListener(KeyListener listener) {
        if (!this.keyListeners.contains(listener)) {
            this.keyListeners.add(listener);
        }
    }

    public void addMouseListener(MouseListener listener) {
        if (!this.mouseListeners.contains(listener)) {
            this.mouseListeners.add(listener);
        }
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        if (!this.mouseMotionListeners.contains(listener)) {
            this.mouseMotionListeners.add(listener);
        }
    }

    public void addMouseWheelListener(MouseWheelListener listener) {
        if (!this.mouseWheelListeners.contains(listener)) {
            this.mouseWheelListeners.add(listener);
        }
    }

    /**
     * Returns the stored array itself, so later adds and removes show through it.
     */
    public Iterable<FocusListener> getFocusListeners() {
        return this.focusListeners;
    }

    public Iterable<KeyListener> getKeyListeners() {
        return this.keyListeners;
    }

    public Iterable<MouseListener> getMouseListeners() {
        return this.mouseListeners;
    }

    public Iterable<MouseMotionListener> getMouseMotionListeners() {
        return this.mouseMotionListeners;
    }

    public Iterable<MouseWheelListener> getMouseWheelListeners() {
        return this.mouseWheelListeners;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the event id depends on hasFocus, and the same event object goes to every listener.
        final FocusEvent evt = new FocusEvent(this.component, hasFocus ? 1004 : 1005);

        for (FocusListener listener : this.focusListeners) {
            if (hasFocus) {
                listener.focusGained(evt);
            } else {
                listener.focusLost(evt);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent androidEvt) {
        // Map the Android key code to the engine key code
        int key = 16;
        // Keys not listed reach the default branch and return false, leaving them to Android;
        // every listed key overwrites the initial value of key.
        switch (androidEvt.getKeyCode()) {
            // Core keys
            case KeyEvent.KEYCODE_HOME:
                key = 36;
                break;
            // Back is mapped as well, so its down and up are consumed here and delivered to the
            // engine like any other key.
            case KeyEvent.KEYCODE_BACK:
                key = 27;
                break;
            case KeyEvent.KEYCODE_ENTER:
            // Enter and the D-pad center produce the same engine code.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                key = 10;
                break;
            case KeyEvent.KEYCODE_DEL:
                key = 8;
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                key = 127;
                break;
            // Punctuation keys
            case KeyEvent.KEYCODE_SLASH:
                key = 47;
                break;
            case KeyEvent.KEYCODE_AT:
                key = 512;
                break;
            case KeyEvent.KEYCODE_COMMA:
                key = 44;
                break;
            case KeyEvent.KEYCODE_PERIOD:
                key = 46;
                break;
            case KeyEvent.KEYCODE_MINUS:
                key = 45;
                break;
            case KeyEvent.KEYCODE_EQUALS:
                key = 61;
                break;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                key = 161;
                break;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                key = 162;
                break;
            case KeyEvent.KEYCODE_BACKSLASH:
                key = 92;
                break;
            case KeyEvent.KEYCODE_SEMICOLON:
                key = 59;
                break;
            // numeric keys
            case KeyEvent.KEYCODE_0:
                key = 48;
                break;
            case KeyEvent.KEYCODE_1:
                key = 49;
                break;
            case KeyEvent.KEYCODE_2:
                key = 50;
                break;
            case KeyEvent.KEYCODE_3:
                key = 51;
                break;
            case KeyEvent.KEYCODE_4:
                key = 52;
                break;
            case KeyEvent.KEYCODE_5:
                key = 53;
                break;
            case KeyEvent.KEYCODE_6:
                key = 54;
                break;
            case KeyEvent.KEYCODE_7:
                key = 55;
                break;
            case KeyEvent.KEYCODE_8:
                key = 56;
                break;
            case KeyEvent.KEYCODE_9:
                key = 57;
                break;
            // alpha keys
            case KeyEvent.KEYCODE_A:
                key = 65;
                break;
            case KeyEvent.KEYCODE_B:
                key = 66;
                break;
            case KeyEvent.KEYCODE_C:
                key = 67;
                break;
            case KeyEvent.KEYCODE_D:
                key = 68;
                break;
            case KeyEvent.KEYCODE_E:
                key = 69;
                break;
            case KeyEvent.KEYCODE_F:
                key = 70;
                break;
            case KeyEvent.KEYCODE_G:
                key = 71;
                break;
            case KeyEvent.KEYCODE_H:
                key = 72;
                break;
            case KeyEvent.KEYCODE_I:
                key = 73;
                break;
            case KeyEvent.KEYCODE_J:
                key = 74;
                break;
            case KeyEvent.KEYCODE_K:
                key = 75;
                break;
            case KeyEvent.KEYCODE_L:
                key = 76;
                break;
            case KeyEvent.KEYCODE_M:
                key = 77;
                break;
            case KeyEvent.KEYCODE_N:
                key = 78;
                break;
            case KeyEvent.KEYCODE_O:
                key = 79;
                break;
            case KeyEvent.KEYCODE_P:
                key = 80;
                break;
            case KeyEvent.KEYCODE_Q:
                key = 81;
                break;
            case KeyEvent.KEYCODE_R:
                key = 82;
                break;
            case KeyEvent.KEYCODE_S:
                key = 83;
                break;
            case KeyEvent.KEYCODE_T:
                key = 84;
                break;
            case KeyEvent.KEYCODE_U:
                key = 85;
                break;
            case KeyEvent.KEYCODE_V:
                key = 86;
                break;
            case KeyEvent.KEYCODE_W:
                key = 87;
                break;
            case KeyEvent.KEYCODE_X:
                key = 88;
                break;
            case KeyEvent.KEYCODE_Y:
                key = 89;
                break;
            case KeyEvent.KEYCODE_Z:
                key = 90;
                break;
            // Other keys
            case KeyEvent.KEYCODE_TAB:
                key = 9;
                break;
            case KeyEvent.KEYCODE_SPACE:
                key = 32;
                break;
            // Left and right variants of Alt and Shift are merged into one code each; which side
            // was pressed is not passed on.
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                key = 18;
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                key = 16;
                break;
            // Direction keys
            case KeyEvent.KEYCODE_DPAD_UP:
                key = 38;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = 40;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = 37;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = 39;
                break;
            default:
                // Unsupported key
                return false;
        }

        // Time
        final long time = androidEvt.getEventTime();

        // Modifier
        final int meta = androidEvt.getMetaState();
        // Shift and Alt come from the event's helpers, Ctrl and Meta from meta-state bits. Each
        // sets its own bit, so combinations add up: Shift with Ctrl carries both masks.
        int modifier = androidEvt.isShiftPressed() ? InputEvent.SHIFT_DOWN_MASK : 0;
        modifier |= androidEvt.isAltPressed() ? InputEvent.ALT_DOWN_MASK : 0;
        modifier |= (meta & KeyEvent.META_CTRL_ON) != 0 ? InputEvent.CTRL_DOWN_MASK : 0;
        modifier |= (meta & KeyEvent.META_META_ON) != 0 ? 0x100 : 0;

        // Key character
        char keyChar = (char) androidEvt.getUnicodeChar();
        if (keyChar == '\0') {
            keyChar = '\uffff';
        }

        // Only down and up reach listeners; ACTION_MULTIPLE is returned unhandled, and any other
        // action is consumed without notification.
        switch (androidEvt.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                // Every listener receives the same event object; press and release differ only in
                // their id.
                final com.ixledex.io.event.KeyEvent evt = new com.ixledex.io.event.KeyEvent(this.component,
                        401, time, modifier, key, keyChar);
                for (final KeyListener listener : keyListeners) {
                    listener.keyPressed(evt);
                }
                return true;
            }
            case KeyEvent.ACTION_UP: {
                final com.ixledex.io.event.KeyEvent evt = new com.ixledex.io.event.KeyEvent(this.component,
                        402, time, modifier, key, keyChar);
                for (final KeyListener listener : keyListeners) {
                    listener.keyReleased(evt);
                }
                return true;
            }
            case KeyEvent.ACTION_MULTIPLE: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        // Coordinates are truncated to whole pixels, so sub-pixel motion never counts as a change
        // of position.
        final int x = (int) evt.getX();
        final int y = (int) evt.getY();
        final long time = evt.getEventTime();

        boolean result = false;

        MouseEvent mouseEvent;
        // getAction also carries the pointer index for extra fingers, so their downs and ups fall
        // to the default branch. Moves of any finger report pointer 0's position, because getX
        // reads pointer 0.
        switch (evt.getAction()) {
            // Button pressed or down
            case MotionEvent.ACTION_DOWN: {
                // Move
                if (x != this.lastMousePosition.getX() ||
                        y != this.lastMousePosition.getY()) {
                    mouseEvent = new MouseEvent(this.component,
                            503, time, 0, x, y, 0, 0);
                    for (final MouseMotionListener listener : mouseMotionListeners) {
                        listener.mouseMoved(mouseEvent);
                    }
                }

                // Press
                mouseEvent = new MouseEvent(this.component,
                        501, time, 0, x, y, 0, MOUSE_BUTTON_EMULATED);
                for (final MouseListener listener : mouseListeners) {
                    listener.mousePressed(mouseEvent);
                }

                // Save mouse press position for click detection
                this.pressPosition.set(x, y);

                // Save mouse press position for drag/dragged events
                this.lastDragPosition.set(x, y);
                result = true;
                break;
            }
            // Button released or up
            case MotionEvent.ACTION_UP: {
                // Button released
                mouseEvent = new MouseEvent(this.component,
                        502, time, 0, x, y, 1, MOUSE_BUTTON_EMULATED);
                for (final MouseListener listener : mouseListeners) {
                    listener.mouseReleased(mouseEvent);
                }

                // Button clicked (press and release in the same touchpoint) (with no movement!)
                if (squaredDistance(this.pressPosition, x, y) <= MouseEvent.CLICK_TOLERANCE) {
                    int clicks = 1;
                    int clickX, clickY;

                    // Detect double click for position and count
                    final long clickTime = evt.getEventTime();
                    // A click counts as double only while its time is before the stored deadline
                    // and it lands within tolerance of the previous release. Example: tap and
                    // release at (100,100) for a single click with a deadline set; a second tap
                    // released at (104,103) in time gives clicks 2 at (100,100).
                    if (this.lastClickTime != 0L &&
                            clickTime < this.lastClickTime &&
                            squaredDistance(this.lastClickPosition, x, y) <= MouseEvent.CLICK_TOLERANCE) {
                        // Double click / OnDoubleTap
                        clicks = 2;
                        // Don't allow triple or more clicks
                        this.lastClickTime = 0L;
                        // When we have a double tap event, we use the loc from the first tap
                        clickX = this.lastClickPosition.getX();
                        clickY = this.lastClickPosition.getY();
                    } else {
                        // Single click
                        clicks = 1;
                        // A second click before this time counts as a double click
                        this.lastClickTime = clickTime + MouseEvent.DOUBLE_CLICK_DELAY;
                        // Touch
                        clickX = x;
                        clickY = y;
                    }

                    // Create event
                    mouseEvent = new MouseEvent(this.component,
                            500, time, 0, clickX, clickY, clicks, MOUSE_BUTTON_EMULATED);
                    for (final MouseListener listener : mouseListeners) {
                        listener.mouseClicked(mouseEvent);
                    }
                }

                // Set values related to click twice
                this.lastClickPosition.set(x, y);
                result = true;
                break;
            }
            // Button held down
            case MotionEvent.ACTION_MOVE: {
                // Drags fire only when the truncated position changed. Repeated moves at the same
                // pixel are absorbed but still return true.
                if (x != this.lastDragPosition.getX() ||
                        y != this.lastDragPosition.getY()) {
                    this.lastDragPosition.set(x, y);

                    mouseEvent = new MouseEvent(this.component,
                            506, time, 0, x, y, 1, MOUSE_BUTTON_EMULATED);
                    for (final MouseMotionListener listener : mouseMotionListeners) {
                        listener.mouseDragged(mouseEvent);
                    }
                }
                result = true;
                break;
            }
            // Cancel and other unmatched actions return false, yet lastMousePosition is still
            // updated below.
            default: {
                result = false;
                break;
            }
        }

        // Save last data
        this.lastMousePosition.set(x, y);
        return result;
    }

    /**
     * Removal undoes add; since add keeps no duplicates, one call stops further notifications for
     * that listener.
     */
    public void removeFocusListener(FocusListener listener) {
        this.focusListeners.remove(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        this.keyListeners.remove(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        this.mouseListeners.remove(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        this.mouseMotionListeners.remove(listener);
    }

    public void removeMouseWheelListener(MouseWheelListener listener) {
        this.mouseWheelListeners.remove(listener);
    }

}
