package com.ixledex.ui.widget;

/**
 * Builds and reads the widget that shows one element of a list-like widget.
 *
 * @param <L> the list-like widget
 * @param <E> the element type
 */
public interface IElementWidget<L, E> {
	/**
	 * Creates the widget that shows the element at index i.
	 */
	Widget createWidgetFromElement(L list, int i, E element);

	/**
	 * Returns the element shown by the widget at index i.
	 */
	E getElementFromWidget(L list, int i);

	/**
	 * Restyles the widget at index i after the selection state changed.
	 */
	void updateElementWidgetState(L list, int i, List.ElementState elementState);
}
