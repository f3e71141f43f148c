/*
 * A focusable button that toggles a selected flag when the superclass leaves an action unhandled,
 * firing a change event and switching between two optional styles. Every change to the flag goes
 * through setSelected. onActionPerformed sets adjustingValue around its call, so a button that is
 * not unselectable refuses to be cleared by a click while code can still clear it.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.UI;

public class SelectButton extends Button {
    private boolean selected = false;
    /**
     * When true, a click may clear the selection; when false, only code can.
     */
    private boolean unselectable = true;
    private boolean editable = true;

    private String selectedStyle;
    private String unselectedStyle;

    /**
     * True only during the toggle in onActionPerformed, so change listeners fired by that toggle
     * see isValueAdjusting return true.
     */
    private boolean adjustingValue;

    public SelectButton() {
        setFocusable(true);
        setAutoPack(true);
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    public String getSelectedStyle() {
        return selectedStyle;
    }

    public String getUnselectedStyle() {
        return unselectedStyle;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isUnselectable() {
        return unselectable;
    }

    public boolean isValueAdjusting() {
        return adjustingValue;
    }

    @Override
    protected boolean onActionPerformed(UI ui, ActionEvent evt) {
        boolean rv = super.onActionPerformed(ui, evt);
        // The button toggles only if the superclass left the action unhandled and editing is
        // allowed, and then reports the action as handled.
        if (!rv && editable) {
            adjustingValue = true;
            setSelected(!isSelected());
            adjustingValue = false;
            rv = true;
        }
        return rv;
    }

    @Override
    public final boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setSelected(boolean selected) {
        // Only a click-driven clear is blocked; a direct setSelected(false) from code still goes
        // through.
        if (adjustingValue && !unselectable && !selected)
            return;
        if (this.selected != selected) {
            this.selected = selected;
            fireChange();
        }
        // The style is reapplied even when the flag did not change; a null style leaves the
        // current one in place.
        String style = selected ? selectedStyle : unselectedStyle;
        if (style != null)
            setStyle(style);
    }

    public void setSelectedStyle(String style) {
        selectedStyle = style;
        if (selected && style != null)
            setStyle(style);
    }

    public void setUnselectable(boolean unselectable) {
        this.unselectable = unselectable;
    }

    public void setUnselectedStyle(String style) {
        unselectedStyle = style;
        if (!selected && style != null)
            setStyle(style);
    }
}
