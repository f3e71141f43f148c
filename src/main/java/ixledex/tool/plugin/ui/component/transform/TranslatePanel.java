/*
 * Edits a 3D position through three numeric fields and a reset label, keeping the fields and a
 * shared Vec3 in step. Field edits flow through onValueSet into setAndNotify, which writes into
 * the current Vec3 in place and then tells plain change listeners and before/after change-event
 * listeners. syncValue pushes the Vec3 back into the fields with notifyChanges cleared, so those
 * programmatic updates don't echo back as edits. widgetAutoInit attaches the listeners after
 * binding and reapplies any position or reset value stored beforehand.
 */
package ixledex.tool.plugin.ui.component.transform;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/plugin/ui/component/transform/translate-panel.ui.json")
public class TranslatePanel extends Panel {
    private boolean editable;
    private Vec3 position;
    private Vec3 resetValue;
    private final Array<ChangeEventListener> changeEventListeners;

    @BindToName("reset")
    private Label reset;
    @BindToName("x")
    private NumericField x;
    @BindToName("y")
    private NumericField y;
    @BindToName("z")
    private NumericField z;

    /**
     * Cleared only while syncValue writes the fields, so the field listener ignores the changes
     * that syncValue itself causes.
     */
    private volatile boolean notifyChanges = true;

    public TranslatePanel() {
        super();

        this.resetValue = Vec3.ZERO;
        this.changeEventListeners = new Array<>();
    }

    public boolean isEditable() {
        return editable;
    }
    public Vec3 getPosition() {
        return position;
    }


    @BindAutoInit
    public final void widgetAutoInit(){
        bindTo(this);
        // One listener serves all three fields; each edit rebuilds the whole vector from the
        // current values of x, y and z.
        ChangeListener listener = event -> {
            if(notifyChanges) onValueSet();
        };
        x.addChangeListener(listener);
        y.addChangeListener(listener);
        z.addChangeListener(listener);

        reset.addActionListener(event -> setAndNotify(resetValue));
        reset.setTextObject(TTxt.reset);

        // Pushes values that were set before init into the widgets, along with the enabled state
        // and the reset label's visibility.
        syncValue();
        setPosition(position);
        setResetValue(resetValue);
    }

    private void syncValue(){
        notifyChanges = false;
        if(position != null){
            x.setNumeric(position.x);
            y.setNumeric(position.y);
            z.setNumeric(position.z);
        }else{
            x.setNumeric(null);
            y.setNumeric(null);
            z.setNumeric(null);
        }
        notifyChanges = true;
    }

    private void onValueSet(){
        float xValue = x.getNumeric();
        float yValue = y.getNumeric();
        float zValue = z.getNumeric();
        setAndNotify(new Vec3(xValue, yValue, zValue));
    }

    /**
     * Does nothing when vec equals the current position, so no events fire. Example: position
     * (1,2,3) with x edited to 5 gives (5,2,3), then beforeChange, a copy into position, a field
     * refresh, fireChange and afterChange.
     */
    private void setAndNotify(Vec3 vec){
        if(!position.equals(vec)){
            if(notifyChanges) notifyBeforeChange();
            // Copies into the existing Vec3 rather than replacing it, so the object given to
            // setPosition is changed in place.
            position.set(vec);
            syncValue();
            if(notifyChanges){
                fireChange();
                notifyAfterChange();
            }
        }
    }

    public final void setPosition(Vec3 position){
        this.position = position;
        syncValue();
        // A null position disables the panel, and syncValue clears all three fields.
        setEnabled(position != null);
    }
    public final void setResetValue(Vec3 resetValue){
        this.resetValue = resetValue;
        // A null reset value hides the reset label.
        this.reset.setVisible(this.resetValue != null);
    }
    public void setIncrement(float increment){
        this.x.setIncrement(increment);
        this.y.setIncrement(increment);
        this.z.setIncrement(increment);
    }
    public final boolean isValueAdjusting(){
        return x.isValueAdjusting() || y.isValueAdjusting() || z.isValueAdjusting();
    }
    public final void setEditable(boolean editable){
        this.editable = editable;
        this.x.setEditable(editable);
        this.y.setEditable(editable);
        this.z.setEditable(editable);
    }
    public final void setDelayEvents(boolean b){
        this.x.setDelayEvents(b);
        this.y.setDelayEvents(b);
        this.z.setDelayEvents(b);
    }
    public final boolean isDelayEvents(){
        // Reads x only, since setDelayEvents always sets all three fields alike.
        return this.x.isDelayEvents();
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener listener){
        return super.removeChangeListener(listener);
    }

    public void addChangeEventListener(ChangeEventListener listener){
        this.changeEventListeners.add(listener);
    }

    public boolean removeChangeEventListener(ChangeEventListener listener){
        return this.changeEventListeners.remove(listener);
    }

    /**
     * Each listener runs in its own try block, so a listener that throws is logged and the rest
     * still run.
     */
    private void notifyBeforeChange(){
        for (ChangeEventListener listener : this.changeEventListeners) {
            try{
                listener.beforeChange();
            }catch (Throwable e){
                Log.printStack(e);
            }
        }
    }
    private void notifyAfterChange(){
        for (ChangeEventListener listener : this.changeEventListeners) {
            try{
                listener.afterChange();
            }catch (Throwable e){
                Log.printStack(e);
            }
        }
    }
}
