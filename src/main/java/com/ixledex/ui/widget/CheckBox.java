/*
 * Lays out a CheckButton followed by an optional extra widget in one horizontal row. The panel
 * takes focus for both children and catches their events, then forwards clicks and actions that
 * did not happen over the button to the button. Selection and change listeners go straight to the
 * button. The text accessors need the extra widget to be a Label.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Check;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;

public class CheckBox extends Panel {

    private final CheckButton checkButton;
    /**
     * At most one extra widget is held; add and the one-argument constructor both go through
     * setAdditionalWidget.
     */
    private Widget additionalWidget;

    public CheckBox() {
        super();

        // The panel takes focus and catches the events of its children
        setLayout(new LinearLayout(Orientation.horizontal));
        setInsets(0, 0, 0, 0);
        setFocusable(true);
        setCatchChildEvents(true);

        checkButton = new CheckButton();
        checkButton.setFocusOwner(this);
        checkButton.getConstraint().anchor = Anchor.Left;
        // Uses super.add because the overridden add would install the button as the extra widget.
        super.add(checkButton);
    }

    public CheckBox(Widget additionalWidget) {
        this();

        setAdditionalWidget(additionalWidget);
    }

    private final Label getLabel() {
        // The text accessors fail this state check when the extra widget is missing or is not a
        // Label.
        Check.checkState(additionalWidget instanceof Label, "additional widget is not a Label");
        return (Label) additionalWidget;
    }

    @Override
    public boolean add(Widget w) {
        // Replaces the extra widget instead of appending a child, and always reports success.
        setAdditionalWidget(w);
        return true;
    }

    @Override
    public final boolean addChangeListener(ChangeListener l) {
        return checkButton.addChangeListener(l);
    }

    public final <W extends Widget> W getAdditionalWidget() {
        // Unchecked cast: the caller picks W, and a wrong pick fails at the caller's assignment.
        return (W) additionalWidget;
    }

    public CheckButton getCheckButton() {
        return checkButton;
    }

    public final String getText() {
        return getLabel().getText();
    }

    public final Object getTextObject() {
        return getLabel().getTextObject();
    }

    public boolean isSelected() {
        return checkButton.isSelected();
    }

    /**
     * Whether the value of the check button is currently being adjusted.
     */
    public final boolean isValueAdjusting() {
        return checkButton.isValueAdjusting();
    }

    @Override
    protected boolean onActionPerformed(UI ui, ActionEvent e) {
        boolean consumed = super.onActionPerformed(ui, e);
        // Forwards only when the panel did not consume the action and the pointer is not over the
        // check button.
        if (!consumed && !checkButton.isMouseOver()) {
            // Forward the action to the check button
            consumed = checkButton.onActionPerformed(ui, e);
        }
        return consumed;
    }

    @Override
    protected boolean onMouseClicked(UI ui, MouseEvent e) {
        boolean consumed = super.onMouseClicked(ui, e);
        // A left click elsewhere on the panel, for example on a label, goes to the button and
        // counts as consumed whatever the button returns.
        if (!consumed && e.getButton() == 1 && !checkButton.isMouseOver()) {
            // Forward clicks to the check button
            checkButton.onMouseClicked(ui, e);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public final boolean removeChangeListener(ChangeListener l) {
        return checkButton.removeChangeListener(l);
    }

    @Override
    protected boolean resolveBlockEvents(int x, int y) {
        // Blocking depends on the panel's flag alone; the point coordinates are ignored.
        return isBlockEvents();
    }

    public final void setAdditionalWidget(Widget w) {
        // Removes the old widget first so the row never holds two; passing null just clears it.
        if (this.additionalWidget != null) {
            remove(this.additionalWidget);
        }
        this.additionalWidget = w;
        if (w != null) {
            w.setFocusOwner(this);
            Constraint c = w.getConstraint();
            // The widget is left-anchored and stretched across the width after the button.
            c.anchor = Anchor.Left;
            c.fillWidth = true;
            super.add(w);
        }
    }

    public final void setCheckStyle(String style) {
        checkButton.setStyle(style);
    }

    public void setSelected(boolean selected) {
        checkButton.setSelected(selected);
    }

    public final void setText(String text) {
        getLabel().setText(text);
    }

    public final void setTextObject(Object textObject) {
        getLabel().setTextObject(textObject);
    }
}
