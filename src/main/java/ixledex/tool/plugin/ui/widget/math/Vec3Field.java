/*
 * Edits a Vec3 through three text fields and a drop-down popup of three numeric fields, writing
 * accepted values into the Vec3 object supplied by setVector. widgetAutoInit has to run first: it
 * binds the named child widgets from the layout and attaches their change listeners. Edits from
 * either set of fields pass through setAndNotify, which ignores equal values, copies the new
 * components into the held vector, rewrites the text fields via onVectorSet and fires the panel
 * change event between the beforeChange and afterChange callbacks. The notifyChanges flag is
 * cleared while onVectorSet rewrites the text fields, so those writes are not treated as new
 * edits.
 */
package ixledex.tool.plugin.ui.widget.math;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/plugin/ui/widget/math/vec3-field.ui.json")
public class Vec3Field extends Panel {
    @BindToName("button")
    private Label button;
    @BindToName("popupPanel")
    private Panel popupPanel;

    @BindToName("x")
    private TextField x;
    @BindToName("y")
    private TextField y;
    @BindToName("z")
    private TextField z;

    @BindToName("_x")
    private NumericField _x;
    @BindToName("_y")
    private NumericField _y;
    @BindToName("_z")
    private NumericField _z;

    @BindToName("_reset")
    private Label _reset;

    private boolean editable;
    /**
     * Edits are written into this object rather than replacing it; null clears and disables the
     * text fields and the popup button.
     */
    private Vec3 vector;
    private Vec3 resetValue;

    /**
     * False only while onVectorSet writes text, so the text-field listener ignores the change
     * events those writes cause.
     */
    private volatile boolean notifyChanges = true;

    private final Array<ChangeEventListener> changeEventListeners = new Array<ChangeEventListener>();

    public Vec3 getResetValue() {
        return resetValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public Vec3 getVector() {
        return vector;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // Fills the @BindToName fields; every later step here dereferences them, so this call has
        // to come first.
        bindTo(this);

        ChangeListener l = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                if (notifyChanges) {
                    onValueSet();
                }
            }
        };
        x.addChangeListener(l);
        y.addChangeListener(l);
        z.addChangeListener(l);

        button.setSize(UI.scale(12), -1);
        button.addActionListener(event -> showPopup());

        popupPanel.setLocationRefWidget(this);
        initPopup();

        // Unless setVector ran earlier, vector is still null here, so the fields start empty and
        // disabled.
        onVectorSet();
    }

    private void initPopup() {
        _reset.setTextObject(TTxt.reset);
        // Re-applies the stored reset value so that the reset label's visibility matches it.
        setResetValue(resetValue);

        ChangeListener l = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                // Acts only while some field reports value adjusting, then reads all three popup
                // numbers together into one new vector.
                if (isValueAdjusting()) {
                    float x = _x.getNumeric();
                    float y = _y.getNumeric();
                    float z = _z.getNumeric();

                    setAndNotify(new Vec3(x, y, z));
                }
            }
        };
        _x.addChangeListener(l);
        _y.addChangeListener(l);
        _z.addChangeListener(l);

        _reset.addActionListener(event -> {
            // The reset label is hidden while resetValue is null; afterwards updatePopup shows the
            // restored numbers in the popup.
            setAndNotify(resetValue);
            updatePopup();
        });
    }

    private void showPopup() {
        int width = getViewportInternal().width;
        updatePopup();
        popupPanel.forceSize(width, 0);
        popupPanel.setVisible(true);
    }

    private void updatePopup() {
        _x.setNumeric(vector.x);
        _y.setNumeric(vector.y);
        _z.setNumeric(vector.z);
    }

    private void onVectorSet() {
        notifyChanges = false;

        boolean enabled = vector != null;
        if (enabled) {
            x.setText(Float.toString(vector.x));
            y.setText(Float.toString(vector.y));
            z.setText(Float.toString(vector.z));
        } else {
            x.setText(null);
            y.setText(null);
            z.setText(null);
        }
        x.setEnabled(enabled);
        y.setEnabled(enabled);
        z.setEnabled(enabled);
        button.setEnabled(enabled);

        notifyChanges = true;
    }

    private void onValueSet() {
        if (vector != null) {
            // The current component is the fallback passed to getTextAsFloatOrSet. Example: with
            // vector (1, 0, 0) and the x text changed to 2.5, the new value is (2.5, 0, 0).
            float x = this.x.getTextAsFloatOrSet(vector.x);
            float y = this.y.getTextAsFloatOrSet(vector.y);
            float z = this.z.getTextAsFloatOrSet(vector.z);

            setAndNotify(new Vec3(x, y, z));
        }
    }

    private void setAndNotify(Vec3 c) {
        // An equal value produces no callbacks or events, which also stops the text refresh in
        // onVectorSet from firing again. vector must be non-null here.
        if (vector.equals(c) == false) {
            if (notifyChanges) {
                notifyBeforeChange();
            }

            vector.set(c);
            onVectorSet();

            if (notifyChanges) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    public final void setVector(Vec3 vector) {
        // Compared by reference, so passing the same object again after changing it elsewhere does
        // nothing; call onExternalSet to refresh in that case.
        if (this.vector != vector) {
            this.vector = vector;
            onExternalSet();
        }
    }

    public final void setResetValue(Vec3 resetValue) {
        this.resetValue = resetValue;
        _reset.setVisible(resetValue != null);
    }

    public final void onExternalSet() {
        onVectorSet();

        // An open popup follows the new value, or closes when there is no vector to show.
        if (popupPanel.isVisible()) {
            if (vector != null) {
                updatePopup();
            } else {
                popupPanel.setVisible(false);
            }
        }
    }

    public final boolean isValueAdjusting() {
        return x.isValueAdjusting() || y.isValueAdjusting() || z.isValueAdjusting() ||
                _x.isValueAdjusting() || _y.isValueAdjusting() || _z.isValueAdjusting();
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
        x.setEditable(editable);
        y.setEditable(editable);
        z.setEditable(editable);

        _x.setEditable(editable);
        _y.setEditable(editable);
        _z.setEditable(editable);
    }

    public final void setDelayEvents(boolean delayEvents) {
        x.setDelayEvents(delayEvents);
        y.setDelayEvents(delayEvents);
        z.setDelayEvents(delayEvents);
    }

    public final boolean isDelayEvents() {
        // Only x is asked, relying on setDelayEvents keeping all three text fields in step.
        return x.isDelayEvents();
    }

    @Override
    public final boolean addChangeListener(ChangeListener l) {
        return super.addChangeListener(l);
    }

    @Override
    public boolean removeChangeListener(ChangeListener l) {
        return super.removeChangeListener(l);
    }

    public void addChangeEventListener(ChangeEventListener l) {
        changeEventListeners.add(l);
    }

    public boolean removeChangeEventListener(ChangeEventListener l) {
        return changeEventListeners.remove(l);
    }

    private void notifyBeforeChange() {
        for (ChangeEventListener l : changeEventListeners) {
            // A throwing listener is logged and skipped, so the others still run and the value
            // change still completes.
            try {
                l.beforeChange();
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    private void notifyAfterChange() {
        for (ChangeEventListener l : changeEventListeners) {
            try {
                l.afterChange();
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }
}
