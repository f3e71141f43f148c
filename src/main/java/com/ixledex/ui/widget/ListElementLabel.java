/*
 * Default List element adapter: each element becomes a Label that holds it as its text object, and
 * the element is read back from that label. The index captured when the label is made goes to
 * actionOn on action and to setPreSelectedIndex on mouse press. setElements rebuilds every label,
 * so those captured indices stay aligned.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class ListElementLabel<E> implements IElementWidget<List<E>, E> {
	@Override
	public Widget createWidgetFromElement(final List<E> list, final int i, E element) {
		return new Label(element) {
			@Override
			protected boolean onActionPerformed(UI ui, ActionEvent e) {
				boolean consumed = super.onActionPerformed(ui, e);
				if (!consumed) {
					consumed = list.actionOn(ui, e, i);
				}
				return consumed;
			}

			@Override
			protected boolean onMousePressed(UI ui, MouseEvent e) {
				boolean consumed = super.onMousePressed(ui, e);
				list.setPreSelectedIndex(i);
				return consumed;
			}
		};
	}

	@Override
	public E getElementFromWidget(List<E> list, int i) {
		return ((Label)list.getWidget(i)).getTextObject();
	}

	@Override
	public void updateElementWidgetState(List<E> list, int i, List.ElementState elementState) {
		// Picks the style by state; for example, preSelected gives "labelListPreSelected-default".
		String style = ""
				+ (elementState == List.ElementState.selected ? "labelListSelected"
						: (elementState == List.ElementState.preSelected ? "labelListPreSelected"
								: "labelList"))
				+ "-default";
		((Label)list.getWidget(i)).setStyle(style);
	}

}
