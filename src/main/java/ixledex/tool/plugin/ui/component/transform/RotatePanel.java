/*
 * Edits a shared quaternion rotation through three numeric fields that show its ZYX Euler angles
 * in degrees. Each field edit becomes a new quaternion. With the local-axis box ticked it is
 * rebuilt from the typed angles; otherwise the angle change is applied on top of the current
 * rotation. The result goes to setAndNotify, which writes it into the held Quat, refreshes the
 * fields and notifies listeners. syncValue is the only place that writes the fields, and it mutes
 * the field handler while it does so. Until setRotation supplies a non-null rotation, the panel
 * stays disabled.
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/component/transform/rotate-panel.ui.json")
public class RotatePanel extends Panel {
    
    private @BindToName("localAxis") CheckBox localAxis;
    private boolean editable;
    private @BindToName("reset") Label reset;
    /**
     * Held by reference: setAndNotify copies edits into this same object, so any holder of the
     * Quat passed to setRotation sees every change. Null clears the fields and disables the panel.
     */
    private Quat rotation;
    private @BindToName("x") NumericField x;
    private @BindToName("y") NumericField y;
    private @BindToName("z") NumericField z;
    /**
     * When false, no events will be fired, <br> 
     * When true events will be fired normally.
     */
    private volatile boolean notifyChanges = true;
    /**
     * Applied when the reset label is clicked; null hides that label.
     */
    private Quat resetValue = Quat.IDENTITY;
    /**
     * Degrees last shown in each field, used in world-axis mode to turn a new entry into a delta.
     */
    private Vec3 prevInput = new Vec3();
    /**
     * Notified around each change made by setAndNotify, in addition to fireChange.
     */
    private final Array<ChangeEventListener> changeEventListeners = new Array<>();

    public CheckBox getLocalAxis() {
        return localAxis;
    }

    public boolean isEditable() {
        return editable;
    }

    public Quat getRotation() {
        return rotation;
    }
    
    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        // One handler serves all three fields and reads all three, so an edit to any field
        // recomputes the rotation from the full set of angles.
        ChangeListener adapter = event -> {
            // Skips the field changes caused by syncValue writing values back.
            if (!notifyChanges) {return;}
            Quat newRotation = new Quat();
            Vec3 input = new Vec3(x.getNumeric().floatValue(), y.getNumeric().floatValue(), z.getNumeric().floatValue());
            if (localAxis.isSelected()) {
                newRotation.setAnglesZYX(fromDegrees(input.x), fromDegrees((input.y)), fromDegrees((input.z)));
            } else {
                // World axis: only the change since the last shown values is applied. Example: x
                // showed 10 and now reads 30, so diff is (20, 0, 0), and a 20 degree turn about x
                // is combined with the current rotation by multiply.
                Vec3 diff = new Vec3().subtract(input, prevInput);
                newRotation.setAnglesZYX(fromDegrees(diff.x), fromDegrees(diff.y), fromDegrees(diff.z));
                newRotation.multiply(newRotation, rotation);
            }
            // Updated before setAndNotify so the next delta starts from this entry; syncValue then
            // replaces it with the degrees read back from the new rotation.
            prevInput.set(input);
            setAndNotify(newRotation);
        };
        x.addChangeListener(adapter);
        y.addChangeListener(adapter);
        z.addChangeListener(adapter);
        // Losing focus rewrites the fields from the rotation, so a typed -90 is shown again as
        // 270.
        com.ixledex.io.event.FocusListener focus = new com.ixledex.io.event.FocusListener() {
            @Override
            public void focusLost(com.ixledex.io.event.FocusEvent event) {
                syncValue();
            }
        };
        x.addFocusListener(focus);
        y.addFocusListener(focus);
        z.addFocusListener(focus);
        
        localAxis.setTextObject(TTxt.localAxis);
        // Switching axis mode resyncs prevInput and the fields, so a world-axis delta never spans
        // a mode change.
        localAxis.addChangeListener(event -> syncValue());
        reset.addActionListener(event -> setAndNotify(resetValue));
        reset.setTextObject(TTxt.reset);

        // rotation may still be null here, in which case setRotation clears the fields and
        // disables the panel.
        syncValue();
        setRotation(rotation); // sync things with rotation
        setResetValue(resetValue);
    }

    public void setWorldAxis(boolean isTrue) {
        localAxis.setSelected(!isTrue);
    }

    public boolean isWorldAxis() {
        return !localAxis.isSelected();
    }

    private float toDegrees(float radians) {
        float degrees = MathFunc.toDegrees(radians);
        // Negative angles are shifted into the 0 to 360 range and rounded to two decimals: -90
        // becomes 270.
        return MathFunc.roundByDigits(degrees < 0 ? degrees + 360 : degrees, 2);
    }

    private void syncValue() {
        notifyChanges = false;
        if (rotation != null) {
            Vec3 angles = new Vec3();
            rotation.getAnglesZYX(angles);
            // A field the user is still adjusting is left alone, so the write-back does not
            // overwrite the entry in progress; its prevInput entry keeps what the handler stored.
            if (!x.isValueAdjusting()) {
                prevInput.x = toDegrees(angles.x);
                x.setNumeric(prevInput.x);
            }
            if (!y.isValueAdjusting()) {
                prevInput.y = toDegrees(angles.y);
                y.setNumeric(prevInput.y);
            }
            if (!z.isValueAdjusting()) {
                prevInput.z = toDegrees(angles.z);
                z.setNumeric(prevInput.z);
            }
        } else {
            x.setNumeric(null);
            y.setNumeric(null);
            z.setNumeric(null);
        }
        notifyChanges = true;
    }

    /**
     * An equal value changes nothing and notifies no one. The before-listeners run while the old
     * rotation is still in place, and fireChange and the after-listeners run once the fields show
     * the new value.
     */
    private void setAndNotify(Quat newRotation) {
        if (!Objects.equals(this.rotation, newRotation)) {
            if (notifyChanges) {
                notifyBeforeChange();
            }
            // Copies into the held Quat rather than replacing the reference.
            this.rotation.set(newRotation);
            syncValue();
            if (notifyChanges) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    public final void setRotation(Quat rotation) {
        this.rotation = rotation;
        syncValue();
        this.setEnabled(rotation != null);
    }
    
    public final void setResetValue(Quat resetValue) {
        this.resetValue = resetValue;
        this.reset.setVisible(resetValue != null);
    }
    
    public void setIncrement(float increment) {
        x.setIncrement(increment);
        y.setIncrement(increment);
        z.setIncrement(increment);
    }
    
    public final boolean isValueAdjusting() {
        return x.isValueAdjusting() || y.isValueAdjusting() || z.isValueAdjusting();
    }
    
    public final void setEditable(boolean editable) {
        this.editable = editable;
        x.setEditable(editable);
        y.setEditable(editable);
        z.setEditable(editable);
    }
    
    public final void setDelayEvents(boolean isDelayEvents) {
        x.setDelayEvents(isDelayEvents);
        y.setDelayEvents(isDelayEvents);
        z.setDelayEvents(isDelayEvents);
    }
    
    public final boolean isDelayEvents() {
        // Reads x only; setDelayEvents sets all three fields alike.
        return x.isDelayEvents();
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public void addChangeEventListener(ChangeEventListener listener) {
        changeEventListeners.add(listener);
    }

    public boolean removeChangeEventListener(ChangeEventListener listener) {
        return changeEventListeners.remove(listener);
    }

    /**
     * An exception from one listener is logged, and the loop goes on to the rest.
     */
    private void notifyBeforeChange() {
        for (ChangeEventListener listener : changeEventListeners) {
            try {
                listener.beforeChange();
            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }

    private void notifyAfterChange() {
        for (ChangeEventListener listener : changeEventListeners) {
            try {
                listener.afterChange();
            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }

    private float fromDegrees(float degrees) {
        // Uses pi as a float: 90 becomes about 1.5708.
        return degrees * 3.1415927f / 180f;
    }
    
}
