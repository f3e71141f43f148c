/*
 * Edits an integer held in a shared mutable Int, through an inline text field and through a second
 * text field in a popup opened by a button. setInt attaches the Int and refreshes the widgets.
 * When typing in either field produces a different number, the number is written into the Int in
 * place. Listeners are then called in the order beforeChange, fireChange, afterChange. The
 * notifyChanges flag is cleared while the field rewrites its own text, so a programmatic update is
 * not taken back as a user edit.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Int;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

public class IntField extends Panel {

    /**
     * The editable state.
     */
    private boolean editable;

    /**
     * The value (integer).
     */
    private Int value;

    /**
     * Value change listener.
     */
    private final Array<ChangeEventListener> changeEventListeners;

    /**
     * False only while onIntSet rewrites the text; the inline field's listener ignores change
     * events during that window.
     */
    private volatile boolean notifyChanges;

    private final TextField x;

    /**
     * Opens the popup; disabled together with the inline field when no Int is attached.
     */
    private final Label button;

    /*
     * Popup stuff.
     */

    private final Panel _panel;
    private final Label _xLabel;
    private final TextField _x;

    /**
     * Create a int field.
     */
    public IntField() {
        super();
        this.changeEventListeners = new Array<ChangeEventListener>();
        this.notifyChanges = true;

        // Internal listener.
        //
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent event) {
                // Local validation and set.
                //
                if (IntField.this.notifyChanges) {
                    // Only user edits reach here, because text set by onIntSet arrives while
                    // notifyChanges is false.
                    onValueSet();
                }
            }
        };

        this.x = new TextField();
        this.x.addChangeListener(listener);
        Constraint c = this.x.getConstraint();
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightX = 1f;
        this.x.setInsets(0, 0, 0, 0);

        this.button = new Label();
        this.button.setText("+");
        this.button.setStyle("labelWithButton-default");
        // A fixed scaled width keeps the button narrow, while the text field takes the spare width
        // through weightX 1.
        this.button.setSize(UI.scale(12), -1);
        c = this.button.getConstraint();
        c.fillWidth = true;
        c.fillHeight = true;
        this.button.setInsets(0, 2, 0, 0);
        this.button.addActionListener(evt -> showPopup());

        add(this.x);
        add(this.button);
        setLayout(new LinearLayout(Orientation.horizontal));

        this._panel = new Panel();
        this._xLabel = new Label();
        this._x = new TextField();
        initPopup();

        // No Int is attached yet, so this clears the text and disables the field and the button.
        onIntSet();
    }

    /**
     * Initialize popup widget.
     */
    private void initPopup() {
        this._xLabel.setText("X");
        Constraint c = this._xLabel.getConstraint();
        c.gridX = 0;
        c.gridY = 0;
        c.anchor = Anchor.Center;

        c = this._x.getConstraint();
        c.gridX = 1;
        c.gridY = 0;
        c.fillWidth = true;
        c.weightX = 1f;

        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent event) {
                // The current value is passed to getTextAsIntOrSet as the fallback when the popup
                // text is read.
                int x = IntField.this._x.getTextAsIntOrSet(IntField.this.value.get());
                Int i = new Int(x);
                setAndNotify(i);
            }
        };
        this._x.addChangeListener(listener);

        this._panel.setStyle("panelWithBorder-default");
        this._panel.setInsets(0, 0, 0, 0);
        // Places the popup's top-right corner at this widget's bottom-right corner, so it opens
        // below the field, right-aligned.
        this._panel.setLocationAnchor(Anchor.TopRight);
        this._panel.setLocationRefWidget(this);
        this._panel.setLocationRefAnchor(Anchor.BotRight);

        this._panel.setLayout(new GridLayout());
        this._panel.add(this._xLabel);
        this._panel.add(this._x);

        // Hidden until the button calls showPopup.
        this._panel.setVisible(false);
        setPopup(this._panel);
    }

    /**
     * Show popup.
     */
    private void showPopup() {
        // Overwrite popup content.
        //
        final int w = getViewportInternal().width;
        // The popup text is refreshed from the value on each opening; if that fires the popup
        // listener, the unchanged value makes setAndNotify return early.
        this._x.setText(Integer.toString(this.value.get()));

        // Popup.
        //
        this._panel.forceSize(w, 0);
        // Shown after forceSize has matched the popup width to this widget's viewport width.
        this._panel.setVisible(true);
    }

    /**
     * Update the widgets from the value.
     */
    private void onIntSet() {
        // Do not notify listeners during the update of the widget.
        //
        this.notifyChanges = false;

        // A null Int means there is nothing to edit: the text is cleared and both widgets are
        // disabled.
        final boolean enable = this.value != null;

        // Set text internal.
        //
        if (enable) {
            this.x.setText(Integer.toString(this.value.get()));
        } else {
            this.x.setText(null);
        }

        // Widget enabled state.
        //
        this.x.setEnabled(enable);
        this.button.setEnabled(enable);

        // The end.
        //
        this.notifyChanges = true;
    }

    /**
     * Get int from textBox and try to apply the value to the model.
     */
    private void onValueSet() {
        // Nothing happens without an attached Int.
        final Int intValue = this.value;

        if (intValue != null) {
            final int oldValue = intValue.get();
            // The old value is the fallback handed to getTextAsIntOrSet; with 5 stored and 12
            // typed, setAndNotify receives a new Int of 12.
            final int newValue = this.x.getTextAsIntOrSet(oldValue);
            setAndNotify(new Int(newValue));
        }
    }

    /**
     * Set then notify.
     * 
     * @param x3
     *            New value.
     */
    private void setAndNotify(final Int x3) {
        // The value is unchanged per Int.equals, so there is no write and no event; retyping 5
        // over 5 is silent.
        if (this.value.equals(x3)) {
            return;
        }

        if (this.notifyChanges) {
            notifyBeforeChange();
        }

        // Writes into the shared Int instead of replacing it, so every holder of that Int sees the
        // new number; onIntSet then reformats the inline field without triggering onValueSet.
        this.value.set(x3);
        onIntSet();

        if (this.notifyChanges) {
            // The inherited fireChange runs between the beforeChange and afterChange
            // notifications.
            fireChange();
            notifyAfterChange();
        }
    }

    /**
     * Set the int.
     * 
     * @param x3
     *            Int.
     */
    public final void setInt(final Int x3) {
        // Compared by reference: passing the same Int again does nothing, even if its number was
        // changed elsewhere.
        if (this.value != x3) {
            this.value = x3;
            onExternalSet();
        }
    }

    /**
     * @return Get int.
     */
    public final Int getInt() {
        return this.value;
    }

    /**
     * Runs when a different Int is attached: refreshes the fields and hides any open popup, whose
     * text may still show the old value.
     */
    private void onExternalSet() {
        onIntSet();
        // Popup closing.
        //
        this._panel.setVisible(false);

    }

    /**
     * @return <code>true</code> if value is adjusting.
     */
    public final boolean isValueAdjusting() {
        // True while either the inline field or the popup field is adjusting.
        return this.x.isValueAdjusting() || this._x.isValueAdjusting();
    }

    /**
     * Set the editable state.
     * 
     * @param editable
     *            <code>true</code> or <code>false</code>.
     */
    public final void setEditable(final boolean editable) {
        this.editable = editable;
        this.x.setEditable(editable);
        // Both fields follow the flag; the button itself is not affected.
        this._x.setEditable(editable);
    }

    /**
     * @return <code>true</code> if the text are editable.
     */
    public final boolean isEditable() {
        return this.editable;
    }

    /**
     * @param delay
     *            <code>true</code> or <code>false</code>.
     */
    public final void setDelayEvents(boolean delay) {
        // Applies only to the inline field, not the popup field.
        this.x.setDelayEvents(delay);
    }

    /**
     * @return <code>true</code> events are delayed.
     */
    public final boolean isDelayEvents() {
        return this.x.isDelayEvents();
    }

    // Listeners mecanism.

    @Override
    public final boolean addChangeListener(final ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(final ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    /**
     * Add an editor change listener.
     * 
     * @param rgba4AEChangeListener
     *            A non <code>null</code> listener.
     */
    public void addChangeEventListener(final ChangeEventListener rgba4AEChangeListener) {
        this.changeEventListeners.add(rgba4AEChangeListener);
    }

    /**
     * Remove an editor change listener.
     * 
     * @param rgba4AEChangeListener
     *            A non <code>null</code> listener.
     * @return true if found and removed.
     */
    public boolean removeChangeEventListener(final ChangeEventListener rgba4AEChangeListener) {
        return this.changeEventListeners.remove(rgba4AEChangeListener);
    }

    /**
     * Notify all editor change listeners.
     */
    private void notifyBeforeChange() {
        // Each listener runs in its own try, so a listener that throws is logged and the remaining
        // ones still run.
        for (final ChangeEventListener listener : this.changeEventListeners) {
            try {
                listener.beforeChange();
            } catch (final Throwable t) {
                Log.printStack(t);
            }
        }
    }

    /**
     * Notify all editor change listeners.
     */
    private void notifyAfterChange() {
        // Same isolation as notifyBeforeChange, called after the new value is stored and
        // fireChange has run.
        for (final ChangeEventListener listener : this.changeEventListeners) {
            try {
                listener.afterChange();
            } catch (final Throwable t) {
                Log.printStack(t);
            }
        }
    }

}
