/*
 * Edits a shared scale vector in two ways: as a size in units of the volume ManipulatorService
 * reports for the transformable, and as a percentage per axis. Field edits become ratios or raw
 * factors. These are applied to the transformable directly or through world or local scaling, and
 * the resulting scale goes to setAndNotify, which writes it into the held Vec3, refreshes all six
 * fields and notifies listeners. syncValue alone writes the fields; it mutes the field handlers
 * and records what it showed in prevSize and prevPercent, which later edits divide by.
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.MathFunc;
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
import com.ixledex.visibility.Box;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/component/transform/scale-panel.ui.json")
public class ScalePanel extends Panel {
    
    private boolean editable;
    private @BindToName("localAxis") CheckBox localAxis;
    private @BindToName("lock") CheckBox lock;
    private @BindToName("reset") Label reset;
    /**
     * Held by reference and overwritten in place by setAndNotify; null clears the fields and
     * disables the panel.
     */
    private Vec3 scale;
    private @BindToName("scaleLabel") Label scaleLabel;
    private @BindToName("scaleX") NumericField scaleX;
    private @BindToName("scaleY") NumericField scaleY;
    private @BindToName("scaleZ") NumericField scaleZ;
    private @BindToName("sizeLabel") Label sizeLabel;
    private @BindToName("sizeX") NumericField sizeX;
    private @BindToName("sizeY") NumericField sizeY;
    private @BindToName("sizeZ") NumericField sizeZ;
    /**
     * Decimal places kept when a scale is shown as a percentage.
     */
    private static final int PERCENT_DIGITS = 3;
    
    /** Size displayed in units, round to 3 digits */
    private static final int UNIT_DIGITS = 3;
    
    /**
     * When false, no events will be fired, <br> 
     * When true events will be fired normally.
     */
    private volatile boolean notifyChanges = true;
    /**
     * Applied by the reset label through onSet; null hides that label.
     */
    private Vec3 resetValue = Vec3.ONE;
    /**
     * Sizes last shown, in units; a size edit is divided by the matching entry to get a ratio.
     */
    private Vec3 prevSize = new Vec3();

    /**
     * Percentages last shown; the ratio-based branches of onPercentSet divide the new entries by
     * these.
     */
    private Vec3 prevPercent = new Vec3();
    private final Array<ChangeEventListener> changeEventListeners = new Array<>();
    
    /**
     * Source of the transform that edits are written to and of the volume shown as size. When
     * null, onSet and the direct branch of onPercentSet change only the held scale.
     */
    ITransformable transformable;

    public CheckBox getLocalAxis() {
        return localAxis;
    }

    public boolean isEditable() {
        return editable;
    }

    public Vec3 getScale() {
        return scale;
    }
    
    public ITransformable getTransformable() {
        return transformable;
    }
    
    public void setTransformable(ITransformable transformable) {
        this.transformable = transformable;
    }
    
    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        // A size edit becomes a ratio against the last shown size: a size going from 2.0 to 3.0
        // gives 1.5. If prevSize is 0 because there is no volume, the ratio is infinite or NaN
        // and the edit is ignored.
        sizeX.addChangeListener(event -> {
            if (!notifyChanges) return;
            float newSizeX = sizeX.getNumeric();
            float ratio = newSizeX / prevSize.x;
            if (!Float.isFinite(ratio)) return;
            // Stored before applying, so the next edit of this axis is measured from this value;
            // syncValue then replaces it with the size measured after scaling.
            prevSize.x = newSizeX;
            // The other two axes get a ratio of 1 when unlocked, so they keep their size.
            if (lock.isSelected()) { // keep ratios
                onSizeSet(new Vec3(ratio, ratio, ratio));
            } else {
                onSizeSet(new Vec3(ratio, 1, 1));
            }
        });
        sizeY.addChangeListener(event -> {
            if (!notifyChanges) return;
            float newSizeY = sizeY.getNumeric();
            float ratio = newSizeY / prevSize.y;
            if (!Float.isFinite(ratio)) return;
            prevSize.y = newSizeY;
            if (lock.isSelected()) { // keep ratios
                onSizeSet(new Vec3(ratio, ratio, ratio));
            } else {
                onSizeSet(new Vec3(1, ratio, 1));
            }
        });
        sizeZ.addChangeListener(event -> {
            if (!notifyChanges) return;
            float newSizeZ = sizeZ.getNumeric();
            float ratio = newSizeZ / prevSize.z;
            if (!Float.isFinite(ratio)) return;
            prevSize.z = newSizeZ;
            if (lock.isSelected()) { // keep ratios
                onSizeSet(new Vec3(ratio, ratio, ratio));
            } else {
                onSizeSet(new Vec3(1, 1, ratio));
            }
        });
        scaleX.addChangeListener(event -> {
            if (!notifyChanges) return;
            if (lock.isSelected()) { // keep ratios
                // With lock on, the typed percentage becomes an absolute factor for every axis:
                // typing 150 sets the scale to (1.5, 1.5, 1.5), and onSet also clears the scale
                // rotation.
                float percent = toPercent(scaleX.getNumeric());
                onSet(new Vec3(percent, percent, percent));
            } else {
                // Without lock, onPercentSet reads all three percentage fields together.
                onPercentSet();
            }
        });
        scaleY.addChangeListener(event -> {
            if (!notifyChanges) return;
            if (lock.isSelected()) { // keep ratios
                float percent = toPercent(scaleY.getNumeric());
                onSet(new Vec3(percent, percent, percent));
            } else {
                onPercentSet();
            }
        });
        scaleZ.addChangeListener(event -> {
            if (!notifyChanges) return;
            if (lock.isSelected()) { // keep ratios
                float percent = toPercent(scaleZ.getNumeric());
                onSet(new Vec3(percent, percent, percent));
            } else {
                onPercentSet();
            }
        });
        // Losing focus rewrites all six fields from the current scale and volume, so an entry that
        // was not applied, such as a size typed while prevSize is zero, is replaced.
        com.ixledex.io.event.FocusListener focus = new com.ixledex.io.event.FocusListener() {
            @Override
            public void focusLost(com.ixledex.io.event.FocusEvent event) {
                syncValue();
            }
        };
        sizeX.addFocusListener(focus);
        sizeY.addFocusListener(focus);
        sizeZ.addFocusListener(focus);
        scaleX.addFocusListener(focus);
        scaleY.addFocusListener(focus);
        scaleZ.addFocusListener(focus);
        
        sizeLabel.setText("(unit)");
        scaleLabel.setText("(%)");
        lock.setTextObject(TTxt.lock);
        // Lock only changes which size fields are enabled, so syncEditable is enough here.
        lock.addChangeListener(event -> syncEditable());
        localAxis.setTextObject(TTxt.localAxis);
        localAxis.addChangeListener(event -> syncValue());
        // Reset goes through onSet, so it also clears the transformable's scale rotation.
        reset.addActionListener(event -> onSet(resetValue));
        reset.setTextObject(TTxt.reset);

        // scale may still be null here, in which case setScale clears the fields and disables the
        // panel.
        syncValue();
        setScale(scale); // sync things with scale
        setResetValue(resetValue);
    }
    
    public void setWorldAxis(boolean isTrue) {
        localAxis.setSelected(!isTrue);
    }

    public boolean isWorldAxis() {
        return !localAxis.isSelected();
    }

    /**
     * Are scale size editable? <br/>
     * @return Are scale size allowed to be edited.
     */
    private boolean isScaleByUnitAllowed() {
        // Size editing is allowed with lock on, in world-axis mode, or when neither a rotation nor
        // a scale rotation is in effect.
        return lock.isSelected() || isWorldAxis() || isScaleLocalAndWorldTheSame();
    }

    private boolean isScaleLocalAndWorldTheSame() {
        Transform transform = new Transform();
        Quat rotation = new Quat();
        Quat scaleRotation = new Quat();
        // With no transformable, the default-constructed quaternions are the ones tested.
        if (transformable != null) {
            transformable.getTransform(transform);
            transform.getRotation(rotation);
            transform.getScaleRotate(scaleRotation);
        }
        return rotation.isIdentity() && scaleRotation.isIdentity();
    }

    /**
     * Convert raw scale to percentage, avoiding float rounding artifacts.
     * @return {@code 100.000001430511f } as {@code 100.0f}.
     */
    private float fromPercent(float p) {
        // Float.toString gives the shortest decimal for the float, and parsing it as a double
        // before multiplying keeps float noise out: 1.5f becomes 150.0, rounded to PERCENT_DIGITS
        // places.
        return MathFunc.roundByDigits((float)(ParserUtils.parseDouble(Float.toString(p)) * 100.0), PERCENT_DIGITS);
    }

    /**
     * Set scale directly, resetting the scale rotation.
     */
    private void onSet(Vec3 output) {
        // The scale rotation is set to identity before the new scale, so the result is a plain
        // per-axis scale; with no transformable, only the held scale changes.
        if (transformable != null) {
            Transform transform = new Transform();
            transformable.getTransform(transform);
            transform.setScaleRotate(Quat.IDENTITY);
            transform.setScale(output);
            transformable.setTransform(transform);
        }
        setAndNotify(output);
    }

    /**
     * Set scale with percent (%).
     */
    private void onPercentSet() {
        Transform transform = new Transform();
        Quat rotation = new Quat();
        Quat scaleRotation = new Quat();
        if (transformable != null) {
            transformable.getTransform(transform);
            transform.getRotation(rotation);
            transform.getScaleRotate(scaleRotation);
        }

        Vec3 t = new Vec3();
        Vec3 output = new Vec3(scaleX.getNumeric(), scaleY.getNumeric(), scaleZ.getNumeric());
        // World branch: lock and local axis are off, and the transform carries a rotation or scale
        // rotation. Each axis gets its new percentage over the last shown one. For example, x
        // going from 100 to 200 with y and z unchanged gives (2, 1, 1). The scale the service
        // reports afterwards becomes t.
        if (!(lock.isSelected() || localAxis.isSelected() || isScaleLocalAndWorldTheSame())) {
            // world
            t.divide(output, prevPercent);
            new ManipulatorService(transformable).scaleWorld(t).getScale(t);
        } else {
            // Local axis with a scale rotation: the same per-axis ratio goes through scaleLocal.
            if (!scaleRotation.isIdentity()) {
                // local
                t.divide(output, prevPercent);
                new ManipulatorService(transformable).scaleLocal(t).getScale(t);
            } else {
                // No scale rotation: the percentages are written as absolute factors, so (150,
                // 100, 100) becomes (1.5, 1, 1), and the rest of the fetched transform is kept.
                t.set(toPercent(output.x), toPercent(output.y), toPercent(output.z));
                if (transformable != null) {
                    transform.setScale(t);
                    transformable.setTransform(transform);
                }
            }
        }
        // Recorded before setAndNotify; syncValue then replaces it with the percentages read back
        // from the new scale, except for fields being adjusted.
        prevPercent.set(output);
        setAndNotify(t);
    }

    /**
     * Set scale by size ratio in x, y, z axis.
     */
    private void onSizeSet(Vec3 output) {
        // Size edits are dropped when size editing is not allowed; syncEditable also disables the
        // size fields in that state.
        if (!isScaleByUnitAllowed()) {
            return;
        }
        // getScale writes the resulting scale into output, so setAndNotify receives the scale the
        // service reports instead of the ratio vector.
        if (!(lock.isSelected() || localAxis.isSelected() || isScaleLocalAndWorldTheSame())) {
            // world
            new ManipulatorService(transformable).scaleWorld(output).getScale(output);
        } else {
            // local
            new ManipulatorService(transformable).scaleLocal(output).getScale(output);
        }
        setAndNotify(output);
    }

    private void syncValue() {
        notifyChanges = false;
        if (scale != null) {
            // get scale size in x, y, z
            Box box = new ManipulatorService(transformable).getVolume(false);
            Vec3 size = box == null ? null : box.getSize(new Vec3());
            // With no volume, prevSize is zeroed and the size fields are cleared; the percentage
            // fields below are still filled.
            if (box == null) {
                prevSize.setZero();
                sizeX.setNumeric(null);
                sizeY.setNumeric(null);
                sizeZ.setNumeric(null);
            } else {
                // Sizes are rounded to UNIT_DIGITS, and prevSize keeps the rounded value so the
                // next ratio compares against exactly what the field showed; a field being
                // adjusted is skipped.
                if (!sizeX.isValueAdjusting()) {
                    prevSize.x = MathFunc.roundByDigits(size.x, UNIT_DIGITS);
                    sizeX.setNumeric(prevSize.x);
                }
                if (!sizeY.isValueAdjusting()) {
                    prevSize.y = MathFunc.roundByDigits(size.y, UNIT_DIGITS);
                    sizeY.setNumeric(prevSize.y);
                }
                if (!sizeZ.isValueAdjusting()) {
                    prevSize.z = MathFunc.roundByDigits(size.z, UNIT_DIGITS);
                    sizeZ.setNumeric(prevSize.z);
                }
            }
            // set scale in x, y, z percentage
            if (!scaleX.isValueAdjusting()) {
                // The percentage row is filled whether or not a volume exists.
                prevPercent.x = fromPercent(scale.x);
                scaleX.setNumeric(prevPercent.x);
            }
            if (!scaleY.isValueAdjusting()) {
                prevPercent.y = fromPercent(scale.y);
                scaleY.setNumeric(prevPercent.y);
            }
            if (!scaleZ.isValueAdjusting()) {
                prevPercent.z = fromPercent(scale.z);
                scaleZ.setNumeric(prevPercent.z);
            }
        } else {
            sizeX.setNumeric(null);
            sizeY.setNumeric(null);
            sizeZ.setNumeric(null);
            scaleX.setNumeric(null);
            scaleY.setNumeric(null);
            scaleZ.setNumeric(null);
        }
        // Rechecked on every sync because the transform's rotations can change between syncs.
        syncEditable();
        notifyChanges = true;
    }

    private void syncEditable() {
        boolean scaleByUnitAllowed = isScaleByUnitAllowed();
        // A size field is enabled only when size editing is allowed and its matching percentage
        // field is enabled.
        sizeX.setEnabled(scaleByUnitAllowed && scaleX.isEnabled());
        sizeY.setEnabled(scaleByUnitAllowed && scaleY.isEnabled());
        sizeZ.setEnabled(scaleByUnitAllowed && scaleZ.isEnabled());
    }

    private void setAndNotify(Vec3 newScale) {
        // An equal value changes nothing and notifies no one. The before-listeners run while the
        // old scale is still in place, and fireChange and the after-listeners run once the fields
        // show the new value.
        if (!Objects.equals(this.scale, newScale)) {
            if (notifyChanges) {
                notifyBeforeChange();
            }
            // Copies into the held Vec3, so any holder of the vector passed to setScale sees the
            // change.
            this.scale.set(newScale);
            syncValue();
            if (notifyChanges) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    public final void setScale(Vec3 scale) {
        this.scale = scale;
        syncValue();
        this.setEnabled(scale != null);
    }
    
    public final void setResetValue(Vec3 resetValue) {
        this.resetValue = resetValue;
        this.reset.setVisible(resetValue != null);
    }
    
    public void setIncrement(float increment) {
        sizeX.setIncrement(increment);
        sizeY.setIncrement(increment);
        sizeZ.setIncrement(increment);
        scaleX.setIncrement(increment);
        scaleY.setIncrement(increment);
        scaleZ.setIncrement(increment);
    }
    
    public final boolean isValueAdjusting() {
        return sizeX.isValueAdjusting() || sizeY.isValueAdjusting() || sizeZ.isValueAdjusting() ||
               scaleX.isValueAdjusting() || scaleY.isValueAdjusting() || scaleZ.isValueAdjusting();
    }
    
    public final void setEditable(boolean editable) {
        this.editable = editable;
        sizeX.setEditable(editable);
        sizeY.setEditable(editable);
        sizeZ.setEditable(editable);
        scaleX.setEditable(editable);
        scaleY.setEditable(editable);
        scaleZ.setEditable(editable);
    }
    
    public final void setDelayEvents(boolean isDelayEvents) {
        sizeX.setDelayEvents(isDelayEvents);
        sizeY.setDelayEvents(isDelayEvents);
        sizeZ.setDelayEvents(isDelayEvents);
        scaleX.setDelayEvents(isDelayEvents);
        scaleY.setDelayEvents(isDelayEvents);
        scaleZ.setDelayEvents(isDelayEvents);
    }
    
    public final boolean isDelayEvents() {
        // Reads scaleX only; setDelayEvents sets all six fields alike.
        return scaleX.isDelayEvents();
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

    /**
     * Convert percentage to raw scale.
     * @param scale percentage - {@code 100.0} as 1 unit scale
     * @return raw scale - 1.0 as 1 unit scale.
     */
    private float toPercent(float scale) {
        // 150 gives 1.5, the raw factor kept in scale.
        return scale / 100f;
    }
    
}
