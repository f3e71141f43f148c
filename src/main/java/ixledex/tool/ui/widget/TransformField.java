package ixledex.tool.ui.widget;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Editor for a Transform's position, inverse-axis flag, rotation, scale-rotation and scale. Its
 * layout and child widgets are bound from the referenced UI file.
 */
@WidgetXml("/ixledex/tool/ui/widget/transform-field.ui.json")
public class TransformField extends Panel {

    private Transform transform;

    /**
     * Cleared while fields are filled in from code, so those updates are not written back to the
     * transform as user edits.
     */
    private volatile boolean notifyChanges = true;
    private final Array<ChangeEventListener> changeEventListeners = new Array<>();

    private final Vec3 position = new Vec3();
    private final Quat rotation = new Quat();
    /**
     * These cached values are handed to the child fields in onTransformSet, and onValueSet writes
     * them into the transform.
     */
    private final Quat scaleRotate = new Quat();
    private final Vec3 scale = new Vec3();

    @BindToName("tLabel")
    private Label tLabel;
    @BindToName("t")
    private Vec3Field t;
    @BindToName("invLabel")
    private Label invLabel;
    @BindToName("inv")
    private CheckBox inv;
    @BindToName("rLabel")
    private Label rLabel;
    @BindToName("r")
    private QuatField r;
    @BindToName("srLabel")
    private Label srLabel;
    @BindToName("sr")
    private QuatField sr;
    @BindToName("sLabel")
    private Label sLabel;
    @BindToName("s")
    private Vec3Field s;

    private boolean editable = true;
    private boolean simplified;

    /**
     * Returns the transformation.
     *
     * @return the transformation currently edited
     */
    public Transform getTransform() {
        return transform;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // Binding must happen first: the named fields are null until bindTo fills them.
        bindTo(this);

        ChangeListener changeListener = (ChangeEvent event) -> {
            if (notifyChanges) {
                onValueSet();
            }
        };

        tLabel.setTextObject(TTxt.position);
        invLabel.setTextObject(TTxt.invAxis);
        rLabel.setTextObject(TTxt.rotation);
        srLabel.setTextObject(TTxt.scaleRotate);
        sLabel.setTextObject(TTxt.scale);

        t.addChangeListener(changeListener);
        inv.addChangeListener(changeListener);
        r.addChangeListener(changeListener);
        sr.addChangeListener(changeListener);
        s.addChangeListener(changeListener);

        // Fills the fields from any transform set before binding, or clears them if there is none.
        onTransformSet();
    }

    private void onTransformSet() {
        notifyChanges = false;
        boolean hasTransform = transform != null;// quick check

        if (hasTransform) {// if we have a transform then sync this field from current transform instance
            // Loads the transform into the cached vectors before handing them to the fields.
            onExternalSet();

            t.setVector(position);
            r.setQuaternion(rotation);
            sr.setQuaternion(scaleRotate);
            s.setVector(scale);
        } else {// otherwise release any reference to external implementation
            inv.setSelected(false);
            // Passing null releases the fields' references to this widget's vectors.
            t.setVector(null);
            r.setQuaternion(null);
            sr.setQuaternion(null);
            s.setVector(null);
        }

        // The checkbox is enabled only when there is a transform and editing is turned on.
        inv.setEnabled(hasTransform && editable);

        notifyChanges = true;
    }

    private void onValueSet() {
        if (transform != null) {
            // Always true when called from the change listener, since that listener already checks
            // the flag.
            if (notifyChanges) {
                notifyBeforeChange();
            }

            transform.setPosition(position);
            transform.setInverseAxis(inv.isSelected());
            transform.setRotation(rotation);
            transform.setScaleRotate(scaleRotate);
            transform.setScale(scale);

            if (notifyChanges) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    /**
     * Sets the transformation to edit or show.
     *
     * @param transform the transformation to edit
     */
    public final void setTransform(Transform transform) {
        // Setting the same instance again does nothing; call onExternalSet to refresh the fields.
        if (this.transform != transform) {
            this.transform = transform;
            onTransformSet();
        }
    }

    /**
     * Synchronize the contents of this widget if the transformation was changed
     * externally.
     */
    public final void onExternalSet() {
        if (transform != null) {
            transform.getPosition(position);
            transform.getRotation(rotation);
            transform.getScaleRotate(scaleRotate);
            transform.getScale(scale);

            // Suppresses the checkbox's change event so that syncing from the transform does not
            // write it back.
            boolean previousNotifyChanges = notifyChanges;
            notifyChanges = false;

            inv.setSelected(transform.isInverseAxis());

            notifyChanges = previousNotifyChanges;
        }

        // Runs even with no transform so the fields refresh their display.
        t.onExternalSet();
        r.onExternalSet();
        sr.onExternalSet();
        s.onExternalSet();
    }

    /**
     * Sets the rotation mode of the rotation fields.
     *
     * @param mode the mode
     */
    public final void setMode(QuatField.RotationMode mode) {
        r.setMode(mode);
        sr.setMode(mode);
    }

    /**
     * Sets the fields as editable.
     *
     * @param editable true, if the user is allowed to edit the fields
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
        t.setEditable(editable);
        inv.setEnabled(editable);
        r.setEditable(editable);
        sr.setEditable(editable);
        s.setEditable(editable);
    }

    /**
     * Returns true, if the fields are editable.
     *
     * @return true, if the fields are editable
     */
    public final boolean isEditable() {
        return editable;
    }

    /**
     * If the value is true, the notification of a state change event of the
     * fields is delayed. Otherwise, the notification is delivered as soon as
     * the value of the field is changing.
     *
     * @param delayEvents true, to delay the notification
     */
    public final void setDelayEvents(boolean delayEvents) {
        t.setDelayEvents(delayEvents);
        r.setDelayEvents(delayEvents);
        sr.setDelayEvents(delayEvents);
        s.setDelayEvents(delayEvents);
    }

    /**
     * Returns true, if the notification is delayed. The notification is
     * delivered immediately when value changes otherwise.
     *
     * @return true, if the notification is delayed
     */
    public final boolean isDelayEvents() {
        // Reports only the position field; this matches the others only if they are changed
        // through setDelayEvents.
        return t.isDelayEvents();
    }

    /**
     * Sets simplified mode.
     *
     * @param simplified true for simplified mode
     */
    public void setSimplified(boolean simplified) {
        this.simplified = simplified;
        inv.setVisible(!simplified);
        invLabel.setVisible(!simplified);
        sr.setVisible(!simplified);
        srLabel.setVisible(!simplified);
    }

    /**
     * Returns true, if simplified mode is activated (some fields are hidden).
     *
     * @return true, if simplified mode is activated
     */
    public boolean isSimplified() {
        return simplified;
    }

    /**
     * Sets the font for all labels.
     *
     * @param fontName the font name
     */
    public final void setFontName(String fontName) {
        tLabel.setFontName(fontName);
        invLabel.setFontName(fontName);
        rLabel.setFontName(fontName);
        srLabel.setFontName(fontName);
        sLabel.setFontName(fontName);
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    /**
     * Adds a change event listener to this widget.
     *
     * @param listener the listener to register
     */
    public void addChangeEventListener(ChangeEventListener listener) {
        changeEventListeners.add(listener);
    }

    /**
     * Removes a change event listener from this widget.
     *
     * @param listener the listener to remove
     * @return true, if it has found the registered listener
     */
    public boolean removeChangeEventListener(ChangeEventListener listener) {
        return changeEventListeners.remove(listener);
    }

    private void notifyBeforeChange() {
        for (ChangeEventListener changeEventListener : changeEventListeners) {
            // Listener failures are logged so that one bad listener does not block the rest or the
            // edit.
            try {
                changeEventListener.beforeChange();
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }

    }

    private void notifyAfterChange() {
        for (ChangeEventListener changeEventListener : changeEventListeners) {
            try {
                changeEventListener.afterChange();
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }
    }

}
