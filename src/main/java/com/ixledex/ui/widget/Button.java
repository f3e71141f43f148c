/*
 * Fires action events from the enter key and from the left mouse button, either when the button is
 * clicked or, with actionOnPress set, when it is pressed. The pressed mouse event is shared state:
 * onMousePressed stores it, and release, mouse exit and onDiscardState clear it. While it is
 * stored, update adds frame time to a timer and replays the event through onMousePressedRepeat,
 * first after an initial delay and then once per repeat step. inAction is true only while one of
 * this class's fireAction calls runs.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

/**
 * A widget that fires action events on enter key presses and left mouse clicks, either on
 * press or on release, and repeats the action while the mouse button is held down.
 */
public class Button extends Widget {

    /**
     * Both flags start true in the constructor; clearing one stops that input from firing actions
     * but leaves the down-state handling in place.
     */
    protected boolean keyActionEnabled;
    protected boolean mouseActionEnabled;

    /**
     * Chooses the mouse path that fires: false fires from onMouseDownDragUp (also reached from
     * onMouseClicked); true fires from onMousePressed and from the held-down repeats in update.
     */
    private boolean actionOnPress;

    /**
     * Readable through isInAction, so code run during dispatch can tell that this button is
     * firing.
     */
    private boolean inAction;

    /**
     * For repeating the event handling
     */
    private MouseEvent pressedEvent;
    /**
     * Time added up since the press or since the last repeat, in the units of update's elapsed;
     * initialDelayPending stays true until the first repeat has fired.
     */
    private long repeatElapsed;
    private boolean initialDelayPending;

    public Button() {
        super();

        setStyle("button-default");
        setIsBackground(false);
        keyActionEnabled = true;
        mouseActionEnabled = true;
    }

    @Override
    public final boolean addActionListener(ActionListener l) {
        return super.addActionListener(l);
    }

    public boolean isActionOnPress() {
        return actionOnPress;
    }

    public boolean isInAction() {
        return inAction;
    }

    @Override
    protected void onDiscardState() {
        super.onDiscardState();

        pressedEvent = null;
    }

    @Override
    protected boolean onKeyPressed(UI ui, KeyEvent e) {
        boolean consumed = super.onKeyPressed(ui, e);
        // Every key press while key actions are enabled sets the down state: enter sets it and any
        // other key clears it. Only enter fires, and its result replaces the one from super.
        if (keyActionEnabled) {
            // 10 is the enter key
            boolean down = e.getKeyCode() == 10;
            setDown(down);
            if (down) {
                inAction = true;
                consumed = fireAction(ui, e, "KEY_ENTER");
                inAction = false;
            }
        }
        return consumed;
    }

    @Override
    protected boolean onKeyReleased(UI ui, KeyEvent e) {
        boolean consumed = super.onKeyReleased(ui, e);
        // Clears the down state on every release, whatever the key and whatever keyActionEnabled
        // says.
        setDown(false);
        return consumed;
    }

    @Override
    protected boolean onMouseClicked(UI ui, MouseEvent e) {
        return onMouseDownDragUp(ui, e);
    }

    @Override
    protected boolean onMouseDownDragUp(UI ui, MouseEvent e) {
        boolean consumed = false;
        // Skipped with actionOnPress, because the press has already fired; the result is false
        // unless an action was fired here.
        if (mouseActionEnabled && !actionOnPress) {
            if (e.getButton() == 1) {
                // Fire click action
                inAction = true;
                consumed = fireAction(ui, e, "MOUSE_CLICK");
                inAction = false;
            }
        }

        return consumed;
    }

    @Override
    protected void onMouseExited(UI ui, MouseEvent e) {
        // Leaving the button stops the repeats even while the mouse button is still held.
        pressedEvent = null;
        super.onMouseExited(ui, e);
    }

    @Override
    protected boolean onMousePressed(UI ui, MouseEvent e) {
        // Runs before super for any mouse button, so each press restarts the initial delay; update
        // replays this exact event.
        pressedEvent = e;
        repeatElapsed = 0;
        initialDelayPending = true;

        boolean consumed = super.onMousePressed(ui, e);

        if (mouseActionEnabled && actionOnPress) {
            if (e.getButton() == 1) {
                // Fire click action
                inAction = true;
                consumed = fireAction(ui, e, "MOUSE_CLICK");
                inAction = false;
            }
        }

        return consumed;
    }

    /**
     * Called repeatedly while the mouse button stays pressed on this button.
     */
    protected boolean onMousePressedRepeat(UI ui, MouseEvent e) {
        boolean consumed = false;
        // Same conditions as the press path, so with actionOnPress false the repeats fire nothing.
        if (mouseActionEnabled && actionOnPress) {
            if (e.getButton() == 1) {
                // Fire click action
                inAction = true;
                consumed = fireAction(ui, e, "MOUSE_CLICK");
                inAction = false;
            }
        }
        return consumed;
    }

    @Override
    protected boolean onMouseReleased(UI ui, MouseEvent e) {
        // Releasing ends the repeating.
        pressedEvent = null;
        return super.onMouseReleased(ui, e);
    }

    @Override
    public final boolean removeActionListener(ActionListener l) {
        return super.removeActionListener(l);
    }

    @Override
    public final void removeAllActionListener() {
        super.removeAllActionListener();
    }

    /**
     * If true, the action event gets fired on mouse button down, else on mouse click.
     * Default is false.
     */
    public void setActionOnPress(boolean actionOnPress) {
        this.actionOnPress = actionOnPress;
    }

    /**
     * The first repeat needs more than 500 accumulated units; after that, one repeat for each
     * further amount over 100.
     */
    private static final long initialRepeatDelay = 500, repeatStep = 100;

    @Override
    public void update(UI ui, long elapsed) {
        // Hidden widgets neither advance the repeat timer nor call super.update, but the stored
        // press is kept.
        if (!isVisibleHerited()) return;

        MouseEvent pressedEvent = this.pressedEvent;
        if (pressedEvent != null) {
            long repeatElapsed = this.repeatElapsed;
            repeatElapsed += elapsed;
            this.repeatElapsed = repeatElapsed;

            if (initialDelayPending) {
                if (repeatElapsed > initialRepeatDelay) {
                    initialDelayPending = false;
                    // Clear initial delay from repeat elapsed
                    this.repeatElapsed = repeatElapsed -= initialRepeatDelay;
                    onMousePressedRepeat(ui, pressedEvent);
                }
            }
            if (!initialDelayPending) {
                // Catches up several steps in one frame: 250 accumulated units fire twice and
                // leave 50. The test is strict, so exactly 100 waits for the next frame.
                while (this.repeatElapsed> repeatStep) {
                    this.repeatElapsed -= repeatStep;
                    onMousePressedRepeat(ui, pressedEvent);
                }
            }
        }

        super.update(ui, elapsed);
    }
}
