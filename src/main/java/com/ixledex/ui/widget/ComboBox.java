/*
 * Builds a drop-down from a GridLayout row of a Label that shows the selected element and an arrow
 * Button, plus a ScrollPane popup that wraps a List. The selected index lives here, and the list
 * only mirrors it while the popup is open. Clicks and Enter just raise a toggle flag; update
 * opens, closes or moves the popup on the next frame, because placing it needs the UI's popup
 * layout. Selection changes go through setSelectedIndex or reselect, which update the label and
 * fire the change, with valueAdjusting set around changes made by the user.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.PopupLayout;

import java.util.Objects;

/**
 * Shows one element out of a list and lets the user pick another from a popup list that opens
 * below (or above) it. A click on the shown element or on the arrow button opens or closes the
 * popup; up and down keys step through the elements.
 * <p>
 * Any change of the selection notifies the change listeners; isValueAdjusting is true while the
 * change comes from the user.
 *
 * @param <T> the element type
 */
public class ComboBox<T> extends Panel {

	private static final int KEY_ENTER = 10;
	private static final int KEY_UP = 38;
	private static final int KEY_DOWN = 40;

	private final Label contents = new Label();
	private final Button button = new Button();
	private final ScrollPane popup = new ScrollPane();
	private final List<T> list = new List<T>();

	/**
	 * -1 means no element is selected; otherwise it is an index into list.
	 */
	private int selectedIndex = -1;
	private boolean valueAdjusting;
	private boolean forcePopupWidth = true;
	private int numVisiblePopupElements = 10;
	/** Set by a click on the shown element or the arrow; handled on the next update. */
	private volatile boolean togglePending;
	/** The size of the list when the open popup was last placed; -1 places it again. */
	private int placedWidth = -1, placedHeight = -1;

	public ComboBox() {
		setStyle("comboBox-default");
		setFocusable(true);
		setLayout(new GridLayout());

		contents.setFocusOwner(this);
		Constraint c = contents.getConstraint();
		c.gridX = 0;
		c.gridY = 0;
		c.weightX = 1f;
		// The shown element takes the width left by the arrow button, so that a tap anywhere on the
		// combo opens it, even with nothing chosen.
		c.fillWidth = true;
		c.anchor = Anchor.Left;
		contents.addActionListener(event -> togglePending = true);
		add(contents);

		button.setStyle("comboBoxButton-default");
		button.setFocusOwner(this);
		c = button.getConstraint();
		c.gridX = 1;
		c.gridY = 0;
		button.addActionListener(event -> togglePending = true);
		add(button);

		popup.setStyle("comboBoxPopup-default");
		popup.setHorizontalScrollEnabled(false);
		popup.setAutoPack(true);
		popup.setVisible(false);
		popup.setLocationRefWidget(this);
		list.getConstraint().setFill(true, true);
		// The first elements show first when the popup scrolls.
		list.setLocationAnchor(Anchor.TopLeft);
		list.setLocationRefAnchor(Anchor.TopLeft);
		popup.setContents(list);
		list.addActionListener(event -> {
			// A pick in the list is a user change.
			valueAdjusting = true;
			// The flag is reset in finally, so an exception from a change listener cannot leave
			// later changes made by code marked as user changes.
			try {
				setSelectedIndex(list.getSelectedIndex());
			} finally {
				valueAdjusting = false;
			}
			// Hidden after the change, so the popup also closes when the pick equals the current
			// selection and nothing fires.
			popup.setVisible(false);
		});
		setPopup(popup);
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	/**
	 * Replaces the elements. The selected element stays selected when it is still there;
	 * otherwise the first element is selected, or none when there are no elements.
	 */
	public final void setElements(Iterable<T> elements) {
		// Read before the list is replaced, because getSelectedElement goes through the list by
		// index.
		final T selected = getSelectedElement();
		list.setElements(elements);
		reselect(selected);
	}

	@SafeVarargs
	public final void setElements(T... elements) {
		final T selected = getSelectedElement();
		list.setElements(elements);
		reselect(selected);
	}

	private final void reselect(T previous) {
		// With nothing selected, previous is null, so a null element in the new list is selected
		// if there is one, and otherwise the first element.
		int index = indexOf(previous);
		if (index < 0 && getNumElements() > 0) {
			index = 0;
		}
		final int oldIndex = selectedIndex;
		selectedIndex = index;
		// The list was rebuilt, so the shown element is set again even when the index is the same.
		contents.setTextObject(getSelectedElement());
		// Fires when the index moved or a different element now sits at the same index. Example:
		// with a selected at 0 in [a, b], the new list [x, y] gives index 0 again but x differs,
		// so it fires; [x, a] moves a to 1 and fires; [a, z] fires nothing.
		if (oldIndex != index || !Objects.equals(previous, getSelectedElement())) {
			fireChange();
		}
	}

	public final int getNumElements() {
		return list.getNumElements();
	}

	/**
	 * @return the element at the index, or null when the index is out of range.
	 */
	public final T getElement(int index) {
		return list.getElement(index);
	}

	/**
	 * @return the index of the first element equal to the given one, or -1.
	 */
	private final int indexOf(T element) {
		for (int i = 0, n = getNumElements(); i < n; ++i) {
			if (Objects.equals(list.getElement(i), element)) {
				return i;
			}
		}
		return -1;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * @return the selected element, or null when none is selected.
	 */
	public final T getSelectedElement() {
		return selectedIndex >= 0 ? list.getElement(selectedIndex) : null;
	}

	/**
	 * Selects the element at the index; an index out of range selects none.
	 */
	public final void setSelectedIndex(int index) {
		if (index < 0 || index >= getNumElements()) {
			index = -1;
		}
		// Setting the current index again fires no change and leaves the label as it is.
		if (selectedIndex == index) {
			return;
		}
		selectedIndex = index;
		contents.setTextObject(getSelectedElement());
		fireChange();
	}

	/**
	 * Selects the first element equal to the given one; null, when it is not there, selects none,
	 * and any other element that is not there leaves the selection as it is.
	 *
	 * @return true when the element was found and selected.
	 */
	public final boolean setSelectedElement(T element) {
		final int index = indexOf(element);
		if (index >= 0 || element == null) {
			setSelectedIndex(index);
		}
		return index >= 0;
	}

	/**
	 * Selects no element.
	 */
	public final void unselectElement() {
		setSelectedIndex(-1);
	}

	/**
	 * True while the change listeners are told of a change made by the user.
	 */
	public final boolean isValueAdjusting() {
		return valueAdjusting;
	}

	/**
	 * The color of the shown element's text.
	 */
	public final void setColor(Color4 color) {
		contents.setColor(color);
	}

	/**
	 * The color of the shown element's text while the pointer is over it.
	 */
	public final void setColorOver(Color4 colorOver) {
		contents.setColorOver(colorOver);
	}

	/**
	 * When set (the default), the shown element takes the whole width left by the arrow button.
	 */
	public final void setContentsFillWidth(boolean fillWidth) {
		contents.getConstraint().fillWidth = fillWidth;
		onChildChanged();
	}

	/**
	 * Shows or hides the selected element, leaving only the arrow button when hidden.
	 */
	public final void setContentsVisible(boolean visible) {
		contents.setVisible(visible);
	}

	/**
	 * When set (the default), the popup is at least as wide as the combo box.
	 */
	public final void setForcePopupWidth(boolean forcePopupWidth) {
		this.forcePopupWidth = forcePopupWidth;
	}

	/**
	 * The number of elements the popup shows before it scrolls; 0 or less shows them all.
	 */
	public final void setNumVisiblePopupElements(int numVisiblePopupElements) {
		this.numVisiblePopupElements = numVisiblePopupElements;
	}

	private final void openPopup(UI ui) {
		// The list highlight is synced each time the popup opens, because key steps and
		// setSelectedIndex change only selectedIndex.
		list.setSelectedIndex(selectedIndex);
		popup.setMinSize(forcePopupWidth ? getWidthOnScreen() : 0, -1);
		final int rowHeight = list.getStepForVerticalScrolling();
		final int n = numVisiblePopupElements;
		// Asks for n rows only when there are more than n elements and the row height is known.
		// Example: 25 elements, n of 10 and 20 pixel rows ask for 200 pixels, so the list scrolls;
		// 8 elements pass 0.
		popup.getContainter().requestHeight(n > 0 && rowHeight > 0 && getNumElements() > n ? n * rowHeight : 0);
		popup.setVisible(true);
		// Resetting placedWidth makes placePopup place the popup now, even if the list kept its
		// old size.
		placedWidth = -1;
		placePopup(ui);
		popup.requestFocus();
	}

	/**
	 * Puts the open popup below the combo box, or above it where the list fits better, again each
	 * time the list's size changes (it is known once the list is laid out); the size limit that the
	 * last placing set is lifted first, so that the whole list is weighed.
	 */
	private final void placePopup(UI ui) {
		final int width = list.getWidthOnScreen(), height = list.getHeightOnScreen();
		// Placing only when the list's size differs lets update call this every frame without
		// moving the popup each time.
		if (width != placedWidth || height != placedHeight) {
			placedWidth = width;
			placedHeight = height;
			popup.setMaxSize(0, 0);
			ui.getPopupLayout().popAroundReference(popup, PopupLayout.Strategy.UNDER_OR_ABOVE_ON_LEFT);
		}
	}

	@Override
	public void update(UI ui, long dt) {
		// A hidden combo box skips the whole update, including the inherited part; a pending
		// toggle stays set until the box is visible again.
		if (!isVisibleHerited()) {
			return;
		}
		if (togglePending) {
			togglePending = false;
			if (popup.isVisible()) {
				popup.setVisible(false);
			} else if (isEnabledHerited() && getNumElements() > 0) {
				openPopup(ui);
			}
		} else if (popup.isVisible()) {
			placePopup(ui);
		}
		super.update(ui, dt);
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		// The superclass gets the key first; only keys it leaves unconsumed are handled here.
		boolean consumed = super.onKeyPressed(ui, event);
		if (consumed) {
			return true;
		}
		final int n = getNumElements();
		switch (event.getKeyCode()) {
		case KEY_UP:
		case KEY_DOWN:
			if (n > 0) {
				final int step = event.getKeyCode() == KEY_UP ? -1 : 1;
				// Clamped, so the ends do not wrap. Example: with 5 elements, down at 4 stays at 4
				// and fires nothing; with nothing selected (-1), both down and up select 0.
				final int index = MathFunc.clamp(selectedIndex + step, 0, n - 1);
				valueAdjusting = true;
				try {
					setSelectedIndex(index);
				} finally {
					valueAdjusting = false;
				}
			}
			// Up and down are reported as consumed even when there are no elements.
			return true;
		case KEY_ENTER:
			togglePending = true;
			return true;
		default:
			return false;
		}
	}
}
