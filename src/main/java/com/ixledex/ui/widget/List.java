/*
 * Shows a sequence of elements as one child widget each, built and read back through a pluggable
 * IElementWidget and laid out in numElementsPerRow columns. The element index and the child widget
 * index are the same number. Two indices hold the state: selectedIndex is the committed choice and
 * fires change events, and preSelectedIndex is a highlight that Enter turns into a selection. Each
 * change to either index repaints the elements and scrolls the affected one into view.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;

public class List<T> extends Panel implements IScrollable {
	/**
	 * One ListElementLabel instance, which has no fields, is shared by every list through
	 * unchecked casts.
	 */
	private static final IElementWidget<List, Object> defaultElementWidget = (IElementWidget) new ListElementLabel<>();

	public static <E, T> IElementWidget<List<E>, T> getDefaultElementWidget() {
		return (IElementWidget<List<E>, T>)(IElementWidget)defaultElementWidget;
	}

	public enum ElementState {
		selected,
		preSelected,
		unselected
		;
	}

	/**
	 * True only while actionOn or the Enter handler selects and fires, so listeners can tell a
	 * user action from other changes.
	 */
	private boolean valueAdjusting;
	private int selectedIndex = -1;
	private int preSelectedIndex = -1;
	private int numElementsPerRow = 1;
	private IElementWidget<List<T>, T> elementWidget = getDefaultElementWidget();

	public List() {
		setFocusable(true);
		setStyle("list-default");
		setLayout(new GridLayout());
		setElements((Iterable<T>)null);
	}

	@Override
	public final boolean addActionListener(ActionListener actionListener) {
		return super.addActionListener(actionListener);
	}

	@Override
	public final boolean addChangeListener(ChangeListener changeListener) {
		return super.addChangeListener(changeListener);
	}

	/**
	 * Element widgets call this when activated. The index is selected first, so action listeners
	 * already see the new selection, and the command is "UNKNOWN".
	 */
	public boolean actionOn(UI ui, InputEvent e, int index) {
		valueAdjusting = true;
		boolean consumed = false;

		setSelectedIndex(index);
		consumed |= fireAction(ui, e, "UNKNOWN");

		valueAdjusting = false;
		return consumed;
	}

	@Override
	protected boolean onKeyReleased(UI ui, KeyEvent e) {
		boolean consumed = super.onKeyReleased(ui, e);

		if (!consumed) {
			switch (e.getKeyCode()) {
			// Enter commits a pending pre-selection, or re-fires for the current selection when
			// there is none; with neither, it does nothing.
			case 10:
				valueAdjusting = true;

				if (preSelectedIndex != -1) {
					setSelectedIndex(preSelectedIndex);
					consumed |= fireAction(ui, e, "KEY_ENTER");
				} else if (selectedIndex != -1) {
					consumed |= fireAction(ui, e, "KEY_ENTER");
				}

				valueAdjusting = false;
				break;
			}
		}

		return consumed;
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent e) {
		boolean consumed = super.onKeyPressed(ui, e);

		// Codes 38 and 40 step back or forward from the pre-selection, or from the selection when
		// nothing is pre-selected, and always count as consumed. Example: selection 0 and code 38
		// asks for -1, which is clamped to 0.
		switch (e.getKeyCode()) {
		case 38:
			consumed = true;
			setPreSelectedIndex((preSelectedIndex >= 0 ? preSelectedIndex : selectedIndex) - 1);
			break;
		case 40:
			consumed = true;
			setPreSelectedIndex((preSelectedIndex >= 0 ? preSelectedIndex : selectedIndex) + 1);
			break;
		}

		return consumed;
	}

	@Override
	protected void resolveLayout() {
		// Only visible elements advance gridX, so hidden ones leave no gaps; numElementsPerRow
		// must be positive for the modulo and division.
		int gridX = 0;
		int numElements = numElementsPerRow;
		int n = getNumWidgets();

		for (int i = 0; i < n; ++i) {
			Widget elementWidget = getWidget(i);

			if (elementWidget != null) {
				Constraint c = elementWidget.getConstraint();

				if (elementWidget.isVisible()) {
					// With 3 per row, the fifth visible element (gridX 4) gets column 1 and gridY
					// -1.
					c.setGrid(gridX % numElements, -(gridX / numElements));
					++gridX;
				} else {
					c.setGrid(0, 0);
				}
			}
		}

		super.resolveLayout();
	}

	private final Widget createElementWidget(int index, T element) {
		Widget widget = elementWidget.createWidgetFromElement(this, index, element);
		Constraint constraint = widget.getConstraint();
		constraint.setFill(true, true);
		constraint.setWeight(1, 1);
		return widget;
	}

	private final void updateElementStates() {
		int n = getNumWidgets();

		for (int i = 0; i < n; ++i) {
			// An index that is both selected and pre-selected shows as selected.
			ElementState elementState = (i == selectedIndex ? ElementState.selected
					: (i == preSelectedIndex ? ElementState.preSelected : ElementState.unselected));
			elementWidget.updateElementWidgetState(this, i, elementState);
		}
	}

	private final void resetSelection() {
		// Clearing selectedIndex first makes setSelectedIndex treat the old index as new, so it is
		// reselected and fires a change. An out-of-range index falls back to 0, or to -1 when the
		// list is empty. Example: old index 4 with 2 new elements gives 0.
		int i = selectedIndex;
		selectedIndex = -1;
		setSelectedIndex(i);
		updateElementStates();
	}

	public final void ensureVisible(T element) {
		int i = indexOf(element);
		if (i >= 0) {
			ensureVisible(getWidget(i));
		}
	}

	public final void ensureVisible(int index) {
		int n = getNumWidgets();

		if (index >= 0 && index < n) {
			ensureVisible(getWidget(index));
		}
	}

	protected final void ensureVisible(Widget widget) {
		Panel context = getParent();

		// Scrolling happens only when the parent is a ScrollPaneContainer.
		if (!(context instanceof ScrollPaneContainer)) {
			return;
		}

		((ScrollPaneContainer)context).scrollPane.ensureVisible(widget);
	}

	public IElementWidget<List<T>, T> getElementWidget() {
		return elementWidget;
	}

	public final int getNumElements() {
		return getNumWidgets();
	}

	public int getNumElementsPerRow() {
		return numElementsPerRow;
	}

	public int getPreSelectedIndex() {
		return preSelectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public final T getSelectedElement() {
		return getElement(selectedIndex);
	}

	@Override
	public final int getStepForHorizontalScrolling() {
		// The first element's size is the step, and -1 is returned when there is no first element.
		Widget widget = getWidget(0);
		if (widget == null) {
			return -1;
		}
		return widget.getWidthOnScreen();
	}

	@Override
	public final int getStepForVerticalScrolling() {
		Widget widget = getWidget(0);
		if (widget == null) {
			return -1;
		}
		return widget.getHeightOnScreen();
	}

	public final boolean isElementEnabled(int index) {
		return getWidget(index).isEnabled();
	}

	public final void setElementEnabled(int index, boolean enabled) {
		getWidget(index).setEnabled(enabled);

		// Disabling the selected element clears both indices and notifies; disabling any other
		// element leaves the selection alone.
		if (!enabled && selectedIndex == index) {
			selectedIndex = -1;
			preSelectedIndex = -1;
			updateElementStates();
			fireChange();
		}
	}

	public final T getElement(int index) {
		int maxElements = getNumWidgets();
		if (index >= 0 && index < maxElements) {
			return elementWidget.getElementFromWidget(this, index);
		}
		return null;
	}

	public final int indexOf(T element) {
		int n = getNumWidgets();
		for (int i = 0; i < n; ++i) {
			// Compares by reference, so an equal but distinct object gives -1.
			if (elementWidget.getElementFromWidget(this, i) == element) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValueAdjusting() {
		return valueAdjusting;
	}

	@Override
	public final boolean removeActionListener(ActionListener actionListener) {
		return super.removeActionListener(actionListener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener changeListener) {
		return super.removeChangeListener(changeListener);
	}

	public void setElementWidget(IElementWidget<List<T>, T> elementWidget) {
		this.elementWidget = elementWidget;
	}

	public final void setElements(Iterable<T> elements) {
		int i;

		// Widgets are swapped without per-widget notification. onChildChanged then reports the
		// rebuild once, and resetSelection keeps the old index where it still fits.
		removeAll(false);

		i = 0;
		if (elements != null) {
			for (T element : elements) {
				addNoNotify(createElementWidget(i++, element));
			}
		}

		onChildChanged();
		resetSelection();
	}

	@SafeVarargs
	public final void setElements(T... elements) {
		int i;

		removeAll(false);

		i = 0;
		if (elements != null) {
			for (i = 0; i < elements.length; ++i) {
				addNoNotify(createElementWidget(i, elements[i]));
			}
		}

		onChildChanged();
		resetSelection();
	}

	public void setNumElementsPerRow(int numElementsPerRow) {
		if (this.numElementsPerRow != numElementsPerRow) {
			this.numElementsPerRow = numElementsPerRow;
			resolveLayout();
		}
	}

	protected final void setPreSelectedIndex(int index) {
		int n = getNumWidgets();
		final int newIndex;

		// Clamps to the ends and gives -1 on an empty list. Only a real change repaints and
		// scrolls, and no change event fires.
		if (n > 0) {
			newIndex = MathFunc.clamp(index, 0, n - 1);
		} else {
			newIndex = -1;
		}

		if (preSelectedIndex != newIndex) {
			preSelectedIndex = newIndex;

			updateElementStates();
			ensureVisible(preSelectedIndex);
		}
	}

	public final void setSelectedElement(T element) {
		int i = indexOf(element);
		if (i >= 0) {
			setSelectedIndex(i);
		}
	}

	public final void setSelectedIndex(int index) {
		int n = getNumWidgets();
		boolean change = false;

		// Any out-of-range index, including -1, selects 0 while elements exist, so this method
		// cannot clear a non-empty list's selection.
		if (index >= 0 && index < n) {
			change = (selectedIndex != index);
		} else {
			int previousIndex = selectedIndex;

			if (n > 0) {
				index = 0;
			} else {
				index = -1;
			}

			change = (previousIndex != index);
		}

		selectedIndex = index;

		if (change) {
			// A new selection drops the highlight, then repaints, scrolls and notifies, in that
			// order.
			preSelectedIndex = -1;

			updateElementStates();
			ensureVisible(selectedIndex);

			fireChange();
		}
	}
}
